package com.eltanor.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.EventsBackend;

/** Runs the events and redirect stand-in around each test, and waits for what reaches it. */
@RunWith(RobolectricTestRunner.class)
abstract class BackendTestBase {
  static final String SECRET = "test-secret";
  static final String LOCATION = "https://store.example/app1";

  final Context context = RuntimeEnvironment.getApplication();
  EventsBackend backend;

  @Before
  public void startBackend() throws Exception {
    backend = new EventsBackend(SECRET, Map.of("app1", LOCATION));
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  /** Waits until n events reached the backend and the SDK's queue is empty. */
  List<EventsBackend.Event> awaitEvents(int n) throws InterruptedException {
    // Counting events alone is not enough. The queue must also be empty with no sender running, so
    // a test that checks the store afterwards sees the state after the last send.
    until(() -> backend.events.size() >= n && EventManager.pending.isEmpty()
      && EventManager.sender == null);
    return backend.events;
  }

  /** Runs the main Looper until the condition holds, for 20 s at most. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      // Fails the test once 20 seconds pass without the condition holding.
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  /** The event's own parameters, from its ep query parameter. */
  static Map<String, String> eventParams(EventsBackend.Event event) {
    Map<String, String> params = new HashMap<>();
    for (String pair : event.query.get("ep").split(";")) {
      // The limit of 2 splits on the first '=' only. Keys and values are decoded after splitting,
      // so an encoded ';' or '=' inside a value survives, as with "1=2;3". Every pair must contain
      // '=', and ep must be present.
      String[] keyValue = pair.split("=", 2);
      params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
        URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
    }
    return params;
  }
}
