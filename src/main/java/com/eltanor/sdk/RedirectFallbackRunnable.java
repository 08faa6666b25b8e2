/*
 * Opens a VIEW intent for the location in the activity stored by RedirectLauncher, and tries the
 * fallback URL only when nothing resolves the first one. When it was created off the UI thread, it
 * then calls notify on itself for the thread waiting on its monitor.
 */
package com.eltanor.sdk;

import android.content.Intent;
import android.net.Uri;

/**
 * This is the fallback that is ran on the UI thread. It tries to start an activity for the location that the redirect check gave, or the original url.
 */
final class RedirectFallbackRunnable implements Runnable {

  private boolean uiThread;
  private String location, fallbackLocation;

  RedirectFallbackRunnable(String location, String fallbackLocation, boolean uiThread) {
    this.location = location;
    this.fallbackLocation = fallbackLocation;
    this.uiThread = uiThread;
  }

  @Override
  public final void run() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
    // A null from resolveActivity means no installed activity handles the URI; skipping
    // startActivity avoids an ActivityNotFoundException.
    if (RedirectLauncher.activity.getPackageManager().resolveActivity(intent, 0) != null) {
      RedirectLauncher.activity.startActivity(intent);
    }
    else if (fallbackLocation != null) { // Try the original url instead
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLocation));
      if (RedirectLauncher.activity.getPackageManager().resolveActivity(intent, 0) != null)
        RedirectLauncher.activity.startActivity(intent);
    }

    if (!uiThread) // If we fire this task on non-ui thread, notify the waiting thread.
      try {
        notify();
      } catch (IllegalMonitorStateException e) {
        // Ignored
      }
  }
}
