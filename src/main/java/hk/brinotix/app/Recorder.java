/*
 * Runs one microphone capture session as a foreground service and streams it to a server, resuming
 * after dropped connections until the server finishes or the session is ended. Audio is read as 16
 * kHz mono 16-bit PCM on its own thread. Each chunk is posted to the single worker thread, which
 * records it through drafts, queues it, and sends it inside the server's credit window. Server
 * acks trim the queue, and a resume rewinds sending to the last ack. Every field is changed on the
 * worker thread, where socket callbacks also land; tick runs every 180 ms to handle timeouts,
 * reconnects, pings and meter events. complete shuts everything down exactly once and publishes
 * the outcome through the static lastResult and the listener.
 */
package hk.brinotix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Recorder extends Service {
    /**
     * Receives every event together with the scope of its recording; emit calls it on the worker
     * thread.
     */
    interface Listener { void event(String scope, JSONObject event); }

    static final String STOP = "hk.brinotix.app.END";
    /**
     * RATE is samples per second; WINDOW is the number of seconds of unacknowledged audio that
     * sample allows before it ends the session.
     */
    static final int RATE = 16000, WINDOW = 90;
    private static final int NOTICE = 1894;

    /**
     * These statics are shared across the app: active is this running session (set in
     * onStartCommand, cleared in onDestroy), and lastScope/lastResult keep the outcome of the most
     * recently completed session.
     */
    static volatile Listener listener;
    static volatile Recorder active;
    static volatile String lastScope = "";
    static volatile JSONObject lastResult;

    /**
     * Random per instance; the End action carries it as intent data, and a STOP intent only ends
     * the capture when its data equals this value.
     */
    private final Uri notificationCapture =
            Uri.fromParts("gsj-capture", UUID.randomUUID().toString(), null);
    private HandlerThread worker;
    private Handler handler;
    private Drafts drafts;
    private PowerManager.WakeLock wake;
    private RecorderWire socket;
    private volatile AudioRecord mic;

    /**
     * resume stays empty until the server's ready supplies a resumeId; lost() uses it to decide
     * between a fresh open and a resume.
     */
    private String cookie, model, target, pendingTarget, resume = "";
    volatile String scope = "", recording = "";
    private String readyState = "connecting", clientAttempt = "";
    /**
     * attached means the server has sent ready or resumed on the current transport; eos means the
     * mic reader has finished; micAnnounced is set by the first usable audio; standardMic switches
     * the source from VOICE_RECOGNITION to MIC.
     */
    private boolean face, attached, useHttp, limited, stopping, stopSent,
            eos, closed, micAnnounced, standardMic;
    /**
     * Written on the worker thread and polled by the microphone thread's read loop, which is why
     * it is volatile.
     */
    private volatile boolean reading;
    private JSONObject ready, latestUsage, latestLimit;
    private final String openingId = UUID.randomUUID().toString();
    /**
     * These use elapsedRealtime, except started (taken from the server) and gapAt (the wall-clock
     * capture time of a chunk).
     */
    private long started, gapAt, offlineAt, openingSince, micDeadline, attemptAt,
            lastPing, lastReply, lastMeter, nextAttempt, finishAt;
    /**
     * Reconnect delay in ms, doubled on each loss and reset to 500 on resumed.
     */
    private int backoff = 500;
    /**
     * Sample counts: total has been captured, ack has been confirmed by the server, and sent has
     * been written to the transport; advance keeps ack between its old value and total.
     */
    private long total, ack, sent;
    /**
     * Captured packets not yet fully acknowledged, oldest first.
     */
    private final Deque<Packet> pending = new ArrayDeque<Packet>();
    /**
     * How many samples past ack may be sent; the server can update it, clamped to 0..32,000. The
     * initial 8,000 is half a second at 16 kHz.
     */
    private int credit = 8000;
    private double peak;
    /**
     * Caption rows keyed by id in insertion order, capped at 26 by evicting the earliest inserted.
     */
    private final LinkedHashMap<Integer, JSONObject> captions = new LinkedHashMap<Integer, JSONObject>();
    private final JSONArray gaps = new JSONArray();

    /**
     * Stamps the client attempt onto the event object itself before handing it to the current
     * listener, if there is one.
     */
    private void emit(String recordingScope, JSONObject event) {
        try { event.put("attempt", clientAttempt); } catch (JSONException ignored) {}
        Listener current = listener;
        if (current != null) current.event(recordingScope, event);
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Positions are sample indexes, and each sample is 2 bytes, so 3,200 bytes starting at sample
     * 1,600 end at 3,200.
     */
    private static final class Packet {
        final long start, end;
        final byte[] bytes;
        Packet(long start, byte[] bytes) {
            this.start = start;
            this.bytes = bytes;
            end = start + bytes.length / 2;
        }
    }

    @Override public IBinder onBind(Intent ignored) { return null; }

    /**
     * Creates the worker thread and its Handler, which every later state change runs on, plus the
     * low-importance notification channel.
     */
    @Override public void onCreate() {
        super.onCreate();
        worker = new HandlerThread("gsj-meeting");
        worker.start();
        handler = new Handler(worker.getLooper());
        NotificationChannel channel =
                new NotificationChannel("meeting", getString(R.string.channel),
                        NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * A null intent stops the service. STOP ends only the active instance's capture, and only when
     * it carries that instance's URI. A new start while a session is active is ignored, along with
     * its extras. Missing scope or cookie stops the service without a session.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (STOP.equals(intent.getAction())) {
            if (active != this) {
                stopSelf();
            } else if (notificationCapture.equals(intent.getData())) {
                stopFromNativeControl();
            }
            return START_NOT_STICKY;
        }
        if (active != null) return START_NOT_STICKY;
        scope = intent.getStringExtra("scope");
        cookie = intent.getStringExtra("cookie");
        model = intent.getStringExtra("model");
        target = intent.getStringExtra("target");
        face = intent.getBooleanExtra("face", false);
        if ((clientAttempt = intent.getStringExtra("attempt")) == null) clientAttempt = "";
        if (scope == null || scope.isEmpty() || cookie == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Aborting here publishes a nativeMicDenied result even though active was never set.
            handler.post(() -> abort("nativeMicDenied"));
            return START_NOT_STICKY;
        }
        active = this;
        lastResult = null;
        try {
            startForeground(NOTICE, notification(R.string.connecting),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "gsj:recording");
            // Not reference-counted, so the single release in complete frees it whatever happened
            // before.
            wake.setReferenceCounted(false);
            wake.acquire();
            // drafts is fetched on the worker thread before the first connect and tick; any
            // failure there ends the session.
            handler.post(() -> {
                try { drafts = Drafts.get(this); connect(); tick(); }
                catch (Exception error) { abort("nativeFailure"); }
            });
        } catch (RuntimeException error) {
            handler.post(() -> abort("nativeFailure"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Resolves a string in the locale saved under "locale" in the gsj-app preferences, falling
     * back to the default configuration when that is empty.
     */
    private String label(int id) {
        String locale = getSharedPreferences("gsj-app", MODE_PRIVATE)
                .getString("locale", "");
        if (locale.isEmpty()) return getString(id);
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(locale));
        return createConfigurationContext(configuration).getString(id);
    }

    /**
     * Status priority: saving beats silenced, which beats retrying, then connecting, then waiting
     * for the mic, then recording.
     */
    void relabel() {
        handler.post(() -> {
            if (!closed) getSystemService(NotificationManager.class).notify(NOTICE,
                    notification(stopping ? R.string.saving
                            : gapAt > 0 ? R.string.silenced
                            : offlineAt > 0 ? R.string.retrying
                            : ready == null ? R.string.connecting
                            : !micAnnounced ? R.string.waiting_mic : R.string.recording));
        });
    }

    /**
     * Tapping the notification opens MainActivity; the End action sends STOP with
     * notificationCapture and is left off once stopping. Once started is set, the time shows, and
     * it keeps counting only while not stopping.
     */
    private Notification notification(int status) {
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent end = PendingIntent.getService(this, 2,
                new Intent(this, Recorder.class).setAction(STOP).setData(notificationCapture),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "meeting")
                .setSmallIcon(R.drawable.ic_mic).setContentTitle(label(R.string.app_name))
                .setContentText(label(status)).setContentIntent(open).setOngoing(true)
                .setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        if (!stopping) builder
                .addAction(new Notification.Action.Builder(null, label(R.string.end), end).build());
        if (started > 0) builder.setWhen(started).setUsesChronometer(!stopping);
        return builder.build();
    }

    /**
     * readyState feeds meter and snapshot, so a status change reaches the notification, the
     * listener and later polls alike.
     */
    private void status(String state, int notice) {
        readyState = state;
        getSystemService(NotificationManager.class).notify(NOTICE, notification(notice));
        emit(scope, Site.obj("type", "nativeState", "state", state));
    }

    /**
     * Opens one transport unless closed or one already exists. openingSince marks the first
     * attempt so that the 25 s limit covers all of them. The same openingId goes on every attempt
     * from this instance, and resume is added once ready has been seen. useHttp chooses
     * HttpTransfer over the WebSocket.
     */
    private void connect() {
        if (closed || socket != null) return;
        try {
            if (openingSince == 0) openingSince = now();
            String scheme = Site.home.toString().startsWith("https:") ? "wss" : "ws";
            String base = scheme + ":" + Site.home.toString().substring(Site.home.toString().indexOf(':') + 1);
            String url = base + "live?continuity=1&durable=1&attempt=" + openingId
                    + "&model=" + model + "&to=" + target + (face ? "&mode=face" : "");
            if (!resume.isEmpty()) url += "&resume=" + Uri.encode(resume);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Cookie", cookie);
            headers.put("Origin", Site.origin().toString());
            URI uri = URI.create(url);
            if (useHttp) {
                socket = new HttpTransfer(handler, cookie, uri.getRawQuery(),
                        new HttpTransfer.Events() {
                            @Override
                            public void message(RecorderWire created, JSONObject
                                    event) {
                                // Events from a transport that has since been replaced, or that
                                // arrive after closing, are dropped.
                                if (created != socket || closed) return;
                                try { Recorder.this.message(event); }
                                catch (Exception error) { abort("nativeFailure"); }
                            }
                            @Override
                            public void disconnected(RecorderWire created) {
                                lost(created);
                            }
                        });
            } else {
                socket = new Socket(uri, headers);
            }
            attemptAt = now();
            socket.connect();
        } catch (Exception error) {
            // A transport that was built but failed to connect goes through the normal loss path;
            // failure before one existed ends the session.
            RecorderWire failed = socket;
            if (failed != null) lost(failed);
            else abort("nativeFailure");
        }
    }

    /**
     * Ignores stale transports. Each loss flips the transport: losing the WebSocket makes the next
     * attempt use HTTP, and losing HTTP makes it use the WebSocket. Before ready, attempts stop
     * after 25 s, with the backoff going 500, 1,000, 2,000, 3,000, 3,000 ms. After ready, the
     * session enters the offline state once, the cap is 5 s, and tick ends it after 90 s offline.
     */
    private void lost(RecorderWire from) {
        if (from != socket || closed) return;
        socket = null;
        attached = false;
        useHttp = !(from instanceof HttpTransfer);
        from.close();
        if (limited) { abort("nativeEnded"); return; }
        if (resume.isEmpty()) {
            if (now() - openingSince >= 25_000) {
                abort("nativeConnectFailed");
                return;
            }
            nextAttempt = now() + backoff;
            backoff = Math.min(3_000, backoff * 2);
            return;
        }
        if (offlineAt == 0) { offlineAt = now(); status("retrying", R.string.retrying); }
        nextAttempt = now() + backoff;
        backoff = Math.min(5_000, backoff * 2);
    }

    /**
     * An offset outside ack..total throws, and message's caller turns that into nativeFailure.
     * Only whole packets at or below ack are dropped; a partly acknowledged packet stays, and pump
     * resends it from max(sent, start).
     */
    private void advance(long committed) {
        if (committed < ack || committed > total) {
            throw new IllegalStateException("Invalid capture offset");
        }
        if (committed != ack) {
            drafts.confirm(recording, committed);
            ack = committed;
        }
        while (!pending.isEmpty() && pending.peekFirst().end <= ack) pending.removeFirst();
    }

    /**
     * Every message refreshes lastReply, which tick's 12 s silence check relies on. Credit may
     * arrive on any message type.
     */
    private void message(JSONObject server) throws Exception {
        String type = server.getString("type");
        lastReply = now();
        if (server.has("credit"))
            credit = Math.max(0, Math.min(32_000, server.getInt("credit")));
        if ("ready".equals(type)) {
            // resumeId and recording stay valid across reconnects; a later ready only arrives on
            // an attempt made without resume.
            resume = server.getString("resumeId");
            recording = server.getString("recording");
            started = server.getLong("started");
            drafts.create(scope, recording, started, server.getString("draftKey"));
            ready = new JSONObject(server.toString());
            ready.remove("draftKey");
            ready.remove("resumeId");
            ready.put("attempt", clientAttempt);
            attached = true;
            // The 10 s mic deadline is set once, so it is not extended if ready is received again.
            if (!micAnnounced) {
                if (micDeadline == 0) micDeadline = now() + 10_000;
                status("waitingMic", R.string.waiting_mic);
                obtainMic();
            }
            // The server's own ready carries the keys; sample emits the copy.
            return;
        } else if ("ack".equals(type)) {
            advance(server.getLong("samples"));
            pump();
        } else if ("resumed".equals(type)) {
            advance(server.getLong("samples"));
            // Rewinding sent to ack resends all unacknowledged audio on the new transport;
            // clearing stopSent lets the stop message be sent again.
            sent = ack;
            stopSent = false;
            attached = true;
            offlineAt = 0;
            backoff = 500;
            String state = stopping ? "finishing" : micAnnounced ? "recording" : "waitingMic";
            status(state, stopping ? R.string.saving : micAnnounced ? R.string.recording : R.string.waiting_mic);
            pump();
        } else if ("resume-ended".equals(type)) {
            abort("nativeEnded");
            return;
        } else if ("caption".equals(type)) {
            // Re-putting an existing id keeps its original position, because LinkedHashMap
            // insertion order ignores re-insertion; the 27th distinct id evicts the oldest.
            captions.put(server.getInt("id"), server);
            if (captions.size() > 26) {
                captions.remove(captions.keySet().iterator().next());
            }
        } else if ("discard".equals(type)) {
            captions.remove(server.optInt("id"));
        } else if ("usage".equals(type)) {
            latestUsage = server;
        } else if ("target".equals(type)) {
            target = server.optString("value", target);
        } else if ("corrections".equals(type)) {
            // Updates stored captions in place, keeping old values for missing fields. When no
            // translations are given, an existing cmn entry is synced to the new mandarin text.
            JSONArray edits = server.optJSONArray("edits");
            if (edits != null) {
                for (int index = 0; index < edits.length(); index++) {
                    JSONObject edit = edits.getJSONObject(index);
                    JSONObject caption = captions.get(edit.optInt("id"));
                    if (caption == null) continue;
                    caption.put("yue", edit.optString("yue", caption.optString("yue")));
                    caption.put("mandarin", edit.optString("text", caption.optString("mandarin")));
                    JSONObject translations = edit.optJSONObject("translations");
                    if (translations != null) caption.put("translations", translations);
                    else if (caption.has("translations")) {
                        caption.getJSONObject("translations").put("cmn", caption.getString("mandarin"));
                    }
                }
            }
        } else if ("speaker-renamed".equals(type)) {
            // The defaults -1 and -2 differ, so a message without a speaker never matches rows
            // without one.
            for (JSONObject row : captions.values())
                if (row.optInt("speaker", -1) == server.optInt("speaker", -2))
                    row.put("speakerName", server.optString("name"));
        } else if ("limit".equals(type)) {
            // limited also makes pump and sample no-ops and makes any later loss end the session
            // instead of retrying.
            limited = true;
            latestLimit = server;
            requestStop();
        } else if ("admission-error".equals(type)) {
            // complete emits the server message as the final fate, so these types return before
            // the generic emit to avoid a second copy.
            complete(server);
            return;
        } else if ("done".equals(type)) {
            complete(server);
            return;
        }
        // Every remaining type, including unknown ones, is forwarded unchanged.
        emit(scope, server);
    }

    /**
     * Sends a best-effort stop on an open transport so the server can close its side, then ends
     * the session with the given reason.
     */
    private void micUnavailable(String reason) {
        if (closed) return;
        if (socket != null && socket.isOpen()) {
            try { socket.send("{\"type\":\"stop\"}"); }
            catch (RuntimeException ignored) {}
        }
        abort(reason);
    }

    /**
     * Returns the first restriction found (denied, muted, or this client silenced), or null; a
     * failing system query counts as no restriction.
     */
    private String micRestriction(AudioRecord input) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return "nativeMicDenied";
        try {
            if (getSystemService(AudioManager.class).isMicrophoneMute())
                return "nativeMicMuted";
        } catch (RuntimeException ignored) {}
        if (input != null) {
            try {
                AudioRecordingConfiguration configuration =
                        input.getActiveRecordingConfiguration();
                if (configuration != null && configuration.isClientSilenced())
                    return "nativeMicRestricted";
            } catch (RuntimeException ignored) {}
        }
        return null;
    }

    /**
     * Reports the specific restriction when one can be seen, otherwise a generic unavailability.
     */
    private void micStartTimedOut() {
        String reason = micRestriction(mic);
        micUnavailable(reason != null ? reason : "nativeMicUnavailable");
    }

    /**
     * Retries every 300 ms on the worker thread until micDeadline. Denial and SecurityException
     * are final. Other restrictions wait without changing source, while any other open failure
     * switches to the standard MIC source for the retries.
     */
    private void obtainMic() {
        if (closed || stopping || reading) return;
        if (now() >= micDeadline) { micStartTimedOut(); return; }
        String restriction = micRestriction(null);
        if ("nativeMicDenied".equals(restriction)) {
            micUnavailable(restriction);
            return;
        }
        if (restriction != null) { handler.postDelayed(this::obtainMic, 300); return; }
        try {
            openMic(standardMic ? MediaRecorder.AudioSource.MIC
                    : MediaRecorder.AudioSource.VOICE_RECOGNITION);
        } catch (SecurityException error) {
            String denial = micRestriction(null);
            micUnavailable(denial != null ? denial : "nativeMicRestricted");
        } catch (Exception error) {
            standardMic = true;
            handler.postDelayed(this::obtainMic, 300);
        }
    }

    /**
     * The buffer is at least twice the platform minimum and at least 25,600 bytes, which is 0.8 s
     * at 32,000 bytes per second. Any failure releases the recorder before rethrowing. mic, eos
     * and reading are set before the reader thread starts.
     */
    private void openMic(int source) throws Exception {
        int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IOException("Audio input unavailable");
        AudioRecord input = new AudioRecord.Builder().setAudioSource(source).setAudioFormat(
                new AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(minimum * 2, 25_600)).build();
        try {
            if (input.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IOException("Audio input unavailable");
            input.startRecording();
            if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IOException("Audio input unavailable");
        } catch (Exception error) {
            input.release();
            throw error;
        }
        mic = input;
        eos = false;
        reading = true;
        new Thread(() -> readMic(input, source), "gsj-microphone").start();
    }

    private void readMic(AudioRecord input, int source) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // 6,400 bytes is 3,200 samples, or 200 ms of audio.
        byte[] buffer = new byte[RATE / 10 * 2 * 2];
        boolean audioArrived = false, finished = false;
        long fallbackDeadline = now() + 2_500;
        try {
            while (reading) {
                // Poll without blocking until the first audio arrives, then block on reads.
                int size = input.read(buffer, 0, buffer.length, audioArrived ? AudioRecord.READ_BLOCKING
                        : AudioRecord.READ_NON_BLOCKING);
                // finished copies reading, so an error after a requested stop is not treated as
                // lost input.
                if (size < 0) { finished = reading; break; }
                // Drops a trailing odd byte so every chunk holds whole samples.
                int usable = size - size % 2;
                if (usable == 0) {
                    // With VOICE_RECOGNITION, 2.5 s of empty reads with no visible restriction
                    // counts as lost input, which makes the cleanup below retry with the MIC
                    // source.
                    if (!audioArrived && source == MediaRecorder.AudioSource.VOICE_RECOGNITION
                            && now() >= fallbackDeadline && micRestriction(input) == null) {
                        finished = reading;
                        break;
                    }
                    SystemClock.sleep(20);
                    continue;
                }
                audioArrived = true;
                // Audio read while restricted is posted as null, which sample records as a gap
                // instead of audio.
                byte[] bytes = micRestriction(input) == null ? Arrays.copyOf(buffer, usable) : null;
                long capturedAt = System.currentTimeMillis();
                handler.post(() -> sample(bytes, capturedAt));
            }
        } catch (RuntimeException error) {
            finished = reading;
        } finally {
            try { input.stop(); } catch (RuntimeException ignored) {}
            try { input.release(); } catch (RuntimeException ignored) {}
            boolean inputLost = finished;
            // Cleanup runs on the worker thread and only if this recorder is still current. Loss
            // before any audio was announced retries with MIC after 200 ms; loss afterwards ends
            // the session; a requested stop pumps so the final stop can go out now that eos is
            // set.
            handler.post(() -> {
                if (mic != input) return;
                mic = null;
                eos = true;
                reading = false;
                if (inputLost && !closed && !stopping && !micAnnounced) {
                    standardMic = true;
                    handler.postDelayed(this::obtainMic, 200);
                } else if (inputLost && !closed && !stopping) {
                    closeGap(System.currentTimeMillis());
                    micUnavailable("nativeMicLost");
                } else pump();
            });
        }
    }

    /**
     * The first non-null chunk announces the mic and emits the stored ready copy. Null chunks
     * start or extend a gap; the first one writes an end 200 ms ahead. The 230 ms window is wider
     * than one 200 ms chunk, so the gap end is usually rewritten about every 2 s.
     */
    private void sample(byte[] bytes, long capturedAt) {
        if (closed || limited) return;
        try {
            if (!micAnnounced) {
                if (stopping || bytes == null) return;
                micAnnounced = true;
                status("recording", R.string.recording);
                emit(scope, ready);
            }
            if (bytes == null) {
                if (gapAt == 0) {
                    gapAt = capturedAt;
                    persistGap(capturedAt + 200);
                    status("silenced", R.string.silenced);
                } else if (capturedAt % 2_000 < 230) {
                    persistGap(capturedAt);
                }
                return;
            }
            if (gapAt != 0) {
                closeGap(capturedAt);
                status(stopping ? "finishing" : attached ? "recording" : "retrying",
                        stopping ? R.string.saving : attached ? R.string.recording : R.string.retrying);
            }
            // Unconfirmed audio is capped at RATE * WINDOW = 1,440,000 samples, which is 90 s.
            // Past that the session ends instead of the queue growing.
            if (total - ack + bytes.length / 2 > RATE * WINDOW) {
                abort("nativeEnded");
                return;
            }
            Packet packet = new Packet(total, bytes);
            drafts.append(scope, recording, total, bytes);
            pending.add(packet);
            total = packet.end;
            // Takes every 8th sample (every 16 bytes, little-endian) and turns it into a root mean
            // square scaled to 0..1. For 6,400 bytes, both the loop and the divisor count 400
            // positions.
            double sum = 0;
            for (int offset = 0; offset < bytes.length - 1; offset += 16) {
                double value = (short) ((bytes[offset] & 0xff) | (bytes[offset + 1] << 8));
                sum += value * value;
            }
            peak = Math.sqrt(sum / Math.max(1, (bytes.length + 15) / 16)) / 32768;
            pump();
        } catch (Exception error) {
            abort("nativeFailure");
        }
    }

    /**
     * Stores the gap as from/to wall-clock times, with to at least from + 1, plus the sample
     * position where it occurred. Rewrites the last entry when it belongs to the same gap,
     * otherwise appends, then hands the whole array to drafts.
     */
    private void persistGap(long end) throws Exception {
        JSONObject gap = Site.obj("from", gapAt, "to", Math.max(gapAt + 1, end),
                "sample", total);
        if (gaps.length() > 0 && gaps.getJSONObject(gaps.length() - 1).optLong("from") == gapAt) {
            gaps.put(gaps.length() - 1, gap);
        } else gaps.put(gap);
        drafts.gaps(scope, recording, gaps);
    }

    /**
     * gapAt is cleared only if the write succeeded, so a failed write is retried at the next
     * close.
     */
    private void closeGap(long capturedAt) {
        if (gapAt <= 0) return;
        try { persistGap(capturedAt); gapAt = 0; }
        catch (Exception ignored) {}
    }

    /**
     * Only cmn, en and yue are accepted; the choice goes out on the next pump and replaces any
     * choice still unsent.
     */
    void target(String locale) {
        handler.post(() -> {
            if (!Arrays.asList("cmn", "en", "yue").contains(locale)) return;
            pendingTarget = locale;
            pump();
        });
    }

    /**
     * Sends only on an attached, open, non-limited transport. Credit is applied per whole packet:
     * a packet ending beyond ack + credit stops the loop. For example, a packet covering
     * 3,200..6,400 with sent at 4,000 goes out as 8 + 4,800 bytes starting at 4,000. The stop
     * message goes out once, after the reader has finished and everything captured has been sent.
     */
    private void pump() {
        if (closed || !attached || socket == null || !socket.isOpen() || limited) return;
        try {
            String nextTarget = pendingTarget;
            if (nextTarget != null) {
                socket.send(Site.obj("type", "target", "value", nextTarget).toString());
                pendingTarget = null;
            }
            for (Packet packet : pending) {
                if (packet.end <= sent) continue;
                if (packet.end > ack + credit) break;
                long start = Math.max(sent, packet.start);
                int offset = (int) (start - packet.start) * 2;
                // Each frame starts with its first sample offset as a little-endian double.
                ByteBuffer buffer = ByteBuffer.allocate(8 + packet.bytes.length - offset)
                        .order(ByteOrder.LITTLE_ENDIAN);
                buffer.putDouble(start);
                buffer.put(packet.bytes, offset, packet.bytes.length - offset);
                socket.send(buffer.array());
                sent = packet.end;
            }
            if (stopping && eos && !stopSent && sent == total) {
                socket.send("{\"type\":\"stop\"}");
                stopSent = true;
            }
        } catch (RuntimeException error) {
            // A send failure is handled like a dropped connection, so the unacknowledged audio is
            // resent after resume.
            lost(socket);
        }
    }

    /**
     * Runs every 180 ms and checks in order: the mic-start deadline, then the 90 s offline and 150
     * s finishing limits, then the 25 s opening limit, then transport timeouts (3.5 s for the
     * WebSocket or 8.5 s for HTTP to attach, 12 s of silence once attached). After that it
     * reconnects when due, pings, and emits a meter every 700 ms.
     */
    private void tick() {
        if (closed) return;
        long current = now();
        if (ready != null && !micAnnounced && !stopping && current >= micDeadline) {
            micStartTimedOut();
            return;
        }
        // && binds tighter than ||, so this means offline too long or finishing too long.
        if (offlineAt > 0 && current - offlineAt >= 90_000 || finishAt > 0
                && current - finishAt > 150_000) {
            abort("nativeEnded");
            return;
        }
        if (ready == null && openingSince > 0 && current - openingSince >= 25_000) {
            abort("nativeConnectFailed");
            return;
        }
        if (socket != null && (!attached && current - attemptAt > (useHttp ? 8_500 : 3_500)
                || attached && current - lastReply > 12_000)) {
            lost(socket);
        }
        if (socket == null && !closed && current >= nextAttempt) connect();
        if (attached && socket != null && socket.isOpen()
                && current - lastPing > (credit == 0 ? 450 : 1_800)) {
            try { socket.send("{\"type\":\"ping\"}"); lastPing = current; }
            catch (RuntimeException error) { lost(socket); }
        }
        if (ready != null && current - lastMeter > 700) {
            lastMeter = current;
            emit(scope, meter());
        }
        pump();
        handler.postDelayed(this::tick, 180);
    }

    /**
     * Carries the captured and acknowledged sample counts, the last level and the current state
     * for the listener.
     */
    private JSONObject meter() {
        return Site.obj("type", "nativeMeter", "samples", total,
                "ack", ack, "peak", peak, "state", readyState);
    }

    /**
     * Answers on the worker thread with the current session's view; closed or a different scope
     * gives active false. ready is withheld until audio has been announced.
     */
    void snapshot(String requestedScope, Consumer<JSONObject> done) {
        handler.post(() -> {
            if (closed || !scope.equals(requestedScope)) {
                done.accept(Site.obj("active", false));
                return;
            }
            done.accept(Site.obj("active", true, "attempt", clientAttempt, "model", model, "target", target,
                    "mode", face ? "face" : "standard", "ready", micAnnounced ? ready : null, "state", readyState,
                    "rows", new JSONArray(captions.values()), "usage", latestUsage,
                    "limit", latestLimit, "meter", meter()));
        });
    }

    /**
     * Stops only when the recording id matches and the attempt matches or is empty; an empty
     * expected recording never matches.
     */
    void stopCapture(String expectedRecording, String expectedAttempt, Consumer<Boolean> done) {
        handler.post(() -> {
            boolean current = !closed && !expectedRecording.isEmpty()
                    && expectedRecording.equals(recording)
                    && (expectedAttempt.isEmpty() || expectedAttempt.equals(clientAttempt));
            if (current) requestStop();
            done.accept(current);
        });
    }

    void stopFromNativeControl() {
        handler.post(() -> {
            if (active == this) requestStop();
        });
    }

    /**
     * Clearing reading ends the reader loop, and stop unblocks a blocking read. Without a
     * recorder, eos is set here; otherwise the reader's cleanup sets it.
     */
    private void stopMic() {
        reading = false;
        AudioRecord input = mic;
        if (input != null) {
            try { input.stop(); } catch (RuntimeException ignored) {}
        } else eos = true;
    }

    /**
     * Runs once. finishAt starts tick's 150 s limit. Before ready the session ends at once;
     * otherwise pump sends the queued audio and then the stop.
     */
    private void requestStop() {
        if (stopping || closed) return;
        stopping = true;
        finishAt = now();
        stopMic();
        closeGap(System.currentTimeMillis());
        if (ready == null) { abort("nativeEnded"); return; }
        status("finishing", R.string.saving);
        pump();
    }

    private void abort(String reason) {
        complete(Site.obj("type", "nativeEnd", "reason", reason));
    }

    /**
     * closed makes this run once. The open gap is saved before the mic stops. The socket field is
     * cleared before closing, so its callbacks count as stale. lastScope and lastResult are set
     * before the emit, so they are already current when the listener runs.
     */
    private void complete(JSONObject fate) {
        if (closed) return;
        closed = true;
        closeGap(System.currentTimeMillis());
        stopMic();
        if (socket != null) { RecorderWire current = socket; socket = null; current.close(); }
        if (drafts != null && !recording.isEmpty()) {
            try { drafts.finish(scope, recording); }
            catch (RuntimeException ignored) {}
        }
        try { fate.put("recording", recording); fate.put("attempt", clientAttempt); }
        catch (JSONException ignored) {}
        lastScope = scope;
        lastResult = fate;
        emit(scope, fate);
        pending.clear();
        cookie = null;
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * The posted abort covers destruction without complete; quitSafely still runs messages already
     * due, but delayed ones such as the next tick are dropped.
     */
    @Override public void onDestroy() {
        if (active == this) {
            active = null;
            AppUpdates.get(this).signal();
        }
        handler.post(() -> { if (!closed) abort("nativeEnded"); worker.quitSafely(); });
        super.onDestroy();
    }

    /**
     * The library's liveness timeout is disabled, so liveness depends on tick's pings and its 12 s
     * reply check. Callbacks arrive on library threads and are posted to the worker. onOpen does
     * nothing because only ready or resumed attach. If both onError and onClose fire, the second
     * lost() call is ignored as stale.
     */
    private final class Socket extends WebSocketClient implements RecorderWire {
        Socket(URI uri, Map<String, String> headers) {
            super(uri, headers);
            setConnectionLostTimeout(0);
        }
        @Override public void onOpen(ServerHandshake response) {}
        @Override public void onMessage(String value) {
            handler.post(() -> {
                if (this != socket || closed) return;
                try { message(new JSONObject(value)); }
                catch (Exception error) { abort("nativeFailure"); }
            });
        }
        @Override public void onClose(int code, String reason, boolean remote) {
            handler.post(() -> lost(this));
        }
        @Override public void onError(Exception error) { handler.post(() -> lost(this)); }
    }
}
