/*
 * Handles the install-referrer broadcast. It decodes the referrer string, parses it as query
 * parameters, and replaces the whole contents of a private SharedPreferences file with those
 * key/value pairs before notifying the SDK. loadReferrerPrefs reads that same file back as a map
 * and falls back to an empty map when getAll returns null or throws.
 */
package com.eltanor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Captures the install referrer broadcast and stores the referrer parameters.
 */
public final class InstallReferrerReceiver extends BroadcastReceiver {

  static Map loadReferrerPrefs(Context context) {
    // Assigns the static prefs field as a side effect on every call.
    prefs = context.getSharedPreferences(
      "pSBv5PukhoJz4TVu9Ga7", Context.MODE_PRIVATE);

    Map referrerPrefs;
    try {
      referrerPrefs = prefs.getAll();
      if (referrerPrefs == null)
        referrerPrefs = new HashMap();
    } catch (Throwable thr) {
      referrerPrefs = new HashMap();
    }

    return referrerPrefs;
  }

  private static SharedPreferences prefs = null;

  /**
   * Constructs install referrer receiver.
   */
  public InstallReferrerReceiver() {
  }

  /**
   * Executes in response to the install referrer broadcast.
   * @param context the context of application
   * @param intent  the intent
   */
  @Override
  public final void onReceive(Context context, Intent intent) {
    try {
      Bundle bundle = intent.getExtras();
      // Forces the extras to be unparceled; bail out if that fails
      if (null != bundle)
        bundle.containsKey(null);
    } catch (Exception e) { return; }

    if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) return;
    String referrer = intent.getStringExtra("referrer");
    if (null == referrer || 0 == referrer.length()) return;

    // A referrer with no '=' is taken to be still percent-encoded, for example utm_source%3Dx
    // becomes utm_source=x; if decoding fails, the raw string is kept.
    if (!referrer.contains("="))
      try {
        referrer = URLDecoder.decode(referrer, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      } catch (Exception exception) {
      }

    Map params = StringUtils.parseQuery(referrer);
    SharedPreferences prefs = context.getSharedPreferences(
      "pSBv5PukhoJz4TVu9Ga7", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();
    // Clearing first means only the latest referrer's parameters remain; keys whose parsed value
    // is null are skipped.
    editor.clear();
    Iterator it = params.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      String value = (String) params.get(key);
      if (value != null)
        editor.putString(key, value);
    }
    editor.commit();

    // Failures in the SDK callback are swallowed after the commit, so the stored parameters stay
    // even if notification throws.
    try {
      EltanorSDK.onReferrerReceived(context);
    } catch (Exception e) {
    }
  }
}
