/*
 * Drives the event queue end to end against EventsBackend. App events must go out in order and
 * signed, as GET or POST with the user and app ids, and then leave the store. An event kept while
 * the backend is down must be resent once it returns, and the retry delay must reset. Events
 * stored by an earlier run must be sent at the next start.
 */
package com.eltanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;
import stubs.EventsBackend;
import stubs.EventsBackend.Event;

public class EventQueueTest extends BackendTestBase {

  @Test
  public void appEventsReachTheBackendSignedInOrderAndLeaveTheStore() throws Exception {
    EltanorSDK.init(context, "org-7", SECRET);
    // The '&' and the spaces check that the name and parameter values are encoded in the query and
    // come back whole.
    EltanorSDK.sendEvent("Buy now & save", Map.of("item", "book & pen"), null);
    EltanorSDK.sendEvent("Upload", Map.of("kind", "note"), "caf\u00e9 body");

    List<Event> events = awaitEvents(2);
    assertEquals(2, events.size());
    Event get = events.get(0);
    assertEquals("Buy now & save", get.query.get("en"));
    assertEquals("book & pen", eventParams(get).get("item"));
    // A null postData gives a GET with no body. The second event is a POST whose UTF-8 body must
    // keep the é.
    assertEquals("", get.body);
    Event post = events.get(1);
    assertEquals("Upload", post.query.get("en"));
    assertEquals("note", eventParams(post).get("kind"));
    assertEquals("caf\u00e9 body", post.body);

    String uniqueUserId = get.query.get("uu");
    // Throws unless uu is a UUID. hu must be the unpadded URL-safe Base64 of that id's MD5, which
    // is 22 characters.
    UUID.fromString(uniqueUserId);
    byte[] md5 = MessageDigest.getInstance("MD5").digest(uniqueUserId.getBytes(StandardCharsets.UTF_8));
    assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(md5), get.query.get("hu"));
    assertEquals("org-7", get.query.get("oi"));
    assertEquals("com.eltanor.sdk", get.query.get("bu"));
    assertEquals("1.0", get.query.get("av"));
    assertTrue(new EventStore(context).loadEvents().isEmpty());
  }

  @Test
  public void eventKeptWhileTheBackendIsDownIsSentWhenItIsBack() throws Exception {
    backend.stop();
    EltanorSDK.init(context, "org-7", SECRET);
    EltanorSDK.sendEvent("Offline", null, null);

    // The delay grows from 1000 to 2000 ms after a failed send, and the event stays in the store
    // meanwhile.
    until(() -> EventManager.retryDelayMillis == 2000);
    assertEquals(1, new EventStore(context).loadEvents().size());
    // The new backend replaces the field, so the @After method stops it. The retry that follows
    // must succeed and put the delay back to 1000.
    backend = new EventsBackend(SECRET, Map.of());
    assertEquals("Offline", awaitEvents(1).get(0).query.get("en"));
    assertEquals(1000, EventManager.retryDelayMillis);
    assertTrue(new EventStore(context).loadEvents().isEmpty());
  }

  @Test
  public void eventsStoredByAnEarlierRunAreSentAtTheNextStart() throws Exception {
    EventStore store = new EventStore(context);
    // The ids of -1 are replaced by addEvent, and init reads the two rows back in insertion order.
    store.addEvent(new TrackingEvent(-1, "First", new HashMap<>(Map.of("a", "1=2;3")), null,
      1000L, "com.eltanor.sdk", "1.0", "trunk"));
    store.addEvent(new TrackingEvent(-1, "Second", new HashMap<>(), "kept body",
      2000L, "com.eltanor.sdk", "1.0", "trunk"));

    EltanorSDK.init(context, "org-7", SECRET);
    List<Event> events = awaitEvents(2);
    assertEquals("First", events.get(0).query.get("en"));
    // lt carries the stored timestamp 1000, not the send time. The SDK also adds an eid parameter
    // that the stored map did not have.
    assertEquals("1000", events.get(0).query.get("lt"));
    assertEquals("1=2;3", eventParams(events.get(0)).get("a"));
    assertNotNull(eventParams(events.get(0)).get("eid"));
    assertEquals("Second", events.get(1).query.get("en"));
    assertEquals("kept body", events.get(1).body);
    assertTrue(store.loadEvents().isEmpty());
  }
}
