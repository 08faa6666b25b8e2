/*
 * Runnable posted to the UI thread that starts a RedirectCheckTask for the given URL.
 */
package com.eltanor.sdk;

/**
 * The class that starts a new asynctask to build the redirect
 */
final class RedirectTaskStarter implements Runnable {

  private String url;

  RedirectTaskStarter(String url) {
    this.url = url;
  }

  @Override
  public final void run() {
    new RedirectCheckTask().execute(new String[]{url});
  }
}
