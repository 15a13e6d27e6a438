/*
 * Hosts a WebView locked to one site and bridges its trusted home page to native features through
 * a message channel that is created after each trusted main-page load finishes. Messages from the
 * page are parsed as JSON commands and dispatched by command, and replies go back through result
 * as id/value/error objects. The generation and identity counters drop replies that belong to an
 * earlier page or an earlier account binding. Permission prompts, the file picker and the
 * unknown-sources settings screen each keep a pending callback or digest, which the matching
 * request code completes. Load failures show a native overlay that retries with growing delays.
 */
package hk.brinotix.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

// Hosts the GSJ web app and exposes an allow-listed set of native commands
// to its trusted top-level document.
public final class MainActivity extends Activity {
  /**
   * One colour is shared by the frame, the system bars, the splash and the offline overlay, so the
   * screen shows no seam before the page paints.
   */
  private static final int PAGE_COLOR = 0xFFF6F7F2;
  private FrameLayout frame;
  private WebView web;
  /**
   * Native end of the page channel. It is null whenever no trusted page is attached, and send
   * drops every message while it is null.
   */
  private WebMessagePort port;
  /**
   * Page epoch: detach increments it when a page starts, fails, crashes or the activity is
   * destroyed. Port callbacks and queued replies capture it and are dropped once it changes. It is
   * volatile because io-thread tasks read it.
   */
  private volatile int generation;
  /**
   * Account-binding epoch, incremented by detach, bind and unbind. Async command work captures it
   * and answers "account" if it has moved, so a reply never applies to a newer binding.
   */
  private volatile int identity;
  /**
   * Scope of the bound account, with empty meaning unbound. Every command past the bind/unbind
   * section fails with "account" while it is empty.
   */
  private String scope = "";
  /**
   * Last recording id seen in a "ready" event or a snapshot. The "stop" command uses it as the
   * default recording.
   */
  private String observedRecording = "";
  /**
   * SHA-256 digest of the update waiting on the unknown-sources settings screen. It survives
   * recreation through the saved instance state.
   */
  private String installAfterSettings;
  private boolean resumeInstall;
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private Downloads files;
  private PageDialogs pageDialogs;
  /**
   * Pending permission replies and file-picker callback; a non-null value means that request is
   * still open. These fields also count as busy in updateStatus and block installAllowed.
   */
  private Consumer<String> micReply;
  private Runnable afterNotify;
  private ValueCallback<Uri[]> picker;
  private ConnectivityManager networks;
  private AppUpdates updates;
  private boolean visible;
  private boolean backPending;
  private GeolocationPermissions.Callback geoReply;
  private String geoOrigin;
  private String retryUrl;
  private LinearLayout offline;
  private TextView offlineMessage;
  private MobileHome localHome;
  private boolean homeStarted;
  /**
   * Number of automatic reload attempts since the last success or manual retry. schedulePageRetry
   * stops queueing at five.
   */
  private int pageAttempts;
  /**
   * Set by a main-frame error so that onPageFinished for the error page leaves the offline overlay
   * in place.
   */
  private boolean pageFailed;
  private boolean automaticPageRetry;
  private boolean recordingShade;
  private int regularUiFlags;
  private int regularBarsBehavior;
  private final Handler pageHandler = new Handler(Looper.getMainLooper());
  /**
   * A single runnable instance, so removeCallbacks can always cancel the queued retry.
   */
  private final Runnable pageRetry = this::retryPage;
  /**
   * Runs on a system thread, so the work is moved to the UI thread. When a new default network
   * appears while a retryable failure is on screen, the attempt count is reset and a reload is
   * queued after 300 ms.
   */
  private final ConnectivityManager.NetworkCallback networkChanges =
      new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
          runOnUiThread(() -> {
            if (!visible || offline == null || !automaticPageRetry) return;
            pageAttempts = 0;
            schedulePageRetry(300);
          });
        }
      };
  private final AppUpdates.Listener updateListener = () ->
      send(Site.obj("event", Site.obj("type", "appUpdate")));
  /**
   * Recorder events arrive from another thread. They are forwarded only while visible and only
   * when the bound scope equals the recording's scope; "ready" events also record the recording id
   * for a later stop.
   */
  private final Recorder.Listener listener = (recordingScope, event) -> runOnUiThread(() -> {
    if (!visible || scope.isEmpty() || !scope.equals(recordingScope)) return;
    if ("ready".equals(event.optString("type"))) {
      observedRecording = event.optString("recording", "");
    }
    send(Site.obj("event", event));
  });

  /**
   * Handles invite and payment-return links that arrive while the activity is already running.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    acceptInvite(intent);
    // The page is switched to the bills view only when no recording is running and the current
    // page is trusted.
    if (paymentReturn(intent) && Recorder.active == null && trusted()) {
      web.evaluateJavascript("location.hash='bills'", null);
    }
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The invite ticket is saved to preferences here; send is a no-op because no port exists yet,
    // so the page reads the ticket later through installInvite.
    acceptInvite(getIntent());
    Site.restore(this);
    files = new Downloads(this);
    pageDialogs = new PageDialogs(this);
    // On API 33 and newer the back gesture is routed into the same onBackPressed logic.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
    updates = AppUpdates.get(this);
    updates.listener = updateListener;
    if (saved != null) installAfterSettings = saved.getString("installAfterSettings");
    frame = new FrameLayout(this);
    frame.setBackgroundColor(PAGE_COLOR);
    web = new WebView(this);
    frame.addView(web);
    setContentView(frame);
    getWindow().setStatusBarColor(PAGE_COLOR);
    getWindow().setNavigationBarColor(PAGE_COLOR);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // On API 30 and newer the window draws edge to edge. The listener pads the frame by the bars,
    // the IME and the cutout so the page is not covered. While the recording shade is on, the
    // padding is zero so black fills the whole screen. Returning CONSUMED stops the children from
    // applying the insets again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      frame.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
            WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
        if (recordingShade) view.setPadding(0, 0, 0, 0);
        else view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
      });
    }

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setGeolocationEnabled(true);
    // The page gets JavaScript and DOM storage, while file and content URLs and mixed content stay
    // blocked.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The version suffix lets the server recognise app requests.
    settings.setUserAgentString(settings.getUserAgentString() +
        " GSJAndroid/" + BuildInfo.VERSION);
    WebView.setWebContentsDebuggingEnabled(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // When appDialog rejects the source, show is never called and the WebView's default
        // handling applies.
        return appDialog(view, url) && pageDialogs.show(PageDialogs.Kind.ALERT, message, null, result);
      }

      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return appDialog(view, url) && pageDialogs.show(PageDialogs.Kind.CONFIRM, message, null, result);
      }

      @Override public boolean onJsPrompt(WebView view, String url, String message,
          String value, JsPromptResult result) {
        return appDialog(view, url) && pageDialogs.show(PageDialogs.Kind.PROMPT, message, value, result);
      }

      @Override public void onGeolocationPermissionsShowPrompt(String origin,
          GeolocationPermissions.Callback callback) {
        // There are four outcomes. A foreign origin, an untrusted page or a background activity is
        // refused. A held permission is granted without retaining it. A second request while one
        // is pending is refused. Otherwise the callback is kept, the prompt is marked as asked and
        // the permission is requested with code 12.
        if (!Site.same(Uri.parse(origin)) || !trusted() || !visible) {
          callback.invoke(origin, false, false);
        } else if (granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
          callback.invoke(origin, true, false);
        } else if (geoReply != null) {
          callback.invoke(origin, false, false);
        } else {
          geoReply = callback;
          geoOrigin = origin;
          mark("place");
          requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 12);
        }
      }

      @Override public boolean onShowFileChooser(
          WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (!trusted() || !visible) return false;
        // An earlier unanswered picker is completed with null before it is replaced, so it is not
        // left waiting.
        if (picker != null) picker.onReceiveValue(null);
        picker = callback;
        try {
          // Returning true means this activity owns the callback: onActivityResult answers code
          // 21, and a launch failure answers null at once.
          startActivityForResult(params.createIntent(), 21);
        } catch (Exception e) {
          picker = null;
          callback.onReceiveValue(null);
        }
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      // Main-frame GETs for the site's main page are served from the local shell. If the shell
      // throws IOException, the request falls through to the network.
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        if (request.isForMainFrame() && "GET".equals(request.getMethod()) &&
            Site.main(request.getUrl())) {
          try { return localHome.response(); } catch (IOException ignored) {}
        }
        return super.shouldInterceptRequest(view, request);
      }

      @Override public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        // Main-frame navigations under the home path stay in the WebView and all others are
        // blocked. Only user-initiated https or mailto links are handed to another app.
        if (!request.isForMainFrame()) return false;
        Uri uri = request.getUrl();
        if (Site.same(uri) && uri.getPath() != null &&
            uri.getPath().startsWith(Site.home.getPath())) return false;
        if (request.hasGesture() && ("https".equals(uri.getScheme()) ||
            "mailto".equals(uri.getScheme()))) external(uri);
        return true;
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // The old page's dialogs, port, scope and pending replies are dropped before the new
        // document can run.
        pageDialogs.close();
        detach();
      }

      @Override public void onPageFinished(WebView view, String url) {
        if (pageFailed) return;
        hideOffline();
        CookieManager.getInstance().flush();
        // A channel is created only for a trusted main page. The port check prevents a second
        // channel for the same load.
        if (!Site.main(Uri.parse(url)) || !trusted()) return;
        if (port != null) return;
        WebMessagePort[] ports = web.createWebMessageChannel();
        port = ports[0];
        int current = generation;
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
          @Override public void onMessage(WebMessagePort source, WebMessage message) {
            // A message is ignored if it comes from a stale generation or a replaced port, if the
            // page is no longer trusted, or if it is null or over 100000 characters. Parse or
            // command exceptions are swallowed, so a malformed request gets no reply.
            if (current != generation || source != port || !trusted() ||
                message.getData() == null || message.getData().length() > 100_000) return;
            try { command(new JSONObject(message.getData()), current); }
            catch (Exception ignored) {}
          }
        });
        // ports[0] stays native and ports[1] is transferred to the page. Targeting Site.origin()
        // means the message is delivered only if the page is on that origin.
        web.postWebMessage(new WebMessage("gsj-native-v1", new WebMessagePort[] { ports[1] }),
            Site.origin());
      }

      @Override public void onReceivedError(
          WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) return;
        int code = error.getErrorCode();
        // Only network-level failures qualify for automatic retry. An SSL handshake failure shows
        // the secure-error text, and the other errors allow manual retry only.
        boolean retry = code == WebViewClient.ERROR_TIMEOUT ||
            code == WebViewClient.ERROR_HOST_LOOKUP ||
            code == WebViewClient.ERROR_CONNECT ||
            code == WebViewClient.ERROR_IO ||
            code == WebViewClient.ERROR_UNKNOWN;
        showOffline(request, code == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
            ? R.string.secure_error : R.string.offline, retry);
      }

      @Override public void onReceivedHttpError(
          WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only 5xx main-frame responses count as an outage and are retried automatically. Client
        // errors leave the page as it is.
        if (request.isForMainFrame() && response.getStatusCode() >= 500) {
          showOffline(request, R.string.server_unavailable, true);
        }
      }

      // The crashed WebView is removed and destroyed, and recreate builds a new one. Because web
      // no longer has a parent, onDestroy does not destroy it a second time.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        detach();
        frame.removeView(view);
        view.destroy();
        recreate();
        return true;
      }
    });
    web.setDownloadListener((url, agent, disposition, mime, length) -> {
      Uri uri = Uri.parse(url);
      if (!trusted() || !Site.same(uri)) return;
      String name = URLUtil.guessFileName(url, disposition, mime);
      // Example: for a path ending in /abc/download with a guessed name "download.bin", the file
      // is saved as "GSJ-abc.mp3", taking the second-to-last path segment.
      if (uri.getPath().endsWith("/download") && !name.toLowerCase(Locale.ROOT).endsWith(".mp3"))
        name = "GSJ-" + uri.getPathSegments().get(uri.getPathSegments().size() - 2) + ".mp3";
      remote(uri, name);
    });
    networks = getSystemService(ConnectivityManager.class);
    networks.registerDefaultNetworkCallback(networkChanges);
    Recorder.listener = listener;
    // Outside production, or with a recording running, home opens at once without entry discovery.
    if (!Site.production() || Recorder.active != null) openHome(null);
    else {
      // Show a brief splash while entry discovery runs off the main thread; if discovery
      // is slow, the home page opens after a fixed delay instead.
      TextView splash = new TextView(this);
      splash.setText(R.string.app_name);
      splash.setTextSize(27);
      splash.setTextColor(0xFF144C43);
      splash.setGravity(Gravity.CENTER);
      splash.setBackgroundColor(PAGE_COLOR);
      frame.addView(splash);
      Runnable revealIfSlow = () -> {
        if (!isDestroyed() && !isFinishing() && !homeStarted) {
          frame.removeView(splash);
          openHome(null);
        }
      };
      pageHandler.postDelayed(revealIfSlow, 950);
      // The 950 ms timer and the discovery result race each other. homeStarted makes whichever
      // arrives second a no-op, although discovery still passes its entry to Site.remember.
      new Thread(() -> {
        String entry = Site.discovery();
        if (entry != null) Site.remember(this, entry);
        runOnUiThread(() -> {
          if (isDestroyed() || isFinishing() || homeStarted) return;
          pageHandler.removeCallbacks(revealIfSlow);
          frame.removeView(splash);
          openHome(entry);
        });
      }, "gsj-entry").start();
    }
  }

  /**
   * Runs at most once per activity. A discovered mode is applied only when no recording is active
   * and Site.pending is false. localHome is assigned before loadUrl because the request
   * interceptor reads it.
   */
  private void openHome(String discoveredMode) {
    if (homeStarted) return;
    homeStarted = true;
    if (discoveredMode != null && Recorder.active == null && !Site.pending(this))
      Site.select(discoveredMode);
    Site.opened(this);
    retryUrl = Site.home.toString() + (paymentReturn(getIntent()) && Recorder.active == null
        ? "#bills" : "");
    localHome = new MobileHome(this);
    updates.check(false);
    web.loadUrl(retryUrl);
    // Refresh the local shell in the background.
    new Thread(localHome::refresh, "gsj-shell-update").start();
  }

  /**
   * Any queued retry is cancelled first, so at most one is pending. A new one is posted only while
   * visible, with auto-retry allowed and fewer than five attempts made.
   */
  private void schedulePageRetry(long delay) {
    pageHandler.removeCallbacks(pageRetry);
    if (visible && automaticPageRetry && pageAttempts < 5)
      pageHandler.postDelayed(pageRetry, delay);
  }

  private void retryPage() {
    pageHandler.removeCallbacks(pageRetry);
    // Does nothing unless the overlay is showing for a failed load. Clearing pageFailed lets the
    // next onPageFinished hide the overlay; a repeated error sets it again and queues a longer
    // delay.
    if (!visible || offline == null || !pageFailed || isFinishing()) return;
    pageAttempts++;
    pageFailed = false;
    offlineMessage.setText(R.string.connecting);
    web.loadUrl(retryUrl);
  }

  private void showOffline(
      WebResourceRequest request, int message, boolean automaticRetry) {
    pageFailed = true;
    detach();
    Uri target = request.getUrl();
    // The failed URL becomes the retry target only when it was a GET under the home path; any
    // other failure retries the home page and never retries automatically.
    boolean home = "GET".equals(request.getMethod()) && Site.same(target) &&
        target.getPath() != null && target.getPath().startsWith(Site.home.getPath());
    retryUrl = (home ? target : Site.home).toString();
    automaticPageRetry = automaticRetry && home;
    // The overlay is built once and reused across repeated failures. The end-recording button
    // appears only if a recording was active when it was built.
    if (offline == null) {
      offline = new LinearLayout(this);
      offline.setOrientation(LinearLayout.VERTICAL);
      offline.setGravity(Gravity.CENTER);
      offline.setBackgroundColor(PAGE_COLOR);
      offlineMessage = new TextView(this);
      offline.addView(offlineMessage);
      Button button = new Button(this);
      button.setText(R.string.retry);
      button.setOnClickListener(view -> {
        pageAttempts = 0;
        retryPage();
      });
      offline.addView(button);
      Recorder active = Recorder.active;
      if (active != null) {
        Button end = new Button(this);
        end.setText(R.string.end);
        end.setOnClickListener(view -> {
          active.stopFromNativeControl();
          end.setEnabled(false);
        });
        offline.addView(end);
      }
      frame.addView(offline);
    }
    offlineMessage.setText(message);
    // Backoff doubles up to a cap. With 0, 1, 2 and 3 or more attempts the delays are 1000, 2000,
    // 4000 and 8000 ms.
    schedulePageRetry(1_000L << Math.min(pageAttempts, 3));
  }

  private void hideOffline() {
    // On success the retry state resets, so a later failure starts again at one second.
    pageHandler.removeCallbacks(pageRetry);
    pageAttempts = 0;
    automaticPageRetry = false;
    if (offline == null) return;
    frame.removeView(offline);
    offline = null;
    offlineMessage = null;
  }

  private boolean trusted() {
    return web != null && web.getUrl() != null && Site.main(Uri.parse(web.getUrl()));
  }

  // Native dialogs are shown only for the main WebView when both the page and the
  // dialog source are on the site's origin and the page lies under the home path.
  private boolean appDialog(WebView view, String source) {
    if (view != web || source == null || view.getUrl() == null) return false;
    Uri page = Uri.parse(view.getUrl());
    return Site.same(page) && Site.same(Uri.parse(source)) && page.getEncodedPath() != null &&
        page.getEncodedPath().startsWith(Site.home.getEncodedPath());
  }

  /**
   * Android gives no "permanently denied" state. Before the first request the rationale is also
   * false, so a stored asked flag tells that case apart from a refusal.
   */
  private boolean granted(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean asked(String key) {
    return getPreferences(MODE_PRIVATE).getBoolean(key, false);
  }

  private void mark(String key) {
    getPreferences(MODE_PRIVATE).edit().putBoolean(key, true).apply();
  }

  private String micStatus() {
    if (granted(Manifest.permission.RECORD_AUDIO)) return "granted";
    // Returns "denied" only after a request was made and the system no longer offers a rationale.
    // Otherwise it returns "prompt".
    return asked("mic") && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        ? "denied" : "prompt";
  }

  private void external(Uri uri) {
    // A missing handler app is ignored.
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (ActivityNotFoundException ignored) { }
  }

  private void setRecordingShade(boolean dark) {
    // Repeated calls with the same state do nothing, so the saved bar settings are not overwritten
    // by the hidden ones.
    if (recordingShade == dark) return;
    recordingShade = dark;
    Window window = getWindow();
    View decor = window.getDecorView();
    int color = dark ? Color.BLACK : PAGE_COLOR;
    frame.setBackgroundColor(color);
    window.setStatusBarColor(color);
    window.setNavigationBarColor(color);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        // Before hiding the bars, the current behaviour is saved so it can be restored exactly.
        // While the bars are hidden a swipe shows them only briefly.
        if (dark) {
          regularBarsBehavior = controller.getSystemBarsBehavior();
          controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          controller.hide(WindowInsets.Type.systemBars());
        } else {
          controller.setSystemBarsBehavior(regularBarsBehavior);
          controller.show(WindowInsets.Type.systemBars());
        }
      }
    } else if (dark) {
      // Below API 30 the existing flags are saved before the immersive flags are added, and they
      // are restored unchanged on exit.
      regularUiFlags = decor.getSystemUiVisibility();
      decor.setSystemUiVisibility(regularUiFlags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
          View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else {
      decor.setSystemUiVisibility(regularUiFlags);
    }
    // Makes the inset listener run again, so the padding switches between zero and the bar sizes.
    frame.requestApplyInsets();
  }

  private void exitRecordingShade() {
    setRecordingShade(false);
    // Tells the page that the shade ended on the native side.
    send(Site.obj("event", Site.obj("type", "exitRecordingShade")));
  }

  private void detach() {
    setRecordingShade(false);
    // Counter bumps invalidate every pending reply and account-bound task from the current page.
    generation++;
    identity++;
    scope = "";
    observedRecording = "";
    backPending = false;
    if (port != null) {
      port.close();
      port = null;
    }
    if (files != null) {
      // The page's upload sink is cancelled on the io thread and replaced, so the next page starts
      // with a fresh one.
      io.execute(files::cancel);
      files = new Downloads(this);
    }
  }

  private void send(JSONObject message) {
    // Messages are dropped silently when no channel is attached or posting fails.
    if (port == null) return;
    try { port.postMessage(new WebMessage(message.toString())); }
    catch (RuntimeException ignored) {}
  }

  private void result(int current, int id, Object value, String error) {
    // Replies from any thread hop to the UI thread and are sent only if the page generation is
    // unchanged. Account checks are left to the callers.
    runOnUiThread(() -> {
      if (generation == current) send(Site.obj("id", id, "value", value, "error", error));
    });
  }

  private String cookies() {
    // Cookies are read on the UI thread and handed to io tasks as a string.
    String value = CookieManager.getInstance().getCookie(Site.home.toString());
    return value == null ? "" : value;
  }

  private void remote(Uri uri, String name) {
    String cookie = cookies();
    io.execute(() -> {
      try {
        // Each remote download uses its own Downloads instance rather than the page's upload sink.
        new Downloads(this).remote(uri, cookie, name);
        runOnUiThread(() -> Toast.makeText(this, "Download/GSJ/" + name,
            Toast.LENGTH_LONG).show());
      } catch (Exception e) {
        runOnUiThread(() -> Toast.makeText(this, R.string.save_failed,
            Toast.LENGTH_LONG).show());
      }
    });
  }

  /**
   * Expects an int id, a string op and an optional data object; a missing id or op throws before
   * any reply. The ops before the scope check work without a bound account, and the ones after it
   * need one.
   */
  private void command(final JSONObject request, final int current) throws Exception {
    final int id = request.getInt("id");
    final String op = request.getString("op");
    JSONObject data = request.optJSONObject("data");
    final JSONObject value = data == null ? new JSONObject() : data;
    Consumer<Object> done = result -> result(current, id, result, null);
    Consumer<String> fail = error -> result(current, id, null, error);

    if (op.equals("installInvite")) {
      done.accept(getSharedPreferences("signup-invite", MODE_PRIVATE)
          .getString("ticket", ""));
      return;
    }
    if (op.equals("requestInvitedSignup")) {
      String ticket = value.optString("ticket");
      String email = value.optString("email").trim();
      // The ticket must be exactly twenty uppercase hex characters. The email must be non-empty
      // and at most 254 characters after trimming.
      if (!ticket.matches("[A-F0-9]{20}") || email.isEmpty() || email.length() > 254) {
        fail.accept("invalid");
        return;
      }
      String cookie = cookies();
      io.execute(() -> {
        // Runs on the io thread, and the exception message is returned as the error.
        try { result(current, id, Site.requestInvitedSignup(cookie, email, ticket), null); }
        catch (Exception error) { result(current, id, null, error.getMessage()); }
      });
      return;
    }
    if (op.equals("clearInstallInvite")) {
      getSharedPreferences("signup-invite", MODE_PRIVATE).edit().remove("ticket").apply();
      done.accept(true);
      return;
    }
    if (op.equals("recordingShade")) {
      // Turning the shade on needs a visible, trusted, bound page with a recording running;
      // turning it off is always allowed.
      boolean dark = value.getBoolean("enabled");
      if (dark && (!visible || !trusted() || scope.isEmpty() || Recorder.active == null)) {
        done.accept(false);
        return;
      }
      setRecordingShade(dark);
      done.accept(true);
      return;
    }
    if (op.equals("wechatAvailable")) {
      done.accept(wechatShare().resolveActivity(getPackageManager()) != null);
      return;
    }
    if (op.equals("updateStatus")) {
      // busy is true while a recording or any permission prompt is open.
      JSONObject status = updates.status();
      status.put("busy", Recorder.active != null || micReply != null ||
          geoReply != null || afterNotify != null);
      done.accept(status);
      return;
    }
    if (op.equals("checkUpdate")) {
      updates.check(true);
      done.accept(true);
      return;
    }
    if (op.equals("installUpdate")) {
      String digest = value.optString("sha256");
      Uri uri = updates.installerUri(digest);
      // The digest selects the downloaded installer. installAllowed also refuses during recordings
      // and open prompts.
      if (!installAllowed() || uri == null) {
        fail.accept("unavailable");
        return;
      }
      try {
        // Without install permission, the digest is kept and the unknown-sources screen opens with
        // code 22; onActivityResult and onResume finish the flow. A true reply means the flow
        // started, not that the app was installed.
        if (!getPackageManager().canRequestPackageInstalls()) {
          installAfterSettings = digest;
          startActivityForResult(new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getPackageName())), 22);
        } else {
          openInstaller(uri);
        }
        done.accept(true);
      } catch (RuntimeException error) {
        installAfterSettings = null;
        fail.accept("unavailable");
      }
      return;
    }
    if (op.equals("entry")) {
      String chosen = value.optString("mode");
      if (!Site.production() || !Site.validMode(chosen)) {
        done.accept(false);
        return;
      }
      // The chosen mode is remembered even when the reply is false and no recreate happens.
      Site.remember(this, chosen);
      if (Site.mode().equals(chosen) || Recorder.active != null || Site.pending(this)) {
        done.accept(false);
        return;
      }
      done.accept(true);
      // Recreate shortly after the reply has been posted.
      pageHandler.postDelayed(this::recreate, 100);
      return;
    }
    if (op.equals("locale")) {
      String wanted = value.optString("tag", "");
      // Examples: "en-GB" maps to "en", "zh-Hant" to "zh-HK", "zh-TW" to "zh-CN", and "fr" to the
      // empty tag.
      String tag = wanted.startsWith("en") ? "en" :
          wanted.equals("zh-HK") || wanted.equals("zh-Hant") ? "zh-HK" :
          wanted.startsWith("zh") ? "zh-CN" : "";
      SharedPreferences preferences = getSharedPreferences("gsj-app", MODE_PRIVATE);
      if (!tag.equals(preferences.getString("locale", ""))) {
        preferences.edit().putString("locale", tag).apply();
        // A running recording is relabelled only when the stored tag actually changes.
        if (Recorder.active != null) Recorder.active.relabel();
      }
      done.accept(true);
      return;
    }
    if (op.equals("placePermission")) {
      // Uses the same three-state logic as micStatus, with the flag that the geolocation prompt
      // marks.
      String state = granted(Manifest.permission.ACCESS_COARSE_LOCATION) ? "granted" :
          asked("place") && !shouldShowRequestPermissionRationale(
              Manifest.permission.ACCESS_COARSE_LOCATION) ? "denied" : "prompt";
      done.accept(state);
      return;
    }
    if (op.equals("settings")) {
      if (visible) external(Uri.parse("package:" + getPackageName()),
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      done.accept(true);
      return;
    }
    if (op.equals("permission")) { done.accept(micStatus()); return; }
    if (op.equals("mic")) {
      // Only one microphone request may be open. A permanent denial opens the app settings and
      // answers "settings".
      if (!visible || micReply != null) { fail.accept("busy"); return; }
      if (micStatus().equals("denied")) {
        external(Uri.parse("package:" + getPackageName()),
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        done.accept("settings");
        return;
      }
      if (granted(Manifest.permission.RECORD_AUDIO)) { done.accept("granted"); return; }
      // The reply waits for onRequestPermissionsResult with code 10, which answers with the new
      // status.
      micReply = state -> done.accept(state);
      mark("mic");
      requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 10);
      return;
    }
    if (op.equals("unbind")) {
      identity++;
      scope = "";
      observedRecording = "";
      done.accept(true);
      return;
    }
    if (op.equals("bind")) {
      // The scope is cleared before the server call, so commands sent in between fail. The server
      // resolves the scope from the cookie, and it is accepted only if it equals the page's
      // expected scope and no later bind, unbind or detach has happened.
      String cookie = cookies();
      String expected = value.optString("scope");
      final int account = ++identity;
      scope = "";
      observedRecording = "";
      io.execute(() -> {
        try {
          String resolved = Site.post("draft-device", cookie, new JSONObject())
              .getString("scope");
          runOnUiThread(() -> {
            if (current == generation && account == identity && resolved.equals(expected)) {
              scope = resolved;
              done.accept(true);
            } else fail.accept("account");
          });
        } catch (Exception e) { fail.accept("account"); }
      });
      return;
    }
    if (scope.isEmpty()) { fail.accept("account"); return; }
    final String boundScope = scope;
    final int account = identity;
    // Captured once so that every branch checks the same recorder.
    final Recorder active = Recorder.active;

    switch (op) {
      case "target":
        // Answers true even when no matching recorder receives the target.
        if (active != null && active.scope.equals(boundScope))
          active.target(value.optString("value"));
        done.accept(true);
        break;
      case "stop":
        // When the page gives no recording id, the last observed one is used.
        if (active == null || !active.scope.equals(boundScope))
          done.accept(false);
        else active.stopCapture(value.optString("recording", observedRecording),
            value.optString("attempt", ""), done::accept);
        break;
      case "start":
        // Only one recording can run. The model must be 1 to 64 letters, digits, underscores or
        // hyphens, and the target one of the three listed codes.
        if (!visible || !granted(Manifest.permission.RECORD_AUDIO) || active != null) {
          fail.accept("unavailable");
          break;
        }
        String model = value.optString("model");
        String target = value.optString("target");
        if (!model.matches("[a-zA-Z0-9_-]{1,64}") ||
            !Arrays.asList("cmn", "en", "yue").contains(target)) {
          fail.accept("options");
          break;
        }
        Runnable begin = () -> {
          // begin may run after a notification prompt, so the page, account, trust and visibility
          // are checked again at that point.
          if (current != generation || account != identity || !trusted() || !visible) {
            fail.accept("inactive");
            return;
          }
          try {
            startForegroundService(new Intent(this, Recorder.class)
                .putExtra("scope", boundScope)
                .putExtra("cookie", cookies())
                .putExtra("attempt", value.optString("attempt"))
                .putExtra("model", model)
                .putExtra("target", target)
                .putExtra("face", "face".equals(value.optString("mode"))));
            done.accept(true);
          } catch (RuntimeException e) { fail.accept("unavailable"); }
        };
        // The notification prompt is shown at most once. Afterwards, and on older systems,
        // recording starts whether or not notifications are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS) &&
            !asked("notifications")) {
          afterNotify = begin;
          mark("notifications");
          requestPermissions(new String[] {
              Manifest.permission.POST_NOTIFICATIONS }, 11);
        } else begin.run();
        break;
      case "snapshot":
        if (active == null || !active.scope.equals(boundScope)) {
          observedRecording = "";
          // With no matching recorder, the last result is returned only if it belongs to this
          // scope.
          done.accept(Site.obj("active", false,
              "last", Recorder.lastScope.equals(boundScope) ? Recorder.lastResult : null));
        } else active.snapshot(boundScope, snapshot -> runOnUiThread(() -> {
          // The snapshot arrives later, so it is dropped as "account" if the page or binding
          // changed in the meantime.
          if (current != generation || account != identity) {
            fail.accept("account");
            return;
          }
          JSONObject ready = snapshot.optJSONObject("ready");
          if (ready != null)
            observedRecording = ready.optString("recording", "");
          done.accept(snapshot);
        }));
        break;
      case "download":
        remote(Uri.parse(value.optString("url")), value.optString("name"));
        done.accept(true);
        break;
      case "share":
        Uri shared = Uri.parse(value.optString("url"));
        // Share links must pass Site.shareAddress, and nothing is launched while the activity is
        // in the background.
        if (!visible || !Site.shareAddress(shared)) { fail.accept("share"); break; }
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared.toString()), null));
        done.accept(true);
        break;
      case "wechatShare":
        Uri wechatShared = Uri.parse(value.optString("url"));
        if (!visible || !Site.shareAddress(wechatShared)) {
          fail.accept("share");
        } else try {
          startActivity(wechatShare().putExtra(Intent.EXTRA_TEXT, wechatShared.toString()));
          done.accept(true);
        } catch (ActivityNotFoundException | SecurityException e) {
          fail.accept("wechat_unavailable");
        }
        break;
      case "checkout":
        Uri sheet = Uri.parse(value.optString("url"));
        // Checkout links must pass Site.checkoutAddress before an external viewer is opened.
        if (!visible || !Site.checkoutAddress(sheet)) fail.accept("checkout");
        else try {
          startActivity(new Intent(Intent.ACTION_VIEW, sheet));
          done.accept(true);
        } catch (ActivityNotFoundException | SecurityException e) {
          fail.accept("unavailable");
        }
        break;
      default:
        // The upload sink is captured at dispatch, so queued file ops keep targeting this page's
        // sink even if detach replaces the field.
        Downloads saved = files;
        io.execute(() -> {
          try {
            if (account != identity || current != generation) { fail.accept("account"); return; }
            // Every op starting with "draft" goes through this branch. An unrecognised one falls
            // through to the file switch and is answered with "failed".
            if (op.startsWith("draft")) {
              Drafts drafts = Drafts.get(this);
              String recording = value.optString("recording");
              Recorder running = Recorder.active;
              String activeRecording = running == null ? "" : running.recording;
              // The list op still runs during a recording, and its listing receives the active
              // recording id.
              if (!op.equals("drafts") && recording.equals(activeRecording)) {
                // The recording still in progress is left untouched.
                fail.accept("busy");
                return;
              }
              switch (op) {
                case "drafts": done.accept(drafts.list(boundScope, activeRecording)); return;
                case "draftMeta": done.accept(drafts.meta(boundScope, recording)); return;
                case "draftBlock":
                  done.accept(drafts.block(boundScope, recording, value.getLong("offset")));
                  return;
                case "draftDone":
                  drafts.forget(boundScope, recording);
                  done.accept(true);
                  return;
              }
            }
            switch (op) {
              // The file ops must come in start, part, end order on the single io thread. Any
              // failure during a file op cancels the upload.
              case "fileStart": saved.begin(value.getString("name"), value.getLong("size")); break;
              case "filePart": saved.part(value.getString("bytes")); break;
              case "fileEnd": saved.end(); break;
              case "fileCancel": saved.cancel(); break;
              default: throw new IllegalArgumentException();
            }
            done.accept(true);
          } catch (Exception e) {
            if (op.startsWith("file")) saved.cancel();
            fail.accept("failed");
          }
        });
    }
  }

  // Plain-text share intent addressed to the WeChat package.
  private Intent wechatShare() {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(BuildInfo.SHARE_TARGET);
  }

  private boolean installAllowed() {
    // An update is installed only from a visible, trusted page with no recording and no open
    // permission prompt.
    return visible && trusted() && Recorder.active == null && afterNotify == null &&
        micReply == null && geoReply == null;
  }

  private void openInstaller(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive");
    // ClipData plus the read-grant flag let the installer read the content URI.
    intent.setClipData(ClipData.newRawUri("GSJ", uri));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(intent);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (installAfterSettings != null)
      outState.putString("installAfterSettings", installAfterSettings);
  }

  private void external(Uri uri, String action) {
    try { startActivity(new Intent(action, uri)); }
    catch (ActivityNotFoundException ignored) { }
  }

  /**
   * Each pending callback is cleared before it runs, so a repeated result cannot answer twice.
   */
  @Override public void onRequestPermissionsResult(
      int request, String[] names, int[] results) {
    super.onRequestPermissionsResult(request, names, results);
    if (request == 10 && micReply != null) {
      Consumer<String> reply = micReply;
      micReply = null;
      reply.accept(micStatus());
    }
    if (request == 11 && afterNotify != null) {
      Runnable next = afterNotify;
      afterNotify = null;
      // Recording start is posted to the UI queue whether or not notifications were granted.
      web.post(next);
    }
    if (request == 12 && geoReply != null) {
      boolean granted = granted(Manifest.permission.ACCESS_COARSE_LOCATION);
      // Location is granted only if the page is still trusted, and the page is told the new state.
      geoReply.invoke(geoOrigin, trusted() && granted, false);
      geoReply = null;
      send(Site.obj("event", Site.obj("type", "placePermissionChanged",
          "state", granted ? "granted" : "denied")));
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 22) {
      // Returning from settings only arms the install; onResume opens the installer, and only if
      // install permission is now present.
      resumeInstall = installAfterSettings != null &&
          getPackageManager().canRequestPackageInstalls();
      if (!resumeInstall) installAfterSettings = null;
    }
    if (request == 21 && picker != null) {
      // parseResult yields null when the picker was cancelled.
      picker.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      picker = null;
    }
  }

  @Override protected void onStart() {
    super.onStart();
    visible = true;
    // Update checks on each return are skipped until home has opened.
    if (homeStarted) updates.check(false);
  }

  @Override protected void onResume() {
    super.onResume();
    visible = true;
    // Leaves the shade if the recording ended while the activity was away.
    if (recordingShade && Recorder.active == null) exitRecordingShade();
    if (resumeInstall) {
      String digest = installAfterSettings;
      resumeInstall = false;
      installAfterSettings = null;
      Uri uri = updates.installerUri(digest);
      // The installAllowed checks are repeated because conditions may have changed while the user
      // was in settings.
      if (uri != null && installAllowed()) try {
        openInstaller(uri);
      } catch (ActivityNotFoundException ignored) {}
    }
    // On return, a retryable outage is retried at once with a fresh attempt count.
    if (offline != null && automaticPageRetry) {
      pageAttempts = 0;
      schedulePageRetry(300);
    }
    send(Site.obj("event", Site.obj("type", "appVisible")));
  }

  @Override protected void onStop() {
    visible = false;
    // Automatic retries stop in the background, and schedulePageRetry also refuses while
    // invisible.
    pageHandler.removeCallbacks(pageRetry);
    super.onStop();
  }

  @Override public void onBackPressed() {
    // Priority order: leave the shade, ignore presses while a page answer is pending, then
    // background the app when the overlay is up or the page is foreign. An untrusted page on the
    // site goes to the account view instead.
    if (recordingShade) { exitRecordingShade(); return; }
    if (backPending) return;
    if (web == null || offline != null) { moveTaskToBack(true); return; }
    if (!trusted()) {
      if (web.getUrl() != null && Site.same(Uri.parse(web.getUrl())))
        web.loadUrl(Site.home + "#account");
      else moveTaskToBack(true);
      return;
    }
    int current = generation;
    backPending = true;
    web.evaluateJavascript("typeof window.gsjAppBack==='function' && window.gsjAppBack()",
        value -> {
          if (current != generation) return;
          backPending = false;
          if (!"true".equals(value)) moveTaskToBack(true);
        });
  }

  @Override protected void onDestroy() {
    pageDialogs.close();
    pageHandler.removeCallbacks(pageRetry);
    if (networks != null) networks.unregisterNetworkCallback(networkChanges);
    // Shared listeners are cleared only if they still belong to this instance, so a newer
    // activity's listeners are kept.
    if (Recorder.listener == listener) Recorder.listener = null;
    detach();
    io.shutdown();
    if (web != null && web.getParent() != null) {
      frame.removeView(web);
      web.destroy();
    }
    if (updates.listener == updateListener) updates.listener = null;
    super.onDestroy();
  }

  private void acceptInvite(Intent intent) {
    // Stores the ticket from an exact gsjinvite://register/<ticket> link.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    // Any query or fragment rejects the link. The page event reaches the page only if a channel is
    // open; otherwise the ticket waits in preferences.
    Uri uri = intent.getData();
    if (uri == null || !"gsjinvite".equals(uri.getScheme()) ||
        !"register".equals(uri.getEncodedAuthority()) || uri.getQuery() != null ||
        uri.getFragment() != null) return;
    String path = uri.getEncodedPath();
    if (path == null || !path.matches("/[A-F0-9]{20}")) return;
    getSharedPreferences("signup-invite", MODE_PRIVATE).edit()
        .putString("ticket", path.substring(1)).apply();
    send(Site.obj("event", Site.obj("type", "installInvite")));
  }

  private boolean paymentReturn(Intent intent) {
    // Only the exact data string counts as a payment return.
    return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) &&
        "gsjpay://bills".equals(intent.getDataString());
  }
}
