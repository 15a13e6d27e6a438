/*
 * Implements RecorderWire over repeated HTTP POSTs. connect opens a session, and each reply
 * carries a wire token plus numbered events. deliver hands those events on in order and schedules
 * poll. poll's exchange drains queued outgoing frames into the next request, tagged with the wire
 * token, a batch counter and the last event sequence seen. Network work runs on a single
 * background thread, and replies are posted back to the loop handler. The volatile closed flag
 * stops callbacks once close is called.
 */
package hk.brinotix.app;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class HttpTransfer implements RecorderWire {
    interface Events { void message(RecorderWire wire, JSONObject message); void disconnected(RecorderWire wire); }

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler loop;
    private final String query;
    private final String cookie;
    private final Events events;
    /**
     * Kept as one instance so close can cancel a scheduled poll with removeCallbacks.
     */
    private final Runnable poll = this::exchange;
    /**
     * Queued outgoing frames awaiting the next exchange; each frame is a kind byte, a two-byte
     * big-endian length and the payload.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile HttpURLConnection connection;
    private volatile boolean closed;
    private String wire;
    /**
     * Highest event sequence delivered so far; it is sent as the acknowledgement on each exchange.
     */
    private int after;
    private int batch;
    private boolean open;

    HttpTransfer(Handler loop, String cookie, String query, Events events) { this.loop = loop; this.cookie = cookie; this.query = query; this.events = events; }
    @Override public void connect() { request(true, new byte[0], 0, 0); }
    @Override public boolean isOpen() { return open && !closed; }

    @Override public void send(String text) {
        // A ping is dropped here instead of being queued.
        if (!"{\"type\":\"ping\"}".equals(text)) packet(0, text.getBytes(StandardCharsets.UTF_8));
    }
    @Override public void send(byte[] bytes) { packet(1, bytes); }

    private void packet(int kind, byte[] bytes) {
        if (!isOpen()) return;
        // Either limit ends the session through disconnected instead of queueing, and that frame
        // is lost.
        if (bytes.length > 8008 || pending.size() + bytes.length > 96 * 1024) {
            events.disconnected(this);
            return;
        }
        // Kind 0 is UTF-8 text and kind 1 is binary.
        pending.write(kind);
        pending.write(bytes.length >> 8);
        pending.write(bytes.length & 255);
        pending.write(bytes, 0, bytes.length);
    }

    private void exchange() {
        if (!isOpen()) return;
        // The queue is cleared as soon as it is snapshotted; if every attempt fails, these bytes
        // are not requeued.
        byte[] output = pending.toByteArray();
        pending.reset();
        request(false, output, ++batch, after);
    }

    private void request(boolean opening, byte[] output, int sent, int acknowledged) {
        // The token is read on the calling thread before the task is queued, so a retry resends
        // the same body, batch and token.
        String token = wire;
        io.execute(() -> {
            for (int attempt = 0; attempt < (opening ? 1 : 2) && !closed; attempt++) {
                HttpURLConnection current = null;
                try {
                    current = Site.request(Site.home + "live-http/" + (opening ? "open?" + query : "exchange"), cookie);
                    connection = current;
                    current.setConnectTimeout(3500); current.setReadTimeout(4500);
                    current.setRequestMethod("POST"); current.setDoOutput(true);
                    current.setFixedLengthStreamingMode(output.length);
                    current.setRequestProperty("Content-Type", "application/octet-stream");
                    if (!opening) {
                        current.setRequestProperty("X-GSJ-Wire", token);
                        current.setRequestProperty("X-GSJ-After", String.valueOf(acknowledged));
                        current.setRequestProperty("X-GSJ-Batch", String.valueOf(sent));
                    }
                    try (OutputStream body = current.getOutputStream()) { body.write(output); }
                    int status = current.getResponseCode();
                    // A 401 reply posts either the server's "limit" notice or a generic admission
                    // error. It then leaves the loop, so disconnected is also posted.
                    if (status == 401) {
                        JSONObject notice = null;
                        try (InputStream error = current.getErrorStream();
                             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                            if (error != null) {
                                byte[] chunk = new byte[512];
                                int read;
                                while ((read = error.read(chunk)) != -1) {
                                    // The error body is capped at 4096 bytes; an oversize or
                                    // unparsable body falls back to the generic error.
                                    if (buffer.size() + read > 4096) throw new IOException();
                                    buffer.write(chunk, 0, read);
                                }
                                notice = new JSONObject(buffer.toString("UTF-8")).optJSONObject("notice");
                            }
                        } catch (Exception ignored) {}
                        final JSONObject value = notice != null && "limit".equals(notice.optString("type")) ? notice
                                : Site.obj("type", "admission-error", "code", "account_unavailable",
                                        "message", "请先登录账号。");
                        loop.post(() -> { if (!closed) events.message(this, value); });
                        break;
                    }
                    // Only a 200 reply counts as success. A 5xx reply, or any exception including
                    // a bad 200 body, falls to the catch and is retried once on an exchange.
                    if (status >= 500 || status == 200) {
                        if (status != 200) throw new IOException("Service unavailable");
                        try (InputStream input = current.getInputStream();
                             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[4096];
                            int read;
                            while ((read = input.read(chunk)) != -1) {
                                if (buffer.size() + read > 1024 * 1024) throw new IOException("Oversize reply");
                                buffer.write(chunk, 0, read);
                            }
                            JSONObject reply = new JSONObject(buffer.toString("UTF-8"));
                            loop.post(() -> deliver(reply));
                        }
                        return;
                    }
                    // Any other status ends the attempts without a retry.
                    break;
                } catch (Exception ignored) {
                    // 出错时重试，交换请求最多尝试两次。
                } finally {
                    // Clearing connection afterwards keeps close from disconnecting a request that
                    // has already finished.
                    if (current != null) current.disconnect();
                    connection = null;
                }
            }
            // Reached after a 401, an unexpected status or exhausted retries; success returns
            // before this.
            loop.post(() -> { if (!closed) events.disconnected(this); });
        });
    }

    private void deliver(JSONObject reply) {
        if (closed) return;
        try {
            wire = reply.getString("wire");
            open = true;
            JSONArray items = reply.getJSONArray("events");
            for (int i = 0; i < items.length() && !closed; i++) {
                JSONObject item = items.getJSONObject(i);
                int sequence = item.getInt("seq");
                // Sequences at or below after are skipped, which absorbs events replayed after a
                // retried exchange. With after 5 and events 4, 5, 6, 7, only 6 and 7 are
                // delivered. With 6, 8, event 6 is delivered, then the gap ends the session.
                if (sequence <= after) continue;
                if (sequence != after + 1) throw new IOException("Event gap");
                after = sequence;
                events.message(this, item.getJSONObject("message"));
            }
            if (closed) return;
            if (reply.optBoolean("closed")) { events.disconnected(this); return; }
            // The next exchange is scheduled right away when at least 40000 bytes are queued,
            // otherwise after 600 ms.
            loop.postDelayed(poll, pending.size() >= 40_000 ? 0 : 600);
        } catch (Exception ignored) {
            events.disconnected(this);
        }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        open = false;
        loop.removeCallbacks(poll);
        HttpURLConnection current = connection;
        // Disconnecting the live connection unblocks the background thread, and shutdownNow
        // interrupts it and drops queued requests.
        if (current != null) current.disconnect();
        io.shutdownNow();
    }
}
