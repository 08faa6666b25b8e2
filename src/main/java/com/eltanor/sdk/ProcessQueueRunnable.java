/*
 * Posted after a failed send, it resends the current head of pending if one remains, without
 * removing anything.
 */
package com.eltanor.sdk;

/** Runnable that processes queue of events. */
final class ProcessQueueRunnable implements Runnable {
  /** Triggers processing of queued events. */
  @Override
  public final void run() {
    if (EventManager.pending.size() > 0)
      EventManager.send(EventManager.pending.get(0));
  }
}
