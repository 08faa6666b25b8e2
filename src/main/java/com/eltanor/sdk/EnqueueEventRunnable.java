/*
 * Persists one event and appends it to the in-memory backlog, running on the manager's handler
 * thread.
 */
package com.eltanor.sdk;

/** Runnable to enqueue an event. */
final class EnqueueEventRunnable implements Runnable {
  /** The event to enqueue. */
  private TrackingEvent event;

  /**
   * Constructs a runnable to enqueue event.
   * @param event the event to enqueue
   */
  EnqueueEventRunnable(TrackingEvent event) {
    this.event = event;
  }

  /** Stores and enqueues the event. */
  @Override
  public final void run() {
    try {
      EventManager.store.addEvent(this.event);
    } catch (Throwable thr) {
      // Purposefully ignored
    }
    EventManager.pending.add(this.event);
    // A size of one means this event is alone, so no send is in flight; otherwise the send started
    // by RemoveEventRunnable after each success will reach it.
    if (EventManager.pending.size() == 1)
      EventManager.send(this.event);
  }
}
