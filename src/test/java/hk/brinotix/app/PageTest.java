/*
 * Tests the bridge ops that the bound home page calls, together with the WebView client callbacks.
 * They cover permissions, saving files to Download/GSJ, recording downloads, share and checkout
 * links, switching the connection mode, locale, page dialogs, the offline view, link handling,
 * back navigation and the file chooser. Helpers build fake WebView requests and errors, bind a
 * Phone to an account, read the offline view and list what MediaStore holds. Most tests then call
 * ops by id and assert the value or error, or the intents, toasts and dialogs that follow.
 */
package hk.brinotix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.database.Cursor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import hk.brinotix.stubs.SiteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
  static final String HOME = BuildInfo.HOME;

  /**
   * Builds a GET request with no headers that is not a redirect; mainFrame and gesture decide
   * which branch of the link checks applies.
   */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static WebResourceError error(int code) {
    return new WebResourceError() {
      public int getErrorCode() { return code; }
      public CharSequence getDescription() { return ""; }
    };
  }

  /**
   * Opens the home page and binds it to the account's scope, failing the test if the bind is
   * refused; most tests start here.
   */
  static Phone bound(String account) throws Exception {
    Phone phone = new Phone(account).open();
    assertEquals(true, phone.call(1, "bind", "{\"scope\":\"" + SiteServer.scope(account) + "\"}").get("value"));
    return phone;
  }

  /**
   * Quotes text as a JSON string so a URL can be placed inside a request body.
   */
  static String q(String text) { return JSONObject.quote(text); }

  /**
   * Takes the next started intent off the queue, so each call sees a newer one, and null means
   * nothing was opened since.
   */
  static Intent opened(Phone phone) { return shadowOf(phone.activity).getNextStartedActivity(); }

  /** The offline view's message, or null while it is not shown. */
  static String offline(Phone phone) {
    FrameLayout frame = (FrameLayout) phone.web.getParent();
    // The offline view is a LinearLayout added last to the WebView's parent, and its first child
    // holds the message.
    if (!(frame.getChildAt(frame.getChildCount() - 1) instanceof LinearLayout)) return null;
    return ((TextView) ((LinearLayout) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(0)).getText().toString();
  }

  @Test public void permissionsAnswerThePage() throws Exception {
    Phone phone = bound("ada");
    assertEquals("prompt", phone.call(2, "permission", "{}").get("value"));
    // From here the fake permission request is refused.
    phone.allow = false;
    // Posted without waiting, so the next mic call arrives while this one is still pending.
    phone.post("{\"id\":3,\"op\":\"mic\"}");
    // Only one mic request may be open at a time, so the second one gets busy.
    assertEquals("busy", phone.call(4, "mic", "{}").get("error"));
    assertEquals("denied", phone.reply(3, 2000, 0).get("value"));
    assertEquals("denied", phone.call(5, "permission", "{}").get("value"));
    // After a denial, mic no longer asks; it answers settings and opens the app's details screen.
    assertEquals("settings", phone.call(6, "mic", "{}").get("value"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened(phone).getAction());
    assertEquals(true, phone.call(7, "settings", "{}").get("value"));
    assertEquals("package:hk.brinotix.app", opened(phone).getDataString());
    assertEquals("prompt", phone.call(8, "placePermission", "{}").get("value"));
    phone.allow = true;
    boolean[] place = new boolean[2];
    WebChromeClient chrome = shadowOf(phone.web).getWebChromeClient();
    // The foreign origin must be refused and the site's own origin allowed; each flag records one
    // of the outcomes.
    chrome.onGeolocationPermissionsShowPrompt("https://evil.example", (origin, allow, retain) -> place[0] = !allow);
    chrome.onGeolocationPermissionsShowPrompt(Site.origin().toString(), (origin, allow, retain) -> place[1] = allow);
    phone.pass(100);
    assertTrue(place[0] && place[1]);
    // Granting location pushes a change event to the page.
    assertTrue(phone.messages().contains("{\"event\":{\"type\":\"placePermissionChanged\",\"state\":\"granted\"}}"));
    assertEquals("granted", phone.call(9, "placePermission", "{}").get("value"));
  }

  /** What Download/GSJ holds: "path/name pending content" a file. */
  static List<String> downloads(Context app) throws Exception {
    List<String> rows = new ArrayList<>();
    // Reads each row together with its file content. ISO-8859-1 maps each byte to one char, so raw
    // audio can be compared as a string.
    try (Cursor row = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      while (row.moveToNext()) try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(
          MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(row.getColumnIndex("_id"))))) {
        rows.add(row.getString(row.getColumnIndex("relative_path")) + "/" + row.getString(row.getColumnIndex("_display_name"))
            + " " + row.getInt(row.getColumnIndex("is_pending")) + " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
      }
    }
    return rows;
  }

  @Test public void savedFileLandsInDownloadGsj() throws Exception {
    Phone phone = bound("ada");
    // Slashes and colons in the name become underscores, and the two parts must add up to the
    // announced size of 5.
    assertEquals(true, phone.call(2, "fileStart", "{\"name\":\"a/b:c.wav\",\"size\":5}").get("value"));
    assertEquals(true, phone.call(3, "filePart", "{\"bytes\":\"aGVs\"}").get("value"));
    assertEquals(true, phone.call(4, "filePart", "{\"bytes\":\"bG8=\"}").get("value"));
    assertEquals(true, phone.call(5, "fileEnd", "{}").get("value"));
    // is_pending 0 shows that the file was published and not left half-written.
    assertEquals(List.of("Download/GSJ/a_b_c.wav 0 hello"), downloads(phone.activity));
  }

  @Test public void wrongSizesTypesAndNamesLeaveNothingPending() throws Exception {
    Phone phone = bound("ada");
    // Each row holds an op, its data and the expected error, where null means success; the steps
    // run in order and share one upload state. The rejected starts include an .exe type, a name of
    // 181 letters plus .txt, and a size of (80L << 20) + 1 = 83,886,081 bytes, one past 80 MiB.
    String[][] steps = {
        { "fileStart", "{\"name\":\"run.exe\",\"size\":1}", "failed" },
        { "fileStart", "{\"name\":\"" + "n".repeat(181) + ".txt\",\"size\":1}", "failed" },
        { "fileStart", "{\"name\":\"big.pdf\",\"size\":" + ((80L << 20) + 1) + "}", "failed" },
        { "fileStart", "{\"name\":\"one.pdf\",\"size\":2}", null },
        { "fileStart", "{\"name\":\"two.pdf\",\"size\":2}", "failed" },
        { "fileStart", "{\"name\":\"three.png\",\"size\":2}", null },
        { "filePart", "{\"bytes\":\"AAAA\"}", "failed" },
        { "fileStart", "{\"name\":\"four.docx\",\"size\":2}", null },
        { "filePart", "{\"bytes\":\"AA==\"}", null },
        { "fileEnd", "{}", "failed" },
        { "filePart", "{\"bytes\":\"AA==\"}", "failed" },
        { "fileStart", "{\"name\":\"five.mp3\",\"size\":1}", null },
        { "fileCancel", "{}", null } };
    // Ids start at 11 and rise, so each reply is matched to its own step.
    int id = 10;
    for (String[] step : steps) assertEquals(step[0] + step[1], step[2], phone.call(++id, step[0], step[1]).optString("error", null));
    // None of the steps may leave a file behind, whether pending or published.
    assertEquals(List.of(), downloads(phone.activity));
  }

  @Test public void downloadSavesRecordingAndRefusesOtherAddresses() throws Exception {
    byte[] pcm = RecorderTest.tone(1);
    Phone.microphone(pcm);
    Phone phone = bound("ada");
    phone.call(2, "mic", "{}");
    phone.call(3, "start", "{\"model\":\"standard\",\"target\":\"yue\"}");
    phone.pass(1800);
    phone.call(4, "stop", "{}");
    phone.pass(1000);
    // The result of stop names the recording, which is used to build the site's download address.
    String recording = Recorder.lastResult.getString("recording");
    String url = HOME + "api/recordings/" + recording + "/download";
    // A download in the middle of a chunked save leaves both files whole.
    assertEquals(true, phone.call(7, "fileStart", "{\"name\":\"note.txt\",\"size\":2}").get("value"));
    // Started while note.txt is still open from fileStart, so the two saves overlap.
    assertEquals(true, phone.call(5, "download", "{\"url\":" + q(url) + ",\"name\":\"talk.mp3\"}").get("value"));
    phone.pass(1000);
    // The toast shows where the download was saved.
    assertEquals("Download/GSJ/talk.mp3", ShadowToast.getTextOfLatestToast());
    assertEquals(true, phone.call(8, "filePart", "{\"bytes\":\"aGk=\"}").get("value"));
    assertEquals(true, phone.call(9, "fileEnd", "{}").get("value"));
    List<String> saved = downloads(phone.activity);
    assertEquals("Download/GSJ/note.txt 0 hi", saved.get(0));
    // The download is saved as a RIFF container that holds the recorded samples unchanged.
    assertTrue(saved.get(1).startsWith("Download/GSJ/talk.mp3 0 RIFF"));
    assertTrue(saved.get(1).contains(new String(pcm, StandardCharsets.ISO_8859_1)));
    // A download started by the WebView itself carries no name, so it is saved as GSJ- plus the
    // recording id with an mp3 extension.
    shadowOf(phone.web).getDownloadListener().onDownloadStart(url, "", "", "audio/wav", 0);
    phone.pass(1000);
    assertEquals("Download/GSJ/GSJ-" + recording + ".mp3", ShadowToast.getTextOfLatestToast());
    // A receipt and a different recordings path do not match the recording download address, so
    // each ends in the failure toast.
    for (String other : new String[] { HOME + "api/shop/bills/b1/receipt.pdf", HOME + "api/recordings/x/other" }) {
      ShadowToast.reset();
      phone.call(6, "download", "{\"url\":" + q(other) + ",\"name\":\"r.pdf\"}");
      phone.pass(1000);
      assertEquals(other, "Save failed", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test public void shareOpensSheetOrWeChatForAllowedLinks() throws Exception {
    Phone phone = bound("ada");
    // A ref link on the home address with a 16-letter code.
    String link = HOME + "?ref=abcdefghijklmnop";
    assertEquals(true, phone.call(2, "share", "{\"url\":" + q(link) + "}").get("value"));
    Intent sheet = opened(phone);
    assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
    assertEquals(link, ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    String token = "a".repeat(88);
    // A share address with an 88-character token on the primary host is also accepted.
    assertEquals(true, phone.call(3, "share", "{\"url\":\"https://primary.example/cantonese/s/" + token + "\"}").get("value"));
    // Each bad link breaks one rule: a short ref, an extra parameter, a fragment, user info in the
    // address, a foreign host or a different path.
    for (String bad : new String[] { HOME + "?ref=short", link + "&x=1", HOME + "s/" + token + "#x",
        "https://u@127.0.0.1:18443/cantonese/s/" + token, "https://evil.example/cantonese/s/" + token,
        HOME + "other?ref=abcdefghijklmnop" })
      assertEquals(bad, "share", phone.call(4, "share", "{\"url\":" + q(bad) + "}").get("error"));
    // wechatAvailable stays false until the package manager resolves a text send intent for that
    // package.
    assertEquals(false, phone.call(5, "wechatAvailable", "{}").get("value"));
    ResolveInfo wechat = new ResolveInfo();
    wechat.activityInfo = new ActivityInfo();
    wechat.activityInfo.packageName = "com.tencent.mm";
    wechat.activityInfo.name = "com.tencent.mm.Share";
    shadowOf(phone.activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.tencent.mm"), wechat);
    assertEquals(true, phone.call(6, "wechatAvailable", "{}").get("value"));
    // Drains the earlier chooser intent, so the next opened intent is the one from wechatShare.
    opened(phone);
    assertEquals(true, phone.call(7, "wechatShare", "{\"url\":" + q(link) + "}").get("value"));
    assertEquals("com.tencent.mm", opened(phone).getPackage());
  }

  @Test public void checkoutOpensOnlyStripeAndPayhipOutside() throws Exception {
    Phone phone = bound("ada");
    // Both accepted checkout URLs are opened outside the app exactly as given.
    for (String good : new String[] { "https://checkout.stripe.com/c/pay/cs_test_abc123",
        "https://payhip.com/buy?link=x1&metadata%5Bgsj_ref%5D=r1" }) {
      assertEquals(true, phone.call(2, "checkout", "{\"url\":" + q(good) + "}").get("value"));
      assertEquals(good, opened(phone).getDataString());
    }
    // Refused: plain http, a shorter session id, a missing metadata parameter, an extra path
    // segment and a foreign host.
    for (String bad : new String[] { "http://checkout.stripe.com/c/pay/cs_test_abc123",
        "https://checkout.stripe.com/c/pay/cs_test_abc", "https://payhip.com/buy?link=x1",
        "https://payhip.com/buy/x?link=x1&metadata%5Bgsj_ref%5D=r1", "https://evil.example/c/pay/cs_test_abc123" })
      assertEquals(bad, "checkout", phone.call(3, "checkout", "{\"url\":" + q(bad) + "}").get("error"));
    // None of the refused URLs started anything.
    assertNull(opened(phone));
  }

  @Test public void entryStoresChoiceAndRestartsOnNewAddress() throws Exception {
    Phone phone = bound("ada");
    // An unknown mode and the mode already in use both return false.
    assertEquals(false, phone.call(2, "entry", "{\"mode\":\"bogus\"}").get("value"));
    assertEquals(false, phone.call(3, "entry", "{\"mode\":\"ip\"}").get("value"));
    // A live recorder blocks switching.
    Recorder.active = new Recorder();
    assertEquals(false, phone.call(4, "entry", "{\"mode\":\"domain_com\"}").get("value"));
    Recorder.active = null;
    // A pending draft also blocks switching, but the chosen mode is still saved as the choice.
    Drafts.get(phone.activity).create("s", "r", 1, "k");
    Drafts.get(phone.activity).append("s", "r", 0, new byte[2]);
    assertEquals(false, phone.call(5, "entry", "{\"mode\":\"domain_com\"}").get("value"));
    assertEquals("domain_com", phone.activity.getSharedPreferences("public-access", Context.MODE_PRIVATE)
        .getString("choice", ""));
    // With the draft gone and the site reporting domain mode, the switch goes through and restarts
    // the activity on the new address.
    Drafts.get(phone.activity).forget("s", "r");
    MainActivity before = phone.activity;
    phone.site.mode = "domain";
    assertEquals(true, phone.call(6, "entry", "{\"mode\":\"domain\"}").get("value"));
    phone.pass(2000);
    assertNotSame(before, phone.activity);
    assertEquals("https://primary.example/cantonese/", phone.web.getUrl());
  }

  @Test public void localeTagIsMappedAndStored() throws Exception {
    Phone phone = bound("ada");
    // Each row holds the tag sent, the locale stored and the label of the alert's OK button; an
    // unknown tag stores an empty locale and the label stays OK.
    String[][] tags = { { "en-US", "en", "OK" }, { "zh-HK", "zh-HK", "確定" }, { "zh-Hant", "zh-HK", "確定" },
        { "zh-TW", "zh-CN", "确定" }, { "fr", "", "OK" } };
    for (String[] tag : tags) {
      assertEquals(true, phone.call(2, "locale", "{\"tag\":\"" + tag[0] + "\"}").get("value"));
      assertEquals(tag[1], phone.activity.getSharedPreferences("gsj-app", Context.MODE_PRIVATE).getString("locale", "?"));
      // Opens an alert only to read its button label in the current locale.
      assertTrue(shadowOf(phone.web).getWebChromeClient().onJsAlert(phone.web, HOME, "Saved", new JsResult(r -> { })));
      Button ack = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
      assertEquals(tag[2], ack.getText().toString());
      // Each dialog is closed before the next tag, because only one page dialog may be open.
      ack.performClick();
      phone.pass(20);
    }
  }

  static boolean cancelled(JsResult result) { return ((ShadowJsResult) Shadow.extract(result)).wasCancelled(); }

  @Test public void pageDialogsShowOneAtATimeForSitePages() throws Exception {
    Phone phone = bound("ada");
    WebChromeClient chrome = shadowOf(phone.web).getWebChromeClient();
    List<JsResult> confirmed = new ArrayList<>();
    JsResult alert = new JsResult(confirmed::add), second = new JsResult(confirmed::add);
    // An alert from a foreign URL is not handled, and returning false leaves it to the WebView.
    assertFalse(chrome.onJsAlert(phone.web, "https://evil.example/", "x", new JsResult(confirmed::add)));
    assertTrue(chrome.onJsAlert(phone.web, HOME, "Saved", alert));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Saved", shadowOf(dialog).getMessage().toString());
    assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // A confirm that arrives while the alert is open is cancelled at once, not queued.
    assertTrue(chrome.onJsConfirm(phone.web, HOME, "Again?", second));
    assertTrue(cancelled(second));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    phone.pass(20);
    // Only the first alert was confirmed.
    assertEquals(List.of(alert), confirmed);
    JsResult confirm = new JsResult(confirmed::add);
    assertTrue(chrome.onJsConfirm(phone.web, HOME, "Delete?", confirm));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    phone.pass(20);
    assertTrue(cancelled(confirm));
    JsPromptResult prompt = new JsPromptResult(confirmed::add);
    // Confirming a prompt without editing returns its default text.
    assertTrue(chrome.onJsPrompt(phone.web, HOME, "Name?", "Ada", prompt));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    phone.pass(20);
    assertEquals("Ada", prompt.getStringResult());
  }

  @Test public void offlineViewRetriesAndHides() throws Exception {
    Phone phone = bound("ada");
    WebViewClient client = shadowOf(phone.web).getWebViewClient();
    // A main-frame connection error shows the offline view.
    client.onReceivedError(phone.web, request(HOME, true, false), error(WebViewClient.ERROR_CONNECT));
    assertEquals("You are offline.", offline(phone));
    // A retry starts within about a second and shows Connecting….
    phone.pass(1100);
    assertEquals("Connecting…", offline(phone));
    client.onReceivedError(phone.web, request(HOME, true, false), error(WebViewClient.ERROR_TIMEOUT));
    // After the second failure the wait is longer: at 1100 ms the view still shows the offline
    // message, and the retry only comes after another second.
    phone.pass(1100);
    assertEquals("You are offline.", offline(phone));
    phone.pass(1000);
    assertEquals("Connecting…", offline(phone));
    // Each of the next four host lookup failures retries within the 8.1 s that pass, until the
    // fifth attempt stays offline.
    for (int attempt = 2; attempt <= 5; attempt++) {
      client.onReceivedError(phone.web, request(HOME, true, false), error(WebViewClient.ERROR_HOST_LOOKUP));
      phone.pass(8_100, 10);
      assertEquals(attempt < 5 ? "Connecting…" : "You are offline.", offline(phone));
    }
    // An SSL handshake failure shows its own message and does not retry on its own.
    client.onReceivedError(phone.web, request(HOME, true, false), error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
    phone.pass(5000, 5);
    assertEquals("A secure connection could not be made.", offline(phone));
    // Even a network coming back does not retry after an SSL failure.
    for (ConnectivityManager.NetworkCallback network : shadowOf(phone.activity.getSystemService(
        ConnectivityManager.class)).getNetworkCallbacks()) network.onAvailable(null);
    phone.pass(500);
    assertEquals("A secure connection could not be made.", offline(phone));
    FrameLayout frame = (FrameLayout) phone.web.getParent();
    ((Button) ((LinearLayout) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(1)).performClick();
    // The retry button retries at once.
    assertEquals("Connecting…", offline(phone));
    client.onReceivedHttpError(phone.web, request(HOME, true, false),
        new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of(), null));
    assertEquals("The service is unavailable.", offline(phone));
    // After the 503, a network coming back does retry.
    for (ConnectivityManager.NetworkCallback network : shadowOf(phone.activity.getSystemService(
        ConnectivityManager.class)).getNetworkCallbacks()) network.onAvailable(null);
    phone.pass(500);
    assertEquals("Connecting…", offline(phone));
    // A finished page load hides the view.
    client.onPageFinished(phone.web, HOME);
    assertNull(offline(phone));
  }

  @Test public void linksStayOrOpenOutsideAndBackFollowsThePage() throws Exception {
    Phone phone = bound("ada");
    WebViewClient client = shadowOf(phone.web).getWebViewClient();
    // Same-site main-frame loads stay in the WebView.
    assertFalse(client.shouldOverrideUrlLoading(phone.web, request(HOME + "account", true, false)));
    // A foreign subframe load is left to the WebView.
    assertFalse(client.shouldOverrideUrlLoading(phone.web, request("https://evil.example/", false, true)));
    // A foreign main-frame load without a user gesture is blocked, and nothing is opened.
    assertTrue(client.shouldOverrideUrlLoading(phone.web, request("https://example.org/a", true, false)));
    assertNull(opened(phone));
    // With a gesture, https and mailto links open outside the app.
    for (String out : new String[] { "https://example.org/a", "mailto:help@example.org" }) {
      assertTrue(client.shouldOverrideUrlLoading(phone.web, request(out, true, true)));
      assertEquals(out, opened(phone).getDataString());
    }
    // intent links and plain http are blocked, even with a gesture.
    assertTrue(client.shouldOverrideUrlLoading(phone.web, request("intent://x#Intent;end", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(phone.web, request("http://example.org/", true, true)));
    assertNull(opened(phone));
    // recordingShade is accepted only while a recorder is active.
    Recorder.active = new Recorder();
    assertEquals(true, phone.call(2, "recordingShade", "{\"enabled\":true}").get("value"));
    Recorder.active = null;
    // With the shade on, back tells the page to leave the shade and runs no script.
    phone.activity.onBackPressed();
    phone.pass(20);
    assertTrue(phone.messages().contains("{\"event\":{\"type\":\"exitRecordingShade\"}}"));
    assertNull(shadowOf(phone.web).getLastEvaluatedJavascript());
    // Without the shade, back asks the page's gsjAppBack, and an answer of true means the page
    // handled it.
    phone.activity.onBackPressed();
    assertTrue(shadowOf(phone.web).getLastEvaluatedJavascript().contains("gsjAppBack"));
    shadowOf(phone.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(phone.activity).isTaskMovedToBack());
    phone.activity.onBackPressed();
    // A null answer moves the task to the background.
    shadowOf(phone.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(shadowOf(phone.activity).isTaskMovedToBack());
    // On another site page, back returns to the account view on the home address.
    phone.web.loadUrl(HOME + "help");
    phone.activity.onBackPressed();
    assertEquals(HOME + "#account", phone.web.getUrl());
    MainActivity before = phone.activity;
    // A crashed renderer is handled by restarting the activity on the home page.
    assertTrue(client.onRenderProcessGone(phone.web, new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    }));
    phone.pass(1500);
    assertNotSame(before, phone.activity);
    assertEquals(HOME, phone.web.getUrl());
  }

  @Test public void fileChooserOpensPickerAndHandsBackItsResult() throws Exception {
    Phone phone = bound("ada");
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] { "audio/*" }; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"); }
    };
    List<Uri[]> picked = new ArrayList<>();
    assertTrue(shadowOf(phone.web).getWebChromeClient().onShowFileChooser(phone.web, picked::add, params));
    // A second chooser request while the first is still open answers the first callback with null.
    assertTrue(shadowOf(phone.web).getWebChromeClient().onShowFileChooser(phone.web, picked::add, params));
    assertEquals(1, picked.size());
    assertNull(picked.get(0));
    // The picker is started for a result, and its chosen URI goes to the second callback.
    Intent asked = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
    shadowOf(phone.activity).receiveResult(asked, android.app.Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://media/audio/5")));
    assertArrayEquals(new Uri[] { Uri.parse("content://media/audio/5") }, picked.get(1));
  }
}
