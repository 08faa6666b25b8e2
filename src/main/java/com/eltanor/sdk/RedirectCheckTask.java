/*
 * Issues a GET to the redirect URL on an AsyncTask worker with automatic redirects turned off, and
 * reports whether the reply was a 302 carrying a Location header. onPostExecute hands the outcome
 * to RedirectLauncher.handleRedirect: the Location with the original URL as fallback when
 * redirected, otherwise the original URL alone. The url and location fields carry results from the
 * worker to onPostExecute and are cleared afterwards.
 */
package com.eltanor.sdk;

import android.os.AsyncTask;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends the redirect check
 */
final class RedirectCheckTask extends AsyncTask {

  private String location;
  private String url;

  /**
   * Checks if our request is redirected
   */
  @Override
  protected final Object doInBackground(Object[] args) {
    return checkRedirect((String[]) args);
  }

  /**
   * If true, starts a new activity for the redirected url, otherwise starts an activity for the original url
   */
  @Override
  protected final void onPostExecute(Object result) {
    Boolean redirected = (Boolean) result;
    super.onPostExecute(redirected);
    if (redirected)
      RedirectLauncher.handleRedirect(location, url);
    else
      RedirectLauncher.handleRedirect(url, null); // Activity for the original url

    // Clean stuff used in redirect check
    url = null;
    location = null;
  }

  @Override
  protected final void onPreExecute() {
    super.onPreExecute();
  }

  /**
   * Checks whether our request is redirected or not.
   */
  private Boolean checkRedirect(String ... args) {
    Boolean redirected = false;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) // Disable keep-alive on API levels below 8
      System.setProperty("http.keepAlive", "false");

    if (args != null) {
      url = args[0];

      HttpURLConnection connection = null;
      try {
        URL u = new URL(url);
        connection = (HttpURLConnection) u.openConnection();
        // With following turned off, the 302 and its Location header stay visible; otherwise the
        // response code would be the final target's.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.connect();

        // Other redirect codes, such as 301 or 303, count as not redirected and lead to opening
        // the original URL.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) { // If the http response status code is 302, we have a redirect
          location = connection.getHeaderField("Location");
          if (location != null)
            redirected = true;
        }
      } catch (MalformedURLException ex) {
      } catch (Throwable thr) {
      } finally {
        if (connection != null)
          connection.disconnect();
      }
    }

    return redirected;
  }
}
