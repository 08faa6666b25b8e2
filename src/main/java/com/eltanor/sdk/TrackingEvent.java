/*
 * Holds one event and builds the signed query string that EventSendTask appends to its endpoint.
 * The signature is an md5 over the base query, which holds the event fields, SDK-wide ids and the
 * params packed into one encoded ep value. When postData is present it is folded in with its own
 * md5, and the result is hashed together with the SDK signing secret. Any change to a field in the
 * base query must be followed by sign(), as setTimestamp and assignEventId do; buildQuery appends
 * the send time and signature after the signed part.
 */
package com.eltanor.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Class to hold event data. */
final class TrackingEvent {
  /** The event identifier. */
  long id;

  /** The event name. */
  String eventName;

  /** The event parameters. */
  Map params;

  /** The raw data for plain POST requests. */
  String postData;

  /** The timestamp of the event. */
  long timestamp;
  /** The event signature. */
  private String signature;
  /** The bundle id at the time the event occurred. */
  String bundleId;
  /** The application version at the time the event occurred. */
  String appVersion;
  /** The SDK version at the time the event occurred. */
  String sdkVersion;

  /**
   * Constructs an event.
   * @param id         the event identifier
   * @param eventName  the event name
   * @param params     the event parameters
   * @param postData   the raw data for plain POST requests.
   * @param timestamp  the timestamp of the event
   * @param bundleId   the bundle id at the time the event occurred
   * @param appVersion the application version at the time the event occurred
   * @param sdkVersion the SDK version at the time the event occurred
   */
  TrackingEvent(long id, String eventName, Map params, String postData,
                long timestamp, String bundleId, String appVersion, String sdkVersion) {
    this.id = id;
    this.eventName = eventName;
    this.params = params;
    this.postData = postData;
    this.timestamp = timestamp;
    this.bundleId = bundleId;
    this.appVersion = appVersion;
    this.sdkVersion = sdkVersion;
    // Signs at once so the signature matches these fields; the short constructor signs again
    // through assignEventId after adding eid.
    sign();
  }

  /**
   * Constructs an event.
   * @param eventName the event name
   * @param params    the event parameters
   * @param postData  the raw data for plain POST requests.
   */
  TrackingEvent(String eventName, Map params, String postData) {
    // Takes the current time, the SDK's global bundle id and app version, and the fixed SDK
    // version "trunk".
    this(-1, eventName, params, postData, System.currentTimeMillis(),
      EltanorSDK.bundleId, EltanorSDK.appVersion, "trunk");
    // A null params map is replaced before eid is added, so assignEventId can always put into it;
    // the first sign ran with params null, which leaves out ep.
    if (this.params == null)
      this.params = new HashMap();
    if (this.params.get("eid") == null)
      this.assignEventId();
  }

  /**
   * Builds the part of the query string that is used for signature.
   * @return a (URL-safe) string representation of the query thus far
   */
  @SuppressWarnings("boxing")
  private String buildBaseQuery() {
    // Key order feeds the signature, so reordering changes every hash. Only eventName, appVersion
    // and organizationId are encoded here; sdkVersion, bundleId and the user ids are inserted as
    // they are.
    String queryString = "en=" + encode(this.eventName);
    queryString += "&lt=" + this.timestamp;
    queryString += "&av=" + encode(this.appVersion);
    queryString += "&sv=" + this.sdkVersion;
    queryString += "&bu=" + this.bundleId;
    queryString += "&oi=" + encode(EltanorSDK.organizationId);
    queryString += "&uu=" + EltanorSDK.uniqueUserId;
    queryString += "&hu=" + EltanorSDK.hashedUserId;
    queryString += "&es=a";
    if (this.params != null)
      try {
        // The joined params are encoded a second time as a whole; for example eid=1;k=a+b becomes
        // eid%3D1%3Bk%3Da%2Bb inside ep.
        queryString += ("&ep=" + URLEncoder.encode(buildParams(), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // Do nothing - this won't ever happen.
        // If it does - purposefully ignored
      }
    return queryString;
  }

  /**
   * Builds a URL-safe set of name-value pairs representing the event
   * parameters.
   * @return a (URL-safe) string representation of the parameters
   */
  private String buildParams() {
    // Returns null only when params is null; an empty map gives an empty string.
    String result = null;
    if (this.params != null) {
      Set entries;
      Iterator iter;
      String key, value;

      result = "";
      entries = this.params.keySet();
      iter = entries.iterator();

      while (iter.hasNext()) {
        key = (String) iter.next();
        try {
          // Each key and value is encoded, and pairs are joined with ';' in the map's own
          // iteration order.
          value = URLEncoder.encode((String) this.params.get(key), "UTF-8");
          key = URLEncoder.encode(key, "UTF-8");

          if (result.length() > 0)
            result += ";";

          result += (key + "=" + value);
        } catch (UnsupportedEncodingException e) {
          // Do nothing - this won't ever happen.
          // If it does - purposefully ignored
        }
      }
    }
    return result;
  }

  /**
   * URL-encodes a value for the query string; null becomes "null", as before.
   * @param value the value
   * @return the value, URL-encoded as UTF-8
   */
  private static String encode(String value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported.
      return value;
    }
  }

  /** Hashes and signs the query. */
  private void sign() {
    // With postData the hash becomes md5(md5(base) + md5(postData)); without it, just md5(base).
    String hash = StringUtils.md5(buildBaseQuery());
    if (this.postData != null) {
      String postHash = StringUtils.md5(this.postData);
      hash = StringUtils.md5(hash + postHash);
    }
    this.signature = StringUtils.md5(hash + EltanorSDK.signingSecret);
  }

  /** Assigns a new eid for this event. */
  final void assignEventId() {
    // The counter lives in EventManager.prefs, which only EventManager.start sets; a stored 41
    // gives eid 42 and commits 42.
    int eid = EventManager.prefs.getInt("urFaS2NJeNwNtSnv2Ywf", 0);
    EventManager.prefs.edit().putInt("urFaS2NJeNwNtSnv2Ywf", ++eid).commit();
    this.params.put("eid", String.valueOf(eid));
    // Re-signs because eid is part of ep in the base query.
    sign();
  }

  /**
   * Sets new identifier for this event.
   * @param id the new identifier
   */
  final void setId(long id) {
    // id is not part of the query, so no re-signing is needed.
    this.id = id;
  }

  /**
   * Build the HTTP query string from the event.
   * @return a string to use for the query portion of the URI
   */
  final String buildQuery() {
    // ct is taken fresh on every call, so each retry sends a different value; ct and cs come after
    // the signed part and are not hashed.
    return buildBaseQuery() + "&ct=" + System.currentTimeMillis() +
      "&cs=" + this.signature;
  }

  /**
   * Sets new timestamp for this event.
   * @param time the new timestamp
   */
  final void setTimestamp(long time) {
    // The timestamp is signed as lt, so the signature must be recomputed.
    this.timestamp = time;
    sign();
  }
}
