/*
 * Stand-in for the GSJ site, which can't be had here: a small working replacement that listens on
 * 127.0.0.1 only and serves HTTPS and the secure WebSocket on the one port that the home setting
 * (system property gsj.home) names, through Undertow. It answers only what the app calls: entry
 * discovery, the home document, account binding, invite signup, the update manifest and package,
 * downloads, and one recording session behind both live transports (WebSocket and HTTP polling).
 * Sign-in is a plain stand-in: signIn() makes a session cookie that maps to an account. Billing
 * answers unpaid, so there are no receipts. Speech recognition is no part of it: caption rows are
 * made from the audio received, one a second, naming its level.
 */
package hk.brinotix.stubs;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteServer {
  static final int RATE = 16000;
  private static SiteServer instance;
  private final URI home;
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, Live> recordings = new HashMap<>();
  private final Map<String, Wire> wires = new HashMap<>();
  private final Map<String, Long> limits = new java.util.concurrent.ConcurrentHashMap<>();
  /** Each request as "METHOD path", in order. */
  public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
  /** Whether WebSocket upgrades and HTTP polling opens are answered, as a network may block them. */
  public volatile boolean sockets = true, polling = true;
  /** How many samples past the acknowledged ones the site lets the app send. */
  public volatile int credit = 32000;
  /** While set, audio that reaches the site is lost on the way, as on a stalled network. */
  public volatile boolean stalled;
  /** Manifest fields that the site publishes in place of those computed from its package. */
  public final Map<String, Object> release = new java.util.concurrent.ConcurrentHashMap<>();
  /** The home document that the site publishes; null for its own. */
  public volatile String document;
  /** The connection mode that api/connection-mode reports; "ip" unless told otherwise. */
  public volatile String mode = System.getProperty("gsj.site.mode", "ip");

  /** Starts the one stand-in of this process on the home setting's port, or returns it. */
  public static synchronized SiteServer start() throws Exception {
    if (instance == null) instance = new SiteServer();
    return instance;
  }

  private SiteServer() throws Exception {
    home = URI.create(System.getProperty("gsj.home"));
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("gsj.site.password").toCharArray();
    try (InputStream in = new FileInputStream(System.getProperty("gsj.site.keystore"))) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    io.undertow.server.HttpHandler upgrade = Handlers.websocket((exchange, channel) ->
        live(exchange.getQueryString(), exchange.getRequestHeader("Cookie"), new Socket(channel)));
    Undertow.builder().addHttpsListener(home.getPort(), "127.0.0.1", tls)
        .setHandler(Handlers.path(this::http).addPrefixPath(home.getPath() + "live", exchange -> {
          if (sockets) upgrade.handleRequest(exchange);
          else { exchange.setStatusCode(503); exchange.endExchange(); }
        })).build().start();
  }

  /** Cuts every live transport, as a dropped network does; the recordings wait for a resume. */
  public synchronized void drop() {
    for (Live live : recordings.values()) synchronized (live) {
      if (live.sink != null) live.sink.close();
      live.sink = null;
    }
  }

  /** Ends an account's sessions, as signing out elsewhere does. */
  public synchronized void signOut(String account) { sessions.values().removeIf(account::equals); }

  /** The audio that the site has received for a recording, as 16-bit PCM. */
  public byte[] audio(String recording) {
    Live live;
    synchronized (this) { live = recordings.get(recording); }
    synchronized (live) { return live.audio.toByteArray(); }
  }

  /** Signs an account in and returns the session cookie that the browser would hold. */
  public synchronized String signIn(String account) {
    String token = UUID.randomUUID().toString();
    sessions.put(token, account);
    return "gsj_session=" + token;
  }

  /** The draft scope that api/draft-device reports for an account. */
  public static String scope(String account) { return "draft-" + account; }

  /** Caps an account's recording time; past it the live session sends a limit notice. */
  public void limit(String account, long seconds) { limits.put(account, seconds); }

  private synchronized String account(String cookie) {
    Matcher match = Pattern.compile("gsj_session=([0-9a-f-]+)").matcher(cookie == null ? "" : cookie);
    return match.find() ? sessions.get(match.group(1)) : null;
  }

  private void http(HttpServerExchange exchange) throws Exception {
    if (exchange.isInIoThread()) { exchange.dispatch(this::http); return; }
    exchange.startBlocking();
    byte[] body = exchange.getInputStream().readAllBytes();
    String path = exchange.getRequestPath(), method = exchange.getRequestMethod().toString();
    requests.add(method + " " + path);
    String account = account(exchange.getRequestHeaders().getFirst("Cookie"));
    String api = path.startsWith(home.getPath()) ? path.substring(home.getPath().length()) : null;
    Matcher recording = Pattern.compile("api/recordings/([a-zA-Z0-9-]+)/download").matcher(api == null ? "" : api);
    if ("GET".equals(method) && "".equals(api)) homeDocument(exchange);
    else if ("GET".equals(method) && "api/connection-mode".equals(api))
      reply(exchange, 200, json("mode", mode));
    else if ("GET".equals(method) && "api/android-version".equals(api)) version(exchange);
    else if ("GET".equals(method) && "downloads/gsj-android.apk".equals(api))
      send(exchange, 200, "application/vnd.android.package-archive", java.nio.file.Files.readAllBytes(apk()));
    else if ("POST".equals(method) && "api/draft-device".equals(api)) {
      if (account == null) reply(exchange, 401, json("error", "account"));
      else reply(exchange, 200, json("scope", scope(account)));
    } else if ("POST".equals(method) && "api/account-mail/activate/request".equals(api)) signup(exchange, body);
    else if ("GET".equals(method) && recording.matches()) download(exchange, account, recording.group(1));
    else if ("POST".equals(method) && "live-http/open".equals(api) && !polling)
      reply(exchange, 503, json("error", "unavailable"));
    else if ("POST".equals(method) && "live-http/open".equals(api))
      open(exchange, exchange.getQueryString(), exchange.getRequestHeaders().getFirst("Cookie"));
    else if ("POST".equals(method) && "live-http/exchange".equals(api)) exchange(exchange, body);
    else reply(exchange, 404, json("error", "not_found"));
  }

  private static void reply(HttpServerExchange exchange, int status, JSONObject value) throws Exception {
    send(exchange, status, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpServerExchange exchange, int status, String type, byte[] body) throws Exception {
    exchange.setStatusCode(status);
    exchange.getResponseHeaders().put(HttpString.tryFromString("Content-Type"), type);
    exchange.getOutputStream().write(body);
    exchange.endExchange();
  }

  static JSONObject json(Object... pairs) {
    JSONObject value = new JSONObject();
    try { for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]); }
    catch (org.json.JSONException error) { throw new IllegalArgumentException(error); }
    return value;
  }

  static JSONObject parse(String text) {
    try { return new JSONObject(text); }
    catch (org.json.JSONException error) { throw new IllegalArgumentException(error); }
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
    return hex.toString();
  }

  /** The site's home document for the current mode, with its tag, policy and shell markers. */
  private void homeDocument(HttpServerExchange exchange) throws Exception {
    String script = "addEventListener(\"message\",function(e){if(e.data===\"gsj-native-v1\"&&e.ports[0])"
        + "window.gsjNative=e.ports[0];});";
    String own = ("<!doctype html>\n<html lang=\"en\" data-terms-version=\"2\">\n<head><meta charset=\"utf-8\">"
        + "<title>GSJ</title></head>\n<body data-connection=\"" + mode + "\"><button id=\"record\" type=\"button\">"
        + "Record</button><script>" + script + "</script></body>\n</html>\n");
    byte[] html = (document == null ? own : document).getBytes(StandardCharsets.UTF_8);
    String tag = "\"" + sha256(html).substring(0, 16) + "\"";
    exchange.getResponseHeaders().put(HttpString.tryFromString("ETag"), tag);
    if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
      exchange.setStatusCode(304);
      exchange.endExchange();
      return;
    }
    String hash = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(script.getBytes(StandardCharsets.UTF_8)));
    exchange.getResponseHeaders().put(HttpString.tryFromString("Content-Security-Policy"),
        "default-src 'self'; script-src 'sha256-" + hash + "'; connect-src 'self'");
    exchange.getResponseHeaders().put(HttpString.tryFromString("X-GSJ-Connection"), mode);
    exchange.getResponseHeaders().put(HttpString.tryFromString("X-GSJ-Shell"), "1");
    send(exchange, 200, "text/html; charset=utf-8", html);
  }

  private static java.nio.file.Path apk() { return java.nio.file.Paths.get(System.getProperty("gsj.site.apk")); }

  /** The release manifest, computed from the package file that the site serves. */
  private void version(HttpServerExchange exchange) throws Exception {
    byte[] file = java.nio.file.Files.readAllBytes(apk());
    android.content.pm.PackageInfo info = PackageArchiveReader.read(apk().toString());
    JSONObject manifest = json("packageName", info.packageName, "versionCode", info.getLongVersionCode(),
        "versionName", info.versionName, "sha256", sha256(file), "size", file.length,
        "downloadUrl", home + "downloads/gsj-android.apk");
    for (Map.Entry<String, Object> field : release.entrySet()) manifest.put(field.getKey(), field.getValue());
    reply(exchange, 200, manifest);
  }

  /** Invited signup: a plausible email and a 20-hex ticket are accepted (202), anything else is 400. */
  private void signup(HttpServerExchange exchange, byte[] body) throws Exception {
    JSONObject request = parse(new String(body, StandardCharsets.UTF_8));
    String email = request.optString("email"), ticket = request.optString("installTicket");
    if (!"registration-v1".equals(exchange.getRequestHeaders().getFirst("X-GSJ-Install"))
        || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !ticket.matches("[A-F0-9]{20}"))
      reply(exchange, 400, json("error", "invalid"));
    else reply(exchange, 202, json("status", "sent", "email", email));
  }

  /** A recording's audio as WAV, for the account that made it. */
  private void download(HttpServerExchange exchange, String account, String id) throws Exception {
    Live live;
    synchronized (this) { live = recordings.get(id); }
    if (live == null || !live.account.equals(account)) {
      reply(exchange, 404, json("error", "not_found"));
      return;
    }
    byte[] pcm = audio(id);
    ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
        .putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
    send(exchange, 200, "audio/wav", wav.array());
  }

  /** One live transport of a recording: where the session's events go. */
  interface Sink { void send(JSONObject event); void close(); }

  private final class Socket implements Sink {
    final WebSocketChannel channel;
    Live live;
    Socket(WebSocketChannel channel) {
      this.channel = channel;
      channel.getReceiveSetter().set(new AbstractReceiveListener() {
        @Override protected void onFullTextMessage(WebSocketChannel from, BufferedTextMessage message) {
          if (live != null) live.text(Socket.this, parse(message.getData()));
        }
        @Override protected void onFullBinaryMessage(WebSocketChannel from, BufferedBinaryMessage message) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          for (ByteBuffer buffer : message.getData().getResource()) {
            byte[] part = new byte[buffer.remaining()];
            buffer.get(part);
            bytes.write(part, 0, part.length);
          }
          message.getData().free();
          if (live != null) live.audio(Socket.this, bytes.toByteArray());
        }
      });
      channel.resumeReceives();
    }
    @Override public void send(JSONObject event) { WebSockets.sendText(event.toString(), channel, null); }
    @Override public void close() { WebSockets.sendClose(1000, "", channel, null); }
  }

  /** An HTTP polling wire: events are numbered and kept until the client has seen them. */
  private final class Wire implements Sink {
    final String token = UUID.randomUUID().toString();
    final List<JSONObject> events = new ArrayList<>();
    Live live;
    int seq, batch;
    boolean closed;
    @Override public synchronized void send(JSONObject event) {
      events.add(json("seq", ++seq, "message", event));
    }
    @Override public synchronized void close() { closed = true; }
    synchronized JSONObject reply(int after) {
      events.removeIf(item -> item.optInt("seq") <= after);
      return json("wire", token, "events", new JSONArray(events), "closed", closed);
    }
  }

  /** Opens a live transport: a new recording, or a resumed one when the query names its resume id. */
  private void live(String query, String cookie, Sink sink) {
    String account = account(cookie);
    Map<String, String> options = new HashMap<>();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) options.put(pair.substring(0, equals),
          java.net.URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    if (account == null) {
      sink.send(json("type", "admission-error", "code", "account_unavailable", "message", "Sign in first."));
      sink.close();
      return;
    }
    String resume = options.get("resume");
    Live live;
    synchronized (this) {
      live = null;
      if (resume != null) for (Live each : recordings.values())
        if (each.resumeId.equals(resume) && each.account.equals(account) && !each.done) live = each;
      if (resume == null) {
        live = new Live(account, options.getOrDefault("model", ""), options.getOrDefault("to", ""));
        recordings.put(live.id, live);
      }
    }
    if (live == null) {
      sink.send(json("type", "resume-ended"));
      sink.close();
      return;
    }
    live.attach(sink, resume != null);
  }

  private void open(HttpServerExchange exchange, String query, String cookie) throws Exception {
    Wire wire = new Wire();
    if (account(cookie) == null) {
      reply(exchange, 401, json("notice", json("type", "admission-error")));
      return;
    }
    synchronized (this) { wires.put(wire.token, wire); }
    live(query, cookie, wire);
    reply(exchange, 200, wire.reply(0));
  }

  private void exchange(HttpServerExchange exchange, byte[] body) throws Exception {
    Wire wire;
    synchronized (this) { wire = wires.get(exchange.getRequestHeaders().getFirst("X-GSJ-Wire")); }
    if (wire == null) { reply(exchange, 404, json("error", "wire")); return; }
    int batch = Integer.parseInt(exchange.getRequestHeaders().getFirst("X-GSJ-Batch"));
    int after = Integer.parseInt(exchange.getRequestHeaders().getFirst("X-GSJ-After"));
    boolean fresh;
    synchronized (wire) { fresh = batch > wire.batch; if (fresh) wire.batch = batch; }
    // A batch that was retried after its reply was lost is not applied twice.
    for (int at = 0; fresh && wire.live != null && at + 3 <= body.length; ) {
      int kind = body[at], length = (body[at + 1] & 255) << 8 | body[at + 2] & 255;
      byte[] frame = java.util.Arrays.copyOfRange(body, at + 3, at + 3 + length);
      at += 3 + length;
      if (kind == 0) wire.live.text(wire, parse(new String(frame, StandardCharsets.UTF_8)));
      else wire.live.audio(wire, frame);
    }
    reply(exchange, 200, wire.reply(after));
  }

  /** One recording: its audio, its acknowledged samples, and the transport now attached. */
  private final class Live {
    final String id = UUID.randomUUID().toString(), resumeId = UUID.randomUUID().toString();
    final String account, model;
    final long started = System.currentTimeMillis();
    final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    String target;
    Sink sink;
    long received;
    int captions;
    boolean done;

    Live(String account, String model, String target) {
      this.account = account; this.model = model; this.target = target;
    }

    synchronized void attach(Sink next, boolean resumed) {
      if (sink != null && sink != next) sink.close();
      sink = next;
      if (next instanceof Socket) ((Socket) next).live = this;
      else ((Wire) next).live = this;
      byte[] key = new byte[16];
      new SecureRandom().nextBytes(key);
      next.send(resumed ? json("type", "resumed", "samples", received, "credit", credit)
          : json("type", "ready", "recording", id, "resumeId", resumeId, "started", started,
              "draftKey", Base64.getEncoder().encodeToString(key), "model", model, "target", target,
              "credit", credit));
    }

    synchronized void text(Sink from, JSONObject message) {
      if (from != sink || done) return;
      String type = message.optString("type");
      if ("ping".equals(type)) ack();
      else if ("target".equals(type)) {
        target = message.optString("value");
        sink.send(json("type", "target", "value", target));
      } else if ("stop".equals(type)) {
        caption(true);
        done = true;
        sink.send(json("type", "done", "recording", id, "samples", received));
        sink.close();
      }
    }

    /** A frame is its first sample's offset as a little-endian double, then 16-bit PCM. */
    synchronized void audio(Sink from, byte[] frame) {
      if (from != sink || done || frame.length < 8 || stalled) return;
      long start = (long) ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getDouble();
      int skip = (int) (received - start) * 2;
      // Audio past a hole is refused; audio already held is skipped.
      if (start > received || skip > frame.length - 8) { ack(); return; }
      audio.write(frame, 8 + skip, frame.length - 8 - skip);
      received = audio.size() / 2;
      while (received >= (captions + 1L) * RATE) caption(false);
      Long seconds = limits.get(account);
      if (seconds != null && received >= seconds * RATE) {
        // The account's time is used up: the recording ends with what was received.
        sink.send(json("type", "limit", "seconds", seconds));
        text(sink, json("type", "stop"));
        return;
      }
      ack();
    }

    void ack() { sink.send(json("type", "ack", "samples", received, "credit", credit)); }

    /** A caption row for the next whole second of audio, or for the trailing part at the end. */
    void caption(boolean trailing) {
      long from = (long) captions * RATE, to = Math.min(received, from + RATE);
      if (to <= from || (!trailing && to - from < RATE)) return;
      byte[] pcm = audio.toByteArray();
      double sum = 0;
      for (long i = from; i < to; i++) {
        double sample = (short) ((pcm[(int) i * 2] & 255) | pcm[(int) i * 2 + 1] << 8);
        sum += sample * sample;
      }
      String level = String.format(java.util.Locale.ROOT, "%.3f", Math.sqrt(sum / (to - from)) / 32768);
      String text = String.format(java.util.Locale.ROOT, "%.1f-%.1f s, level %s", from / (double) RATE,
          to / (double) RATE, level);
      sink.send(json("type", "caption", "id", captions++, "speaker", 0, "yue", text, "mandarin", text,
          "start", from, "end", to));
    }
  }
}
