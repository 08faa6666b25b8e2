/*
 * An AsyncTask whose background step returns null and does nothing else; EmptyTaskRunnable only
 * constructs it.
 */
package com.eltanor.sdk;

import android.os.AsyncTask;

/** Empty task class. Does absolutely nothing. */
final class NoopTask extends AsyncTask {
  /**
   * Returns a null.
   * @param args ignored
   * @return null
   */
  @Override
  protected final Object doInBackground(Object[] args) {
    return null;
  }
}
