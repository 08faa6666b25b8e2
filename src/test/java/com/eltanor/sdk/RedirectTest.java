/*
 * Checks startRedirect in two cases. For an app id the redirect service knows, its 302 Location is
 * opened in a view activity. For an unknown app id, answered with 404, the redirect URL itself is
 * opened, with the campaign id as x. canView makes each expected URL resolvable by a browser
 * activity, and awaitStarted polls the activity until it starts one.
 */
package com.eltanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RedirectTest extends BackendTestBase {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void redirectOpensTheLocationThatTheServiceGives() throws Exception {
    canView(LOCATION);
    EltanorSDK.startRedirect("app1", "c1", activity);
    assertEquals(LOCATION, awaitStarted().getDataString());
  }

  @Test
  public void unknownAppIdOpensTheOriginalUrl() throws Exception {
    String url = "https://redirect.example/app2/redirect?x=c1";
    canView(url);
    EltanorSDK.startRedirect("app2", "c1", activity);
    assertEquals(url, awaitStarted().getDataString());
  }

  /** Registers an activity that views the URL. */
  private void canView(String url) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.example.browser";
    info.activityInfo.name = "Browser";
    shadowOf(activity.getPackageManager())
      .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
  }

  private Intent awaitStarted() throws InterruptedException {
    // A one-element array carries the intent out of the lambda, which may only capture effectively
    // final locals.
    Intent[] started = new Intent[1];
    until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return started[0];
  }
}
