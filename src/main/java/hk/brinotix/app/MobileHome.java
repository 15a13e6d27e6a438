/*
 * Serves a home HTML document and its Content-Security-Policy as a WebView response, preferring a
 * copy stored in an atomic file over the one bundled in assets, and refreshes that copy from the
 * server at most every ten minutes. The constructor deletes the stored copy and the last-check
 * time whenever the recorded release differs from BuildInfo.VERSION. current() loads the page once
 * and keeps it in memory. refresh() sends a conditional request with the page's ETag and only
 * writes and swaps in a response that passes header and content checks, holding the same lock as
 * current().
 */
package hk.brinotix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Caches and validates the site's home document, falling back to the bundled copy. */
final class MobileHome {
    /**
     * Byte limit (5 MiB) for both stored and bundled documents, enforced while reading and on the
     * stored length field.
     */
    private static final int MAX = 5 * 1024 * 1024;
    private final Context app;
    private final String mode;
    private final String base;
    private final AtomicFile cached;
    private Page page;

    MobileHome(Context context) {
        app = context.getApplicationContext();
        mode = Site.mode();
        base = Site.home.toString();
        // The mode is part of the file name, so each mode keeps a separate cache.
        cached = new AtomicFile(new File(app.getFilesDir(), "mobile-home-v5-" + mode));
        SharedPreferences preferences = app.getSharedPreferences("shell-v5-" + mode, Context.MODE_PRIVATE);
        // A missing or different release clears the cache and removes "checked", so the next
        // refresh() sees a check time of 0 and contacts the server at once.
        if (!BuildInfo.VERSION.equals(preferences.getString("release", ""))) {
            cached.delete();
            preferences.edit().putString("release", BuildInfo.VERSION).remove("checked").apply();
        }
    }

    /**
     * Reads and closes the stream, throwing before a chunk is appended past the limit; e.g. with
     * limit 256, 250 bytes held and 16 more read, 266 > 256 throws.
     */
    private static byte[] read(InputStream raw, int limit) throws IOException {
        try (InputStream in = raw; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16 * 1024];
            for (int n; (n = in.read(chunk)) != -1; ) {
                if (bytes.size() + n > limit) throw new IOException("Document size");
                bytes.write(chunk, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * The stored layout is UTF tag, UTF policy, int length, then bytes, in the order refresh()
     * writes them; a missing, truncated or out-of-range file falls back to the three asset files,
     * whose own failures propagate.
     */
    private synchronized Page current() throws IOException {
        if (page != null) return page;
        try (DataInputStream in = new DataInputStream(cached.openRead())) {
            String etag = in.readUTF();
            String policy = in.readUTF();
            int length = in.readInt();
            // Checked before allocating, so a corrupt header cannot request a huge or negative
            // array.
            if (length <= 0 || length > MAX) throw new IOException("Invalid cached document");
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            page = new Page(bytes, policy, etag);
        } catch (IOException noCache) {
            page = new Page(read(app.getAssets().open(mode + "-home.html"), MAX),
                new String(read(app.getAssets().open(mode + "-home.csp"), 8 * 1024), StandardCharsets.UTF_8),
                new String(read(app.getAssets().open(mode + "-home.tag"), 256), StandardCharsets.UTF_8));
        }
        return page;
    }

    WebResourceResponse response() throws IOException {
        Page current = current();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Security-Policy", current.policy);
        headers.put("Permissions-Policy", "microphone=(self), camera=(), geolocation=(self)");
        // no-store keeps the WebView from caching the page itself.
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
            new ByteArrayInputStream(current.html));
    }

    void refresh() {
        long now = System.currentTimeMillis();
        SharedPreferences preferences = app.getSharedPreferences("shell-v5-" + mode, Context.MODE_PRIVATE);
        // Skips the call if less than 600000 ms (ten minutes) have passed; failures never record
        // the time, so the next call tries again.
        if (now - preferences.getLong("checked", 0) < 600_000) return;
        HttpURLConnection connection = null;
        try {
            Page current = current();
            connection = Site.request(base, "");
            // A 304 reply keeps the current page and only records the check time.
            connection.setRequestProperty("If-None-Match", current.tag);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                String policy = connection.getHeaderField("Content-Security-Policy");
                String tag = connection.getHeaderField("ETag");
                // Any failed header check returns without recording the time; the 8192-character
                // policy cap matches the 8 KiB asset limit.
                if (!mode.equals(connection.getHeaderField("X-GSJ-Connection"))
                    || !"1".equals(connection.getHeaderField("X-GSJ-Shell"))
                    || policy == null || policy.length() > 8192
                    || tag == null || tag.length() > 200) return;
                byte[] bytes = read(connection.getInputStream(), MAX);
                String html = new String(bytes, StandardCharsets.UTF_8);
                // The body must contain both markers and the policy a sha256 source, or the
                // response is dropped.
                if (!html.contains("data-terms-version=") || !html.contains("id=\"record\"")
                    || !policy.contains("'sha256-")) return;
                synchronized (this) {
                    FileOutputStream stream = cached.startWrite();
                    try {
                        DataOutputStream out = new DataOutputStream(stream);
                        out.writeUTF(tag);
                        out.writeUTF(policy);
                        out.writeInt(bytes.length);
                        out.write(bytes);
                        out.flush();
                        // The page is swapped only after the write is committed.
                        cached.finishWrite(stream);
                        page = new Page(bytes, policy, tag);
                    } catch (IOException write) {
                        // Discards the partial write so the previous file remains, then rethrows
                        // to skip recording the check time.
                        cached.failWrite(stream);
                        throw write;
                    }
                }
            } else if (status != HttpURLConnection.HTTP_NOT_MODIFIED) return;
            preferences.edit().putLong("checked", now).apply();
        } catch (IOException ignored) {
        } catch (RuntimeException ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Immutable holder for one document, its policy and its ETag.
     */
    private static final class Page {
        final byte[] html;
        final String policy;
        final String tag;
        Page(byte[] html, String policy, String tag) {
            this.html = html; this.policy = policy; this.tag = tag;
        }
    }
}
