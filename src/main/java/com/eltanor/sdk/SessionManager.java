package com.eltanor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for managing user session. A user session starts when the first activity of the app gets
 * resumed. The session ends when no activity of the app gets resumed within
 * <code>timeoutMs</code> milliseconds.
 *
 */
final class SessionManager {

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, and
     * sessionCloseTask runs on that thread.
     */
    static final Handler handler = new Handler();
    static final Runnable sessionCloseTask = new SessionCloseTask();

    /**
     * Resumes minus pauses. Zero means no activity is in the foreground.
     */
    private static int activityCount = 0;
    private static Timer timer;
    private static long timeoutMs = 10000;
    private static SharedPreferences prefs;

    /**
     * Called to notify the session manager an activity of the app gets resumed.
     */
    static void onResume() {
        // A live timer means the app came back within timeoutMs. Cancelling it keeps the same
        // session, and no SessionOpen is sent.
        activityCount++;
        
        // Check timer
        if( timer != null ) {

            // Cancel the timer
            timer.cancel();
            timer = null;
            // Remove last active timestamp
            prefs.edit().remove( "6CJwUG1tsw2HLDNG2Oin" ).commit();
        }
        // If there are no other activities running, start a new session
        else if (activityCount == 1) {

            // Update session id
            int sessionId = prefs.getInt( "JgXmWf61Vd6cNryvCpoN", 0 );
            // The counter defaults to 0, so the first session id is 1.
            sessionId += 1;

            // Both keys get the same id. One keeps the running counter, and the other marks the
            // open session and is removed by closeSession.
            prefs.edit()
                .putInt( "yFQOiUUox1bHqkIBiIoe", sessionId )
                .putInt( "JgXmWf61Vd6cNryvCpoN", sessionId )
                .commit();
            
            Map< String, String > params;
            String model;
            String manufacturer, buildModel;

            // Store session start event
            params = new HashMap< String, String >(); 
            params.put( "sid", String.valueOf( sessionId ) );
            params.put( "os", Build.VERSION.RELEASE );
            manufacturer = Build.MANUFACTURER;
            buildModel = Build.MODEL;
            // The match is case-sensitive. Manufacturer "abc" with model "X1" gives "Abc X1", and
            // model "abc X1" also gives "Abc X1".
            model = buildModel.startsWith( manufacturer ) 
                    ? StringUtils.capitalize( buildModel )
                    : StringUtils.capitalize( manufacturer ) + " " + buildModel;
            params.put( "model", model );
            EltanorSDK.sendEvent( new TrackingEvent( "SessionOpen", params, null) );
        }
    }

    /**
     * Called to notify the session manager an activity of the app gets paused.
     */
    static void onPause() {
        // The close timer starts only when the last activity pauses while a session is open.
        activityCount--;
        if ( activityCount == 0 && prefs.contains( "yFQOiUUox1bHqkIBiIoe" ) ) {
            // Store last active time
            prefs.edit().putLong( "6CJwUG1tsw2HLDNG2Oin", System.currentTimeMillis() ).commit();

            // Start timer
            TimerTask task = new SessionTimerTask();
            // A fresh Timer is needed for each pause because a cancelled Timer cannot schedule
            // again.
            timer = new Timer();
            timer.schedule( task, timeoutMs );
        }
    }

    /**
     * Update the last active time with the current time.
     */
    static void saveLastActive() {
        // Skipped when no activity is resumed, so a pending close keeps the time of the pause.
        if ( activityCount > 0 ) {
            // Store last active time
            prefs.edit().putLong( "6CJwUG1tsw2HLDNG2Oin", System.currentTimeMillis() ).commit();
        }
    }
    /**
     * Set the amount of milliseconds to wait before closing a session.
     * Minimum value will be 1000ms.
     * @param timeout Session timeout in milliseconds
     */
    static void setTimeout( long timeout ) {
        // For example, 500 becomes 1000.
        timeoutMs = Math.max( timeout, 1000 );
    }

    /**
     * Initialize the session manager. Reads session data from the shared preferences. Calls
     * <code>closeSession</code> if a previous session was active.
     * @param context App context
     */
    static void initialize( Context context ) {
        // A last-active time left from an earlier run means that session was never closed, so it
        // is closed now.
        prefs = context.getSharedPreferences( "8KgNwA2MuiQEQmEYIiiW", Context.MODE_PRIVATE );
        if ( prefs.contains( "6CJwUG1tsw2HLDNG2Oin" ) ) {
            closeSession();
        }
    }

    /**
     * Closes the session. Stores a session close event if a last active time was recorded and
     * clears the stored session data.
     */
    static void closeSession() {
        // Create end session event if a last active time was stored
        long lastActiveTime = prefs.getLong( "6CJwUG1tsw2HLDNG2Oin", 0 );
        // A value of 0 means no last-active time was stored. The event is stamped with the last
        // activity time, not the current time.
        if ( lastActiveTime > 0 ) {
            // -1 is used if no session id is stored.
            int sessionId = prefs.getInt( "yFQOiUUox1bHqkIBiIoe", -1 );

            // Store session end event
            Map< String, String > params = new HashMap< String, String >();
            params.put( "sid", String.valueOf( sessionId ) );
            TrackingEvent event = new TrackingEvent( "SessionClose", params, null );
            event.setTimestamp( lastActiveTime );
            EventManager.enqueue( event );
        }

        // Remove session id
        prefs.edit().remove( "yFQOiUUox1bHqkIBiIoe" ).remove( "6CJwUG1tsw2HLDNG2Oin" ).commit();
        // Clearing the reference makes the next onResume start a new session instead of continuing
        // this one.
        timer = null;
    }

}
