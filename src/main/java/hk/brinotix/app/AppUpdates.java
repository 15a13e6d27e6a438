/*
 * Checks a server manifest for a newer build of this app, downloads and verifies the package in
 * the background, and reports progress to a listener on the main thread. check() hands work to one
 * worker thread that runs refresh(), which fetches the manifest through manifest() and connect()
 * and checks it with validate(). It then either reuses a file that already passes verified() or
 * calls download(), which keeps a file only after verified() accepts it. The volatile state and
 * ready fields are read from other threads by status() and installerUri(). The last accepted
 * manifest is stored in shared preferences, so an already verified file can still be offered when
 * the server is unreachable.
 */
package hk.brinotix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
  /**
   * Upper bound on the package size a manifest may declare: 64 << 20 is 67,108,864 bytes (64 MiB).
   */
  private static final int MAX_APK = 64 << 20;
  private static AppUpdates instance;
  private final Context context;
  private final File directory;
  private final SharedPreferences cache;
  private final PackageInfo installed;
  /**
   * A single worker thread means refresh runs are queued one after another and never overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  Listener listener;
  /**
   * Progress label shown by status(): idle, checking, downloading, current or unavailable;
   * status() reports ready instead whenever a release is held.
   */
  private volatile String state = "idle";
  /**
   * Manifest of a release whose package file has passed verified(); a non-null value makes
   * status() report ready and lets installerUri() return a URI.
   */
  private volatile JSONObject ready;
  /**
   * Guarded by the instance lock: checking blocks a second refresh while one runs, and lastBase
   * with lastStart throttle repeated unforced checks.
   */
  private boolean checking;
  private String lastBase = "";
  private long lastStart;
  interface Listener { void changed(); }

  /**
   * Creates one shared instance on first use, bound to the application context rather than the
   * caller's; synchronized so two first callers cannot build two instances.
   */
  static synchronized AppUpdates get(Context context) {
    if (instance == null) instance = new AppUpdates(context.getApplicationContext());
    return instance;
  }
  private AppUpdates(Context context) {
    this.context = context;
    // Kept under the no-backup files directory, so downloaded packages are excluded from backups.
    directory = new File(context.getNoBackupFilesDir(), "updates");
    cache = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    try {
      // The running app's signing certificates are loaded once for verified() to compare against;
      // if the app cannot find its own package, construction fails.
      installed = context.getPackageManager().getPackageInfo(context.getPackageName(),
        PackageManager.GET_SIGNING_CERTIFICATES);
    } catch (PackageManager.NameNotFoundException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Posts to the main looper so listener callbacks always run on the UI thread; the field is
   * copied to a local so a listener cleared in the meantime is not called.
   */
  void signal() { main.post(() -> { Listener current = listener; if (current != null) current.changed(); }); }
  /**
   * Reads ready once, so the version and digest reported come from the same release; the installed
   * version is always included.
   */
  JSONObject status() {
    JSONObject release = ready;
    return Site.obj("state", release == null ? state : "ready",
      "installed", BuildInfo.VERSION,
      "version", release == null ? "" : release.optString("versionName"),
      "sha256", release == null ? "" : release.optString("sha256"));
  }

  /**
   * Skips when a refresh is running or, unless forced, when the same base was checked under 15
   * seconds ago: with one start at 0 ms, a call at 10,000 ms is ignored and one at 15,000 ms
   * proceeds. The finally block clears checking and signals even if refresh throws.
   */
  synchronized void check(boolean force) {
    String base = Site.home.toString();
    long now = SystemClock.elapsedRealtime();
    if (checking || (!force && base.equals(lastBase) && now - lastStart < 15_000)) return;
    checking = true;
    lastBase = base;
    lastStart = now;
    worker.execute(() -> { try { refresh(base); } finally { synchronized (this) { checking = false; } signal(); } });
  }

  /**
   * Any response other than 200 fails; because redirects are not followed, a 3xx response also
   * counts as unavailable. Connecting may take 5.5 s and each read 12 s.
   */
  private HttpURLConnection connect(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestProperty("User-Agent", "GSJAndroidUpdater/" + BuildInfo.VERSION);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(5_500);
    connection.setReadTimeout(12_000);
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("unavailable");
    }
    return connection;
  }
  /**
   * Reads the version manifest into memory and parses it as UTF-8 JSON only after the size check
   * passes.
   */
  private JSONObject manifest(String base) throws Exception {
    HttpURLConnection connection = connect(base + "api/android-version");
    try (InputStream input = connection.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024]; int read;
      while ((read = input.read(buffer)) != -1) {
        // Checked before writing, so a body of exactly 4096 bytes passes and one of 4097 fails.
        if (output.size() + read > 4096) throw new IOException();
        output.write(buffer, 0, read);
      }
      return new JSONObject(output.toString("UTF-8"));
    } finally {
      connection.disconnect();
    }
  }
  /**
   * Throws unless the manifest names this package, has a positive versionCode, and has a dotted
   * versionName of two to four numeric parts such as 1.0.25. It also needs a lowercase
   * 64-character hex sha256, a size from 1 to MAX_APK, and a download URL that Site.official
   * accepts, with exactly the expected path and no query or fragment.
   */
  private void validate(JSONObject release) throws Exception {
    if (!context.getPackageName().equals(release.getString("packageName"))
        || release.getLong("versionCode") <= 0
        || !release.getString("versionName").matches("[0-9]+(?:\\.[0-9]+){1,3}")
        || !release.getString("sha256").matches("[0-9a-f]{64}")
        || release.getLong("size") <= 0 || release.getLong("size") > MAX_APK) throw new IOException();
    Uri download = Uri.parse(release.getString("downloadUrl"));
    if (!Site.official(download) || !"/cantonese/downloads/gsj-android.apk".equals(download.getEncodedPath())
        || download.getEncodedQuery() != null || download.getEncodedFragment() != null) throw new IOException();
  }
  /**
   * Files are named by their digest, so each cached file belongs to one release.
   */
  private File apk(JSONObject release) { return new File(directory, release.optString("sha256") + ".apk"); }
  /**
   * Produces lowercase hex, the form that validate() requires of sha256; for example, byte 0xAF
   * gives "af".
   */
  private static String hex(byte[] bytes) {
    final char[] digits = "0123456789abcdef".toCharArray();
    char[] result = new char[bytes.length * 2];
    int offset = 0;
    for (byte value : bytes) {
      // Masking with 255 turns a negative byte such as -81 into 175 before the nibble lookup.
      int current = value & 255;
      result[offset++] = digits[current >>> 4];
      result[offset++] = digits[current & 15];
    }
    return new String(result);
  }
  /**
   * Cheap checks come first: a missing file or a wrong length returns false before any hashing.
   * The SHA-256 must then match the manifest. The archive must parse with signing info, carry this
   * package name and the manifest's version code and name, and be strictly newer than the
   * installed build.
   */
  private boolean verified(File file, JSONObject release) throws Exception {
    if (!file.isFile() || file.length() != release.getLong("size")) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[65536]; int read;
    try (InputStream input = new FileInputStream(file)) {
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    if (!hex(digest.digest()).equals(release.getString("sha256"))) return false;
    PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
    if (archive == null || archive.signingInfo == null || !installed.packageName.equals(archive.packageName)
        || archive.getLongVersionCode() != release.getLong("versionCode")
        || !release.getString("versionName").equals(archive.versionName)
        || archive.getLongVersionCode() <= installed.getLongVersionCode()) return false;
    // The update must be signed by exactly the installed app's signers.
    Signature[] current = installed.signingInfo.getApkContentsSigners();
    Signature[] update = archive.signingInfo.getApkContentsSigners();
    // An empty installed signer list always fails; set equality ignores order and duplicates.
    return current.length > 0 && new HashSet<>(Arrays.asList(current)).equals(new HashSet<>(Arrays.asList(update)));
  }
  /**
   * Streams into a fetch- temporary file in the updates directory and rejects anything longer or
   * shorter than the declared size. It then syncs the file to storage, verifies it and atomically
   * renames it over the digest-named file.
   */
  private void download(JSONObject release, File output) throws Exception {
    File temporary = File.createTempFile("fetch-", ".apk", directory);
    try {
      HttpURLConnection connection = connect(release.getString("downloadUrl"));
      try (InputStream input = connection.getInputStream();
           FileOutputStream stream = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[65536]; long total = 0, expected = release.getLong("size"); int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // Checked before writing, so an oversized body is rejected as soon as it passes the
          // declared size.
          if (total > expected) throw new IOException();
          stream.write(buffer, 0, read);
        }
        if (total != expected) throw new EOFException();
        // Flushes the data to storage before the rename, so the final name does not point at
        // unwritten bytes.
        stream.getFD().sync();
      } finally {
        connection.disconnect();
      }
      if (!verified(temporary, release)) throw new IOException("package verification failed");
      Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // Runs on every path: after a successful move the temporary name no longer exists, and after
      // a failure the partial file is removed.
      temporary.delete();
    }
  }
  /**
   * Deletes cached digest-named packages and leftover fetch- files other than keep; passing null
   * keeps none. Files matching neither name pattern are left alone.
   */
  private void clearExcept(File keep) {
    File[] files = directory.listFiles();
    if (files == null) return;
    for (File file : files) if (!file.equals(keep) && (file.getName().matches("[0-9a-f]{64}\\.apk") || file.getName().startsWith("fetch-"))) file.delete();
  }
  private void refresh(String base) {
    state = "checking";
    signal();
    try {
      // Creates the updates directory on demand; if that fails, the catch block reports
      // unavailable.
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
      JSONObject release;
      try {
        release = manifest(base);
      } catch (Exception error) {
        String cached = cache.getString("release", "");
        if (cached.isEmpty()) throw error;
        JSONObject offline = new JSONObject(cached);
        validate(offline);
        if (offline.getLong("versionCode") <= installed.getLongVersionCode() || !verified(apk(offline), offline)) throw error;
        // state is left unchanged, but status() reports ready because ready is now set.
        ready = offline;
        return;
      }
      validate(release);
      // Nothing newer is on the server, so the held release, the stored manifest and every cached
      // file are dropped.
      if (release.getLong("versionCode") <= installed.getLongVersionCode()) {
        ready = null;
        cache.edit().remove("release").apply();
        clearExcept(null);
        state = "current";
        return;
      }
      // A held release with a different digest is stale once the server advertises another build.
      if (ready != null && !ready.optString("sha256").equals(release.optString("sha256"))) ready = null;
      File output = apk(release);
      // Reuses a file that already verifies, so a repeat check with an unchanged manifest
      // downloads nothing.
      if (!verified(output, release)) {
        ready = null;
        state = "downloading";
        signal();
        download(release, output);
      }
      clearExcept(output);
      // Stored only after the file verifies, which is what the offline fallback later relies on.
      cache.edit().putString("release", release.toString()).apply();
      ready = release;
    } catch (Exception error) {
      ready = null;
      state = "unavailable";
    }
  }
  /**
   * Returns a content URI under this package's .updates authority only when the requested digest
   * matches the held release and its file still exists; otherwise returns null.
   */
  Uri installerUri(String sha256) {
    JSONObject release = ready;
    return release != null && release.optString("sha256").equals(sha256) && apk(release).isFile()
      ? new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates")
          .appendPath(sha256 + ".apk").build() : null;
  }
}
