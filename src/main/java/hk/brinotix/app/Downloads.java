/*
 * Saves user files into the shared Download/GSJ folder through MediaStore. The data comes either
 * as base64 chunks passed through begin(), part() and end(), or by streaming an allowed server URL
 * in remote(). Each entry is inserted as pending, filled through one output stream and made
 * visible by publish(); cancel() closes the stream and deletes the pending entry. The pending,
 * stream, expected and written fields hold the single transfer in progress, so begin() is refused
 * until end() or cancel() has run.
 */
package hk.brinotix.app;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.regex.Pattern;

final class Downloads {
  private final Context app;
  private Uri pending;
  private OutputStream stream;
  private long expected;
  private long written;

  Downloads(Context app) { this.app = app; }
  /**
   * Matches the lowercased extension; any other extension throws, which also makes start() reject
   * the name.
   */
  static String mime(String name) {
    name = name.toLowerCase(Locale.ROOT);
    if (name.endsWith(".txt")) return "text/plain";
    if (name.endsWith(".pdf")) return "application/pdf";
    if (name.endsWith(".png")) return "image/png";
    if (name.endsWith(".wav")) return "audio/x-wav";
    if (name.endsWith(".mp3")) return "audio/mpeg";
    if (name.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    throw new IllegalArgumentException("Unsupported file type");
  }
  synchronized void begin(String name, long size) throws Exception {
    if (pending != null) throw new IOException("Download in progress");
    // Accepts sizes from 0 to 80 MiB (83,886,080 bytes).
    if (size < 0 || size > 80L << 20) throw new IOException("Invalid size");
    start(name);
    expected = size;
    written = 0;
  }
  private void start(String name) throws Exception {
    // Replaces path separators, reserved characters and control characters with underscores, so
    // "a/b:c.pdf" becomes "a_b_c.pdf".
    String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    if (safe.isEmpty() || safe.length() > 180) throw new IOException("Invalid name");
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, safe);
    values.put(MediaStore.Downloads.MIME_TYPE, mime(safe));
    values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/GSJ");
    // IS_PENDING set to 1 keeps the entry hidden from other apps until publish() clears it.
    values.put(MediaStore.Downloads.IS_PENDING, 1);
    pending = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    if (pending == null) throw new IOException();
    try {
      stream = app.getContentResolver().openOutputStream(pending, "w");
      if (stream == null) throw new IOException();
    } catch (Exception error) {
      cancel();
      throw error;
    }
  }
  synchronized void part(String data) throws Exception {
    // 90,000 base64 characters decode to at most 67,500 bytes per chunk, and the running total may
    // never exceed the size given to begin().
    if (stream == null || data.length() > 90000) throw new IOException();
    byte[] chunk = Base64.decode(data, Base64.NO_WRAP);
    if (written + chunk.length > expected) throw new IOException();
    stream.write(chunk);
    written += chunk.length;
  }
  synchronized void end() throws Exception {
    // The byte count must equal the declared size exactly.
    if (stream == null || written != expected) throw new IOException();
    publish();
  }
  private void publish() throws Exception {
    stream.close();
    stream = null;
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.IS_PENDING, 0);
    // Exactly one row must be updated; on failure pending stays set, so cancel() can still delete
    // the entry.
    if (app.getContentResolver().update(pending, values, null, null) != 1) throw new IOException();
    pending = null;
  }
  /**
   * After a successful publish(), stream and pending are both null, so cancel() then does nothing;
   * remote() relies on this in its finally block.
   */
  synchronized void cancel() {
    try { if (stream != null) stream.close(); } catch (Exception ignore) {}
    stream = null;
    if (pending != null) app.getContentResolver().delete(pending, null, null);
    pending = null;
  }
  /**
   * Accepts only URLs that pass Site.same and whose path under the site home is a recording
   * download or a shop receipt PDF. The body is copied as it arrives, and the finally block's
   * cancel() deletes the entry if anything fails before publish().
   */
  void remote(Uri url, String token, String name) throws Exception {
    if (!Site.same(url) || !url.getPath().matches(Pattern.quote(Site.home.getPath())
        + "api/(recordings/[a-zA-Z0-9-]+/download|shop/bills/[a-zA-Z0-9_-]+/receipt\\.pdf)")) throw new IOException();
    HttpURLConnection connection = Site.request(url.toString(), token);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Download unavailable");
      start(name);
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) stream.write(buffer, 0, read);
      }
      publish();
    } finally {
      connection.disconnect();
      cancel();
    }
  }
}
