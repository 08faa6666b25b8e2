/*
 * Holds the SDK's state in static fields and routes the app's calls. init records the organization
 * id and secret, then runs two startup tasks on the main thread in the order given. initialize
 * must run before the other package calls, because context and prefs stay null until it does.
 * completeInitialization then starts the event queue and the sessions and sets initialized. Events
 * from the app and the install referrer pass through the package sendEvent, which stamps the
 * session activity and queues them.
 */
package com.eltanor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's public entry. An app starts the SDK with {@link #init}, reports its activities'
 * onResume and onPause, sends its own events and opens redirect links.
 */
public final class EltanorSDK {
  /** The bundle id (package name) of the app. */
  static String bundleId;

  /** The version name of the app. */
  static String appVersion;

  /** The organization id given to init. */
  static String organizationId;

  /** The random user id, made at the first start and kept in the preferences. */
  static String uniqueUserId;

  /** The Base64 form of the md5 of the unique user id. */
  static String hashedUserId;

  /** The secret that signs the events. */
  static String signingSecret;

  /** The application context. */
  private static Context context;

  /** The SDK preferences. */
  private static SharedPreferences prefs;

  /** Whether the SDK is started in this process. */
  static boolean initialized = false;

  /** No instances: all calls are static. */
  private EltanorSDK() {
  }

  /**
   * Starts the SDK on the main thread: at once when called there, else posted to it.
   * @param context        any context of the app
   * @param organizationId the organization id
   * @param signingSecret  the secret that signs the events
   */
  public static void init(Context context, String organizationId, String signingSecret) {
    EltanorSDK.organizationId = organizationId;
    EltanorSDK.signingSecret = signingSecret;
    // A Handler runs posted tasks in the order they were posted, so both paths run taskInit before
    // sdkInit. The organization id and secret are already set, on the calling thread.
    Runnable taskInit = new EmptyTaskRunnable();
    // The context handed on is the application's, not an activity's, so the static field set from
    // it does not hold an activity.
    Runnable sdkInit = new SdkInitRunnable(context.getApplicationContext());
    if (Looper.myLooper() == Looper.getMainLooper()) {
      taskInit.run();
      sdkInit.run();
    } else {
      Handler main = new Handler(Looper.getMainLooper());
      main.post(taskInit);
      main.post(sdkInit);
    }
  }

  /**
   * Reads the app's identity and the user ids, making the unique user id at the first start.
   * @param context the application context
   */
  static void initialize(Context context) {
    EltanorSDK.context = context;
    bundleId = context.getPackageName();
    try {
      // appVersion stays null if this lookup throws.
      appVersion = context.getPackageManager().getPackageInfo(bundleId, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always found
    }
    prefs = context.getSharedPreferences("8KgNwA2MuiQEQmEYIiiW", Context.MODE_PRIVATE);
    uniqueUserId = prefs.getString("Qm7vTz2XcLp9WdR4sYhE", null);
    // A missing id means a first start. The new UUID is written with commit, which writes
    // synchronously, so it is stored before the hash is computed and later starts read the same
    // id.
    if (uniqueUserId == null) {
      uniqueUserId = UUID.randomUUID().toString();
      prefs.edit().putString("Qm7vTz2XcLp9WdR4sYhE", uniqueUserId).commit();
    }
    // EventQueueTest expects this to be the unpadded URL-safe Base64 of the 16 MD5 bytes of the
    // id, which is 22 characters.
    hashedUserId = StringUtils.hexToBase64(StringUtils.md5(uniqueUserId));
  }

  /** Starts the event queue, then the sessions, and marks the SDK started. */
  static void completeInitialization() {
    // This needs initialize first, since it passes the static context. initialized is set last, so
    // onReferrerReceived sends nothing until the queue and the sessions are started.
    EventManager.start(context);
    SessionManager.initialize(context);
    initialized = true;
  }

  /** Sends the install referrer once, if one arrived and was not sent yet. */
  static void onInitialized() {
    Map referrer = InstallReferrerReceiver.loadReferrerPrefs(context);
    // The sent flag is committed before the event is queued, so a second call, from a later start
    // or a late broadcast, returns here. An empty referrer map sends nothing and leaves the flag
    // unset.
    if (referrer.isEmpty() || prefs.getBoolean("Vb6nKq1TzR8sLw3HyDjP", false))
      return;
    prefs.edit().putBoolean("Vb6nKq1TzR8sLw3HyDjP", true).commit();
    sendEvent(new TrackingEvent("Referrer", referrer, null));
  }

  /**
   * Called by the install referrer receiver once it stored the referrer. Sends it now when
   * the SDK is started; else the next start sends it.
   * @param context the context of the broadcast
   */
  static void onReferrerReceived(Context context) {
    // The context argument is not used. A referrer that arrives before the start stays stored and
    // is sent by a later start, as InstallReferrerTest checks.
    if (initialized)
      onInitialized();
  }

  /**
   * Marks the session active and queues the event.
   * @param event the event
   */
  static void sendEvent(TrackingEvent event) {
    // The session activity is stamped for every event, the referrer and the app's own alike.
    SessionManager.saveLastActive();
    EventManager.enqueue(event);
  }

  /**
   * Sends an event of the app: a GET request, or a POST of postData when that is given.
   * @param eventName the event name
   * @param params    the event parameters (String to String), or null
   * @param postData  the body to post, or null
   */
  public static void sendEvent(String eventName, Map params, String postData) {
    // The parameters are copied into a new HashMap, so changes the caller makes after this call do
    // not reach the queued event. A null map stays null.
    sendEvent(new TrackingEvent(eventName, params == null ? null : new HashMap(params), postData));
  }

  /** To be called from each activity's onResume. */
  public static void onResume() {
    SessionManager.onResume();
  }

  /** To be called from each activity's onPause. */
  public static void onPause() {
    SessionManager.onPause();
  }

  /**
   * Sets how long after the last onPause the session closes.
   * @param timeout the timeout in milliseconds, at least 1000
   */
  public static void setSessionTimeout(long timeout) {
    SessionManager.setTimeout(timeout);
  }

  /**
   * Opens the app's redirect link for the campaign.
   * @param appId    the app id at the redirect service
   * @param cid      the campaign id, or null
   * @param activity the activity that opens the link
   */
  public static void startRedirect(String appId, String cid, Activity activity) {
    RedirectLauncher.startRedirect(appId, cid, activity);
  }
}
