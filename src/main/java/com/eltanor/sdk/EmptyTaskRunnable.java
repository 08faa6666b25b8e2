/*
 * Constructs a throwaway NoopTask so that AsyncTask's static setup happens on whichever thread
 * runs this runnable.
 */
package com.eltanor.sdk;

/**
 * Creates an AsyncTask so that its class is initialized on the thread that
 * runs this.
 */
final class EmptyTaskRunnable implements Runnable {
  /** Trigger AsyncTask class initialization. */
  @Override
  public final void run() {
    new NoopTask();
  }
}
