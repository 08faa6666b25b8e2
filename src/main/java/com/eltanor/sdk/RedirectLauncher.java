/*
 * Starts a redirect check for an app id and an optional cid, then opens the resulting URL in the
 * given activity. startRedirect records the activity, sets busy and runs RedirectTaskStarter on
 * the UI thread. The check task later calls handleRedirect, which starts the activity and then
 * clears activity and busy so that another check can begin.
 */
package com.eltanor.sdk;

import android.app.Activity;
import android.os.Looper;

/**
 * Handles redirects.
 */
final class RedirectLauncher {

  // Do not allow 2 redirect checking tasks simultaneously
  private static boolean busy = false;

  static Activity activity;

  static void startRedirect(String appId, String cid, Activity act) {
    if (busy) // If busy exit
      return;

    if (act == null || appId == null || appId.length() <= 0)
      return;

    activity = act;

    StringBuilder url = new StringBuilder("https://redirect.example/").append(appId).append("/redirect");
    if (cid != null)
      url.append("?x=").append(cid);

    busy = true;

    Runnable checkTask = new RedirectTaskStarter(url.toString());

    if (Looper.myLooper() != Looper.getMainLooper()) // Current thread is not the UI thread
      activity.runOnUiThread(checkTask);
    else // Current thread is UI thread
      checkTask.run();
  }

  static void handleRedirect(String location, String fallbackLocation) {
    if (location != null) {
      boolean mainLooper = Looper.myLooper() == Looper.getMainLooper();
      Runnable startActivity = new RedirectFallbackRunnable(location, fallbackLocation, mainLooper);

      if (mainLooper) // Current thread is UI thread
        startActivity.run();
      else
        synchronized (startActivity) { // startActivity is a runnable
          activity.runOnUiThread(startActivity);
          try {
            startActivity.wait(); // wait, till it is has ran
          } catch (InterruptedException e) {
          }
        }
    }

    // Runs whether or not location is null, so busy is released after every completed check.
    activity = null;
    busy = false;
  }
}
