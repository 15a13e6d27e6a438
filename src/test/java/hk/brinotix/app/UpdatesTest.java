package hk.brinotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import hk.brinotix.stubs.SiteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  static final byte[] PACKAGE = read(System.getProperty("gsj.site.apk"));
  /**
   * Computed once from PACKAGE, so a missing property or file fails class setup with an
   * AssertionError.
   */
  static final String DIGEST = HexFormat.of().formatHex(sha256(PACKAGE));

  static byte[] read(String path) {
    try { return Files.readAllBytes(Paths.get(path)); } catch (Exception e) { throw new AssertionError(e); }
  }

  static byte[] sha256(byte[] bytes) {
    try { return MessageDigest.getInstance("SHA-256").digest(bytes); } catch (Exception e) { throw new AssertionError(e); }
  }

  static JSONObject status(Phone phone) throws Exception {
    // Any id works, because Phone matches a reply only among the messages posted after its
    // command.
    return phone.call((int) (Math.random() * 1e6), "updateStatus", "{}").getJSONObject("value");
  }

  static long asked(SiteServer site, String path) {
    // Counts exact entries in the site's request log, such as "GET
    // /cantonese/api/android-version".
    return site.requests.stream().filter(("GET /cantonese/" + path)::equals).count();
  }

  /** Checks (forced) and waits for the check to end; returns the status. */
  static JSONObject check(Phone phone) throws Exception {
    // First waits up to 100 steps of 50 ms for any check or download already running, so the
    // forced check isn't folded into it.
    for (int i = 0; i < 100 && status(phone).getString("state").matches("checking|downloading"); i++) phone.pass(50);
    // Drains earlier messages so their appUpdate signals don't count toward this check.
    phone.messages();
    phone.call(1, "checkUpdate", "{}");
    for (int signals = 0, i = 0; i < 100; i++) {
      phone.pass(50);
      signals += java.util.Collections.frequency(phone.messages(), "{\"event\":{\"type\":\"appUpdate\"}}");
      // Settles once at least two appUpdate signals arrived and the state left checking and
      // downloading, or after 5 s of app time.
      if (signals >= 2 && !status(phone).getString("state").matches("checking|downloading")) break;
    }
    return status(phone);
  }

  @Test public void newerSignedPackageIsOfferedAndInstalled() throws Exception {
    Phone phone = new Phone("ada").open();
    JSONObject ready = check(phone);
    assertEquals("ready", ready.get("state"));
    assertEquals("1.0.26", ready.get("version"));
    assertEquals(DIGEST, ready.get("sha256"));
    assertEquals(true, phone.call(2, "installUpdate", "{\"sha256\":\"" + DIGEST + "\"}").get("value"));
    phone.pass(100);
    // The installer intent is read first; the next started activity is the unknown-apps settings
    // screen.
    Intent installer = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(phone.activity).getNextStartedActivity().getAction());
    assertEquals("content://hk.brinotix.app.updates/" + DIGEST + ".apk", installer.getDataString());
    // The content URI is handed over with read permission only.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try (InputStream in = phone.activity.getContentResolver().openInputStream(installer.getData())) {
      // The provider's bytes hash to the same digest, so the offered file is the served package
      // itself.
      assertEquals(DIGEST, HexFormat.of().formatHex(sha256(in.readAllBytes())));
    }
  }

  @Test public void packagesFailingVerificationAreNeverOffered() throws Exception {
    Phone stranger = new Phone("ada");
    ((ShadowSigningInfo) Shadow.extract(shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("hk.brinotix.app").signingInfo)).setSignatures(new Signature[] { new Signature("00") });
    assertEquals("unavailable", check(stranger.open()).get("state"));
    Phone phone = new Phone("ada").open();
    // Each fault changes one manifest field away from the served package; the field name labels
    // the failing assertion.
    Object[][] faults = { { "sha256", "0".repeat(64) }, { "size", PACKAGE.length + 1 }, { "versionCode", 27 },
        { "packageName", "com.example.other" }, { "downloadUrl", "https://127.0.0.1:18443/cantonese/x.apk" } };
    for (Object[] fault : faults) {
      phone.site.release.clear();
      phone.site.release.put((String) fault[0], fault[1]);
      assertEquals(fault[0].toString(), "unavailable", check(phone).get("state"));
    }
    phone.site.release.clear();
    assertEquals("ready", check(phone).get("state"));
    // A manifest past 4096 bytes is refused, and the stored release is offered instead.
    phone.site.release.put("versionCode", 25);
    phone.site.release.put("notes", "x".repeat(4096));
    assertEquals("ready", check(phone).get("state"));
    phone.site.release.clear();
    // With the manifest reset the package is already stored, so the next check doesn't download it
    // again.
    long fetched = asked(phone.site, "downloads/gsj-android.apk");
    assertEquals("ready", check(phone).get("state"));
    assertEquals(fetched, asked(phone.site, "downloads/gsj-android.apk"));
  }

  @Test public void checksThrottleFallBackOfflineAndDropCurrentReleases() throws Exception {
    Phone phone = new Phone("ada").open();
    phone.pass(500);
    long checks = asked(phone.site, "api/android-version");
    // A restart within 500 ms of launch starts no new check.
    phone.launch.pause().stop().start().resume();
    phone.pass(500);
    assertEquals(checks, asked(phone.site, "api/android-version"));
    // At speed 50 the 15 s of app time take about 300 ms of real time, after which a restart
    // checks exactly once more.
    phone.pass(15_000, 50);
    phone.launch.pause().stop().start().resume();
    phone.pass(500);
    assertEquals(checks + 1, asked(phone.site, "api/android-version"));
    // Port 1 can't be reached, so the forced check fails and the stored release stays offered.
    Site.home = Uri.parse("https://127.0.0.1:1/cantonese/");
    AppUpdates.get(phone.activity).check(true);
    phone.pass(1000);
    Site.home = Uri.parse(BuildInfo.HOME);
    assertEquals(DIGEST, status(phone).get("sha256"));
    phone.post("{\"id\":8,\"op\":\"mic\"}");
    // While only the stored release is offered, installUpdate refuses this digest just as it
    // refuses one that was never offered.
    assertEquals("unavailable", phone.call(9, "installUpdate", "{\"sha256\":\"" + DIGEST + "\"}").get("error"));
    assertEquals("unavailable", phone.call(10, "installUpdate", "{\"sha256\":\"" + "1".repeat(64) + "\"}").get("error"));
    phone.site.release.put("versionCode", 25);
    JSONObject current = check(phone);
    assertEquals("current", current.get("state"));
    assertEquals("", current.get("sha256"));
    // Once the site's release counts as current, nothing is left in the updates folder of the
    // no-backup files.
    assertEquals(0, new java.io.File(phone.activity.getNoBackupFilesDir(), "updates").list().length);
  }

  @Test public void updateFileServesOnlyNamedPackagesReadOnly() throws Exception {
    Phone phone = new Phone("ada").open();
    check(phone);
    ContentResolver resolver = phone.activity.getContentResolver();
    Uri uri = Uri.parse("content://hk.brinotix.app.updates/" + DIGEST + ".apk");
    try (Cursor row = resolver.query(uri, null, null, null, null)) {
      row.moveToFirst();
      assertEquals("gsj-android.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(PACKAGE.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (Cursor row = resolver.query(uri, new String[] { "_data" }, null, null, null)) {
      row.moveToFirst();
      // A request for the _data column gets null, so no file path is exposed.
      assertTrue(row.isNull(0));
    }
    assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
    // The provider refuses to open the file for writing.
    try { resolver.openOutputStream(uri); fail("write"); } catch (java.io.FileNotFoundException expected) { }
    // Only a lowercase hex digest plus .apk directly under the authority is accepted; an unknown
    // name, an uppercase digest and a nested path are all refused.
    for (String name : new String[] { "x.apk", DIGEST.toUpperCase() + ".apk", "a/" + DIGEST + ".apk" }) {
      try { resolver.query(Uri.parse("content://hk.brinotix.app.updates/" + name), null, null, null, null); fail(name); }
      catch (IllegalArgumentException expected) { }
    }
  }
}
