/*
 * Handles a successful send on the handler thread: it deletes the event from the store and from
 * pending, then sends the new head.
 */
package com.eltanor.sdk;

/** Runnable to remove an event from the queue. */
final class RemoveEventRunnable implements Runnable {
  /** The event to remove. */
  private TrackingEvent event;

  /**
   * Constructs a runnable to remove an event.
   * @param event the event to remove
   */
  RemoveEventRunnable(TrackingEvent event) {
    this.event = event;
  }

  /** Attempts to remove event from queue. */
  @Override
  public final void run() {
    try {
      // A store failure is ignored, so the event still leaves memory but may be sent again after a
      // restart.
      EventManager.store.removeEvent(this.event);
    } catch (Throwable thr) {
      // Purposefully ignored
    }
    EventManager.pending.remove(this.event);
    if (EventManager.pending.size() > 0)
      EventManager.send(EventManager.pending.get(0));
  }
}
