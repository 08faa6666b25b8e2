/*
 * Persists queued events in one SQLite table so they outlive the process. addEvent inserts a row
 * and hands its row id back to the event. loadEvents rebuilds every row as a TrackingEvent in
 * insertion order. removeEvent deletes a row by that id. Each row keeps its parameters as the text
 * of one JSON object.
 */
package com.eltanor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Keeps the queued events in an SQLite database until they are sent. */
final class EventStore {
  /** The database. */
  private SQLiteDatabase db;

  /**
   * Opens the database, making its table at the first start.
   * @param context the application context
   */
  EventStore(Context context) {
    db = context.openOrCreateDatabase("Wr5hTn0YcQ2kGx7LmZpB", Context.MODE_PRIVATE, null);
    // IF NOT EXISTS lets every new EventStore on the same database reuse the table and its rows,
    // as the tests do. loadEvents reads columns by position, so their order here must not change.
    db.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + " name TEXT, params TEXT, post TEXT, ts INTEGER, bundle TEXT, av TEXT, sv TEXT)");
  }

  /**
   * Loads the stored events, oldest first.
   * @return the events
   * @throws JSONException if stored parameters are damaged
   */
  ArrayList<TrackingEvent> loadEvents() throws JSONException {
    ArrayList<TrackingEvent> events = new ArrayList<TrackingEvent>();
    // Ordering by the autoincrement id returns rows in insertion order. The null column list gives
    // all columns in table order: 0 id, 1 name, 2 params, 3 post, 4 ts, 5 bundle, 6 av, 7 sv.
    Cursor c = db.query("events", null, null, null, null, null, "id");
    try {
      while (c.moveToNext()) {
        JSONObject json = new JSONObject(c.getString(2));
        Map params = new HashMap();
        for (Iterator keys = json.keys(); keys.hasNext(); ) {
          String key = (String) keys.next();
          // getString turns any JSON value into text, so all parameters come back as strings. One
          // damaged row makes the whole call throw with no partial list, and the finally still
          // closes the cursor.
          params.put(key, json.getString(key));
        }
        events.add(new TrackingEvent(c.getLong(0), c.getString(1), params, c.getString(3),
          c.getLong(4), c.getString(5), c.getString(6), c.getString(7)));
      }
    } finally {
      c.close();
    }
    return events;
  }

  /**
   * Stores the event and gives it its row id.
   * @param event the event
   */
  void addEvent(TrackingEvent event) {
    ContentValues values = new ContentValues();
    values.put("name", event.eventName);
    values.put("params", new JSONObject(event.params).toString());
    values.put("post", event.postData);
    values.put("ts", event.timestamp);
    values.put("bundle", event.bundleId);
    values.put("av", event.appVersion);
    values.put("sv", event.sdkVersion);
    // insert gives -1 when the row can't be written. The event then holds -1, and removeEvent
    // deletes nothing for it.
    event.setId(db.insert("events", null, values));
  }

  /**
   * Deletes the event by its id.
   * @param event the event
   */
  void removeEvent(TrackingEvent event) {
    db.delete("events", "id = ?", new String[]{String.valueOf(event.id)});
  }
}
