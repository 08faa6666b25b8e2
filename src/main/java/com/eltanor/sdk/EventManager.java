/*
 * Holds the shared state of a persistent event queue: a private SharedPreferences file, a
 * dedicated HandlerThread, the in-memory pending list and the store. start must run first, because
 * it creates the handler and posts the load of stored events; until then enqueue silently drops
 * events. Every queue change runs as a runnable on that one handler thread, while each send runs
 * as an AsyncTask whose completion posts back to it. Only the head of pending is sent, one request
 * at a time.
 */
package com.eltanor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

/**
 * Event manager to handle persistent queue and send events to the backend.
 */
final class EventManager {
  /** The send task. */
  static EventSendTask sender;

  /** The preferences. */
  static SharedPreferences prefs;

  /** The Handler to use. */
  static Handler handler;

  /** Lock object for synchronized callers. */
  static final Object lock = new Object();

  /** Events backlog. */
  static ArrayList<TrackingEvent> pending;

  /** Delay before each send attempt, doubled after a failure. */
  static long retryDelayMillis = 1000;

  /** Events database store access manager. */
  static EventStore store;

  /** Whether or not async processing is enabled. */
  private static boolean started = false;

  /**
   * Initializes the event manager.
   * @param context the application context
   */
  static void start(Context context) {
    synchronized (lock) {
      started = true;
      prefs = context.getSharedPreferences("8KgNwA2MuiQEQmEYIiiW", Context.MODE_PRIVATE);
      HandlerThread thr = new HandlerThread("EventManager");
      thr.start();
      handler = new Handler(thr.getLooper());
      handler.post(new LoadStoredEventsRunnable(context));
    }
  }

  /**
   * Enqueues an event for sending.
   * @param e the event
   */
  static void enqueue(TrackingEvent e) {
    synchronized (lock) {
      if (started)
        handler.post(new EnqueueEventRunnable(e));
    }
  }

  /**
   * Starts an asynchronous send event task.
   * @param e the event
   */
  static void send(TrackingEvent e) {
    sender = new EventSendTask();
    try {
      sender.execute(new TrackingEvent[]{e});
    } catch (Throwable thr) {
      // A failure to execute is handled like a failed request, which doubles the delay and posts
      // another pass over the queue.
      EventManager.increaseBackoff();
    }
  }

  /** Increases the backoff interval between retries. */
  static void increaseBackoff() {
    synchronized (lock) {
      sender = null;
      // Cap the retry delay at 32 seconds
      retryDelayMillis = Math.min(retryDelayMillis * 2, 32000);
      handler.post(new ProcessQueueRunnable());
    }
  }
}
