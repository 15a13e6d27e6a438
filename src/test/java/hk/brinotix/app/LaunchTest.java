/*
 * Covers start-up: the splash shown while the site is asked which connection mode to use, and the
 * payment deep link that returns to the bills view. It also covers MobileHome, which serves the
 * home document from a bundled copy until a fetched site document passes its checks and is stored.
 * The stored copy is kept per mode and release, and refresh asks the site again only once its last
 * check is old enough.
 */
package hk.brinotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * Reads the whole document that MobileHome would serve now, decoded as UTF-8.
   */
  static String body(MobileHome home) throws Exception {
    return new String(home.response().getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test public void launchShowsSplashAsksSiteAndLoadsHome() throws Exception {
    Phone phone = new Phone("ada");
    ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
    // The splash is the first child of the content frame, and its second child holds the label.
    FrameLayout frame = (FrameLayout) ((FrameLayout) launch.get().findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("GSJ", ((TextView) frame.getChildAt(1)).getText().toString());
    // Cleared so the requests checked below can only come from opening the page.
    phone.site.requests.clear();
    phone.open();
    assertEquals(BuildInfo.HOME, phone.web.getUrl());
    assertTrue(phone.site.requests.contains("GET /cantonese/api/connection-mode"));
    // The mode the site answered is saved as the public-access choice.
    assertEquals("ip", phone.activity.getSharedPreferences("public-access", Context.MODE_PRIVATE)
        .getString("choice", ""));
    phone.pass(500);
    // The version check happens after the page load, so it is only checked after a wait.
    assertTrue(phone.site.requests.contains("GET /cantonese/api/android-version"));
  }

  @Test public void paymentReturnOpensBills() throws Exception {
    Phone phone = new Phone("ada").open(new Intent(Intent.ACTION_VIEW, Uri.parse("gsjpay://bills")));
    assertEquals(BuildInfo.HOME + "#bills", phone.web.getUrl());
    // A second return while the page is open changes only the hash through script, with no reload.
    phone.launch.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gsjpay://bills")));
    assertEquals("location.hash='bills'", shadowOf(phone.web).getLastEvaluatedJavascript());
  }

  @Test public void homeShellServesBundledThenSiteDocument() throws Exception {
    Phone phone = new Phone("ada").open();
    // Waits up to 100 rounds until the site document has been fetched, then gives it time to be
    // stored before the home request is intercepted.
    for (int i = 0; i < 100 && !phone.site.requests.contains("GET /cantonese/"); i++) phone.pass(20);
    phone.pass(200);
    String served = new String(shadowOf(phone.web).getWebViewClient().shouldInterceptRequest(phone.web,
        PageTest.request(BuildInfo.HOME, true, false)).getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(served.contains("data-terms-version=\"2\""));
  }

  @Test public void homeShellChecksWhatItStores() throws Exception {
    Phone phone = new Phone(null);
    Context app = RuntimeEnvironment.getApplication();
    MobileHome home = new MobileHome(app);
    // A fresh MobileHome serves the bundled copy, version 1.
    assertTrue(body(home).contains("data-terms-version=\"1\""));
    // Three refreshes follow that must not replace it: the site reports another mode, then a
    // document without the record button, then one padded past 5 MiB.
    phone.site.mode = "domain";
    home.refresh();
    phone.site.mode = "ip";
    phone.site.document = "<html data-terms-version=\"3\"><body></body></html>";
    home.refresh();
    phone.site.document = "<html data-terms-version=\"3\"><button id=\"record\"></button>"
        + " ".repeat(5 * 1024 * 1024) + "</html>";
    home.refresh();
    assertTrue(body(new MobileHome(app)).contains("data-terms-version=\"1\""));
    phone.site.document = null;
    int asked = phone.site.requests.size();
    // With the stub's default document the refresh is stored, and a new MobileHome reads version 2
    // from storage.
    home.refresh();
    assertTrue(body(home).contains("data-terms-version=\"2\""));
    assertTrue(body(new MobileHome(app)).contains("data-terms-version=\"2\""));
    home.refresh();
    // Two refreshes made only one request, because the second came right after a recent check.
    assertEquals(asked + 1, phone.site.requests.size());
    android.content.SharedPreferences shell = app.getSharedPreferences("shell-v5-ip", Context.MODE_PRIVATE);
    // Moving the check time back ten minutes (600,000 ms) makes the next refresh ask the site
    // again.
    shell.edit().putLong("checked", shell.getLong("checked", 0) - 600_000).commit();
    home.refresh();
    assertEquals(asked + 2, phone.site.requests.size());
    assertTrue(body(new MobileHome(app)).contains("data-terms-version=\"2\""));
    // A stored copy marked with a different release string is ignored, so the bundled copy is
    // served again.
    shell.edit().putString("release", "1.0.24").commit();
    assertFalse(body(new MobileHome(app)).contains("data-terms-version=\"2\""));
  }
}
