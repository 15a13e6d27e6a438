package hk.brinotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import hk.brinotix.stubs.DeviceKeyStore;
import hk.brinotix.stubs.PackageArchiveReader;
import hk.brinotix.stubs.SiteServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * The phone's part, as the start and the tests play it: a fresh app process that launches
 * MainActivity against the site stand-in with a signed-in session, completes page loads as the
 * WebView would, posts the page's commands to the app's gsj-native-v1 port, grants what the app
 * asks, starts the services it starts and destroys them once they stop themselves.
 */
public final class Phone {
  public final SiteServer site;
  public final String account;
  public ActivityController<MainActivity> launch;
  public MainActivity activity;
  public WebView web;
  public RoboWebMessagePort page;
  public ServiceController<Recorder> recorder;
  /** Whether permission requests are granted, as the user answers them. */
  public boolean allow = true;
  private int read;
  private final List<String> backlog = new ArrayList<>();
  private int services;
  private ShadowActivity.PermissionsRequest answered;

  public Phone(String account) throws Exception {
    // A fresh app process: the app's singletons and statics start over, and the site's knobs too.
    for (String name : new String[] { "AppUpdates", "Drafts" }) {
      java.lang.reflect.Field field = Class.forName("hk.brinotix.app." + name).getDeclaredField("instance");
      field.setAccessible(true);
      if (field.get(null) instanceof Drafts) ((Drafts) field.get(null)).close();
      field.set(null, null);
    }
    Site.home = Uri.parse(BuildInfo.HOME);
    Recorder.active = null;
    Recorder.lastResult = null;
    Recorder.lastScope = "";
    site = SiteServer.start();
    site.sockets = site.polling = true;
    site.stalled = false;
    site.credit = 32000;
    site.document = null;
    site.mode = "ip";
    site.release.clear();
    // The installed app is signed with the build's key, as the served package is.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
        "hk.brinotix.app").signingInfo = PackageArchiveReader.read(System.getProperty("gsj.site.apk")).signingInfo;
    DeviceKeyStore.install();
    this.account = account;
    CookieManager.getInstance().removeAllCookies(null);
    if (account != null) CookieManager.getInstance().setCookie(BuildInfo.HOME, site.signIn(account));
  }

  /** Launches MainActivity with the intent, waits for its home page and completes that load. */
  public Phone open(Intent intent) throws Exception {
    launch = Robolectric.buildActivity(MainActivity.class, intent).setup();
    for (int i = 0; i < 200 && (activity == null || web.getUrl() == null); i++) pass(20);
    return this;
  }

  /** Follows the activity that the app now shows, completing its home page load once it starts. */
  private void follow() {
    if (launch == null) return;
    if (launch.get() != activity) {
      backlog.addAll(messages());
      activity = launch.get();
      FrameLayout frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
      web = (WebView) frame.getChildAt(0);
      page = null;
    }
    if (page == null && web.getUrl() != null && shadowOf(web).getCreatedPorts().isEmpty()) load();
  }

  public Phone open() throws Exception {
    return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Completes the load of the WebView's current URL and takes the port that the app posts to it. */
  public Phone load() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, web.getUrl(), null);
    client.onPageFinished(web, web.getUrl());
    List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
    backlog.addAll(messages());
    page = ports.isEmpty() ? null : ports.get(ports.size() - 1)[1];
    read = 0;
    return this;
  }

  /**
   * The microphone plays 16 kHz mono 16-bit PCM at real pace from the first read, then silence;
   * with null it stays silent and delivers nothing.
   */
  public static void microphone(byte[] pcm) {
    long[] clock = new long[2];
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        if (pcm == null) return 0;
        if (clock[0] == 0) clock[0] = System.nanoTime();
        long due = (System.nanoTime() - clock[0]) / 1_000_000 * 32;
        if (blocking && due - clock[1] < size) {
          try { Thread.sleep((clock[1] + size - due) / 32 + 1); } catch (InterruptedException e) { return 0; }
          due = clock[1] + size;
        }
        int count = (int) Math.min(size, due - clock[1]) & ~1;
        for (int i = 0; i < count; i++) {
          long at = clock[1] + i;
          data[offset + i] = at < pcm.length ? pcm[(int) at] : 0;
        }
        clock[1] += count;
        return count;
      }
    });
  }

  /** Posts one command from the page. */
  public void post(String message) { page.postMessage(new WebMessage(message)); }

  /** Posts a command and waits up to ms of app time for the reply with its id. */
  public JSONObject call(int id, String op, String data, long ms) throws Exception {
    int from = page.getReceivedMessages().size();
    post("{\"id\":" + id + ",\"op\":\"" + op + "\",\"data\":" + data + "}");
    return reply(id, ms, from);
  }

  /** Waits up to ms of app time for the reply with this id among the messages from the index on. */
  public JSONObject reply(int id, long ms, int from) throws Exception {
    for (long waited = 0; waited <= ms; waited += 20) {
      List<String> all = page.getReceivedMessages();
      for (String each : all.subList(from, all.size())) {
        JSONObject message = new JSONObject(each);
        if (message.optInt("id", -1) == id) return message;
      }
      pass(20);
    }
    return null;
  }

  public JSONObject call(int id, String op, String data) throws Exception { return call(id, op, data, 5_000); }

  /** What the app posted to the page since the last call. */
  public List<String> messages() {
    List<String> all = page == null ? List.of() : page.getReceivedMessages();
    List<String> fresh = new ArrayList<>(backlog);
    backlog.clear();
    fresh.addAll(all.subList(Math.min(read, all.size()), all.size()));
    read = all.size();
    return fresh;
  }

  /** Lets ms of app time pass in small steps, in about as much real time, doing the phone's part. */
  public void pass(long ms) throws Exception { pass(ms, 1); }

  /** Lets ms of app time pass, speed times as fast as real time. */
  public void pass(long ms, int speed) throws Exception {
    for (long passed = 0; passed < ms; passed += 10L * speed) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper(10L * speed, TimeUnit.MILLISECONDS);
      follow();
      answerPermissions();
      answerSettings();
      runServices();
    }
  }

  private void answerPermissions() {
    if (activity == null) return;
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == answered) return;
    answered = request;
    int[] results = new int[request.requestedPermissions.length];
    if (allow) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(
        request.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED ? 0 : -1;
    // Answered as the system answers, through the activity's permission result.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
        Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
            request.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** The unknown-apps setting: the user allows installs, or not, and comes back to the app. */
  private void answerSettings() {
    if (activity == null) return;
    ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
    if (asked != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(asked.intent.getAction())) {
      shadowOf(activity).getNextStartedActivityForResult();
      shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allow);
      launch.pause();
      shadowOf(activity).receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      launch.resume();
    }
  }

  private void runServices() {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (recorder == null) recorder = Robolectric.buildService(Recorder.class, intent).create();
      recorder.withIntent(intent).startCommand(0, ++services);
    }
    if (recorder != null && shadowOf(recorder.get()).isStoppedBySelf()) {
      recorder.destroy();
      recorder = null;
    }
  }
}
