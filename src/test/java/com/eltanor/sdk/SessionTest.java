/*
 * Checks the session lifecycle against EventsBackend with a 1000 ms timeout. A session left open
 * in the preferences by an earlier run must be closed at the start with its stored values. A pause
 * followed by a resume must keep one session, and the last pause must close it after the timeout,
 * stamped with the pause time.
 */
package com.eltanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import stubs.EventsBackend.Event;

public class SessionTest extends BackendTestBase {

  @Test
  public void sessionOpensOnResumeSurvivesAQuickPauseAndClosesAfterTheTimeout() throws Exception {
    // A session left open by an earlier run that died
    context.getSharedPreferences("8KgNwA2MuiQEQmEYIiiW", 0).edit()
      .putInt("yFQOiUUox1bHqkIBiIoe", 4).putInt("JgXmWf61Vd6cNryvCpoN", 4)
      .putLong("6CJwUG1tsw2HLDNG2Oin", 5000L).commit();

    // init reads the three preset values. The first event is a SessionClose for sid 4 with lt
    // 5000, and the next session gets sid 5.
    EltanorSDK.init(context, "org-7", SECRET);
    EltanorSDK.setSessionTimeout(1000);
    EltanorSDK.onResume();
    EltanorSDK.onPause();
    // The resume comes before the timeout, so the same session continues and only one SessionOpen
    // is sent.
    EltanorSDK.onResume();
    long pausedFrom = System.currentTimeMillis();
    EltanorSDK.onPause();
    long pausedTo = System.currentTimeMillis();

    List<Event> events = awaitEvents(3);
    assertEquals(3, events.size());
    assertEquals("SessionClose", events.get(0).query.get("en"));
    assertEquals("4", eventParams(events.get(0)).get("sid"));
    assertEquals("5000", events.get(0).query.get("lt"));
    assertEquals("SessionOpen", events.get(1).query.get("en"));
    assertEquals("5", eventParams(events.get(1)).get("sid"));
    assertTrue(eventParams(events.get(1)).containsKey("model"));
    assertEquals("SessionClose", events.get(2).query.get("en"));
    assertEquals("5", eventParams(events.get(2)).get("sid"));
    long closedAt = Long.parseLong(events.get(2).query.get("lt"));
    // The close time must fall between the two readings around the last onPause, so it is the
    // pause time, not the time the timeout ran out.
    assertTrue(closedAt >= pausedFrom && closedAt <= pausedTo);
  }
}
