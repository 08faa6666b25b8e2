/*
 * Runs the SDK's three setup steps for one context in a fixed order, initialize, then
 * completeInitialization, then onInitialized; any exception reaches the thread that runs it.
 */
package com.eltanor.sdk;

import android.content.Context;

/**
 * Runnable that initializes the SDK.
 */
final class SdkInitRunnable implements Runnable {
  /** The application context. */
  private Context context;

  /**
   * Constructs an initialization task for the supplied app context.
   * @param context the application context
   */
  SdkInitRunnable(Context context) {
    this.context = context;
  }

  /** Initializes the environment. */
  @Override
  public final void run() {
    EltanorSDK.initialize(this.context);
    EltanorSDK.completeInitialization();
    EltanorSDK.onInitialized();
  }
}
