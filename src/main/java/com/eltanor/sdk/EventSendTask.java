/*
 * Sends the head event of the queue as one HTTP request on an AsyncTask worker, after first
 * sleeping for the current retry delay, so every attempt, even the first, waits at least one
 * second. The event's query string is appended to a fixed endpoint; events with postData go out as
 * a fixed-length POST, others as a GET. Only HTTP 200 counts as success. onPostExecute then either
 * resets the delay and posts removal of the event, which sends the next one, or doubles the delay
 * and posts another attempt at the same head.
 */
package com.eltanor.sdk;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Task to make a HTTP request. Created to be run on a separate thread using
 * the {@link AsyncTask} class.
 */
final class EventSendTask extends AsyncTask {
  /** The event instance. */
  private TrackingEvent event = null;

  /**
   * Sends the event to the server. Blocks, so it should always be run on a
   * separate thread
   * @param e the event
   * @return the status of the send request
   */
  private Boolean sendEvent(TrackingEvent... e) {
    HttpURLConnection connection;
    URL url;
    BufferedOutputStream wr;
    byte[] data;
    String eventUrl;
    Boolean result;

    try {
      // The delay is read once here. With the initial 1000 and two failures, the attempts sleep
      // 1000, 2000 and then 4000 ms.
      Thread.sleep(EventManager.retryDelayMillis);
    } catch (InterruptedException ignored) {
      // Purposefully ignored
    }

    result = false;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
      System.setProperty("http.keepAlive", "false");

    if (e != null) {
      // Only the first element is sent; the field keeps it so that onPostExecute knows which event
      // to remove.
      this.event = e[0];
      eventUrl = "https://events.example/e/?" + this.event.buildQuery();

      connection = null;
      try {
        url = new URL(eventUrl);
        connection = (HttpURLConnection) url.openConnection();
        if (this.event.postData != null) {
          data = this.event.postData.getBytes();
          if (data != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Fixed-length mode sends the body with a known Content-Length instead of buffering it
            // first.
            connection.setFixedLengthStreamingMode(data.length);
            wr = new BufferedOutputStream(connection.getOutputStream());
            wr.write(data, 0, data.length);
            wr.close();
          }
        } else
          connection.setRequestMethod("GET");

        connection.connect();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
          result = true;
      } catch (MalformedURLException ex) {
        // Fall back to failed result
      } catch (Throwable thr) {
        // Fall back to failed result
      } finally {
        if (connection != null)
          connection.disconnect();
      }
    }
    return result;
  }

  /**
   * Sends the event to the server in the background.
   * @param args the arguments
   * @return the status of the send request
   */
  @Override
  protected final Object doInBackground(Object[] args) {
    return sendEvent((TrackingEvent[]) args);
  }

  /**
   * Called after the send request completed. On success, resets the retry
   * delay and removes the event from the queue; otherwise backs off.
   * @param result the result of the request
   */
  @Override
  protected final void onPostExecute(Object result) {
    Boolean r;

    r = (Boolean) result;
    super.onPostExecute(r);
    if (r) {
      synchronized (EventManager.lock) {
        EventManager.sender = null;
        EventManager.retryDelayMillis = 1000;
        EventManager.handler.post(new RemoveEventRunnable(this.event));
      }
    } else
      EventManager.increaseBackoff();

    this.event = null;
  }

  @Override
  protected final void onPreExecute() {
    super.onPreExecute();
  }
}
