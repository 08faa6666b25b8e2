/*
 * Checks that an install referrer broadcast becomes exactly one Referrer event, whether it arrives
 * after the SDK started or before it, URL-encoded. It also checks that an empty referrer sends
 * nothing. After the referrer, a later start and a marker event show that no second Referrer is
 * sent: with events sent in order, the marker must be the second and last event.
 */
package com.eltanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.util.Map;
import org.junit.Test;
import stubs.EventsBackend.Event;

public class InstallReferrerTest extends BackendTestBase {

  @Test
  public void referrerArrivingAfterTheStartIsSentOnce() throws Exception {
    EltanorSDK.init(context, "org-7", SECRET);
    broadcast("utm_source=news&utm_campaign=spring");
    assertReferrerSentOnce();
  }

  @Test
  public void urlEncodedReferrerArrivingBeforeTheStartIsSentOnceAtTheStart() throws Exception {
    // Makes the broadcast arrive while the SDK counts as not started, so onReferrerReceived leaves
    // the send to init.
    EltanorSDK.initialized = false; // a process that the broadcast started, with no activity
    broadcast("utm_source%3Dnews%26utm_campaign%3Dspring");
    EltanorSDK.init(context, "org-7", SECRET);
    assertReferrerSentOnce();
  }

  @Test
  public void emptyReferrerSendsNothing() throws Exception {
    EltanorSDK.init(context, "org-7", SECRET);
    // The marker is queued after the broadcast, so a Referrer event, had one been made, would have
    // reached the backend first.
    broadcast("");
    EltanorSDK.sendEvent("Marker", null, null);
    assertEquals("Marker", awaitEvents(1).get(0).query.get("en"));
    assertEquals(1, backend.events.size());
  }

  private void broadcast(String referrer) {
    context.sendBroadcast(
      new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    // Idling the main Looper delivers the broadcast before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertReferrerSentOnce() throws Exception {
    Event referrer = awaitEvents(1).get(0);
    assertEquals("Referrer", referrer.query.get("en"));
    Map<String, String> params = eventParams(referrer);
    assertEquals("news", params.get("utm_source"));
    assertEquals("spring", params.get("utm_campaign"));

    EltanorSDK.init(context, "org-7", SECRET); // a later start
    EltanorSDK.sendEvent("Marker", null, null);
    assertEquals("Marker", awaitEvents(2).get(1).query.get("en"));
    assertEquals(2, backend.events.size());
  }
}
