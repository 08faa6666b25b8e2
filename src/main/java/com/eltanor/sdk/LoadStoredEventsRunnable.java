/*
 * Runs first on the manager's handler thread. It opens the event store, loads persisted events
 * into pending, gives any event without an eid a fresh one and rewrites that event in the store,
 * then sends the head of the queue if there is one.
 */
package com.eltanor.sdk;

import android.content.Context;

import java.util.ArrayList;

/** Runnable that loads events from store and starts sending them. */
final class LoadStoredEventsRunnable implements Runnable {
  /** The application context. */
  private Context context;

  /**
   * Constructs a runnable to load stored events.
   * @param context the application context
   */
  LoadStoredEventsRunnable(Context context) {
    this.context = context;
  }

  /** Loads events from the store to memory and starts sending them. */
  @Override
  public final void run() {
    try {
      EventManager.store = new EventStore(this.context);
      EventManager.pending = EventManager.store.loadEvents();
      // Assign an eid to stored events that lack one
      if (EventManager.pending != null && !EventManager.pending.isEmpty()) {
        for (TrackingEvent event : EventManager.pending) {
          if (event.params.get("eid") == null) {
            event.assignEventId();
            try {
              // Removing then re-adding rewrites the stored copy with the new eid and signature;
              // if either step fails, only the in-memory event keeps them.
              EventManager.store.removeEvent(event);
              EventManager.store.addEvent(event);
            } catch (Throwable ignored) {
              // Purposefully ignored
            }
          }
        }
      }
    } catch (Throwable thr) {
      // Purposefully ignored
    } finally {
      // Guarantees pending is non-null even if the store fails to open, so later runnables can
      // call size and add on it.
      if (EventManager.pending == null)
        EventManager.pending = new ArrayList<TrackingEvent>();
    }
    if (EventManager.pending.size() > 0)
      EventManager.send(EventManager.pending.get(0));
  }
}
