package hk.brinotix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hk.brinotix.stubs.SiteServer;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
  /**
   * The Phone of the account last signed in; start replaces it when another account is asked for.
   */
  Phone phone;
  /**
   * Events read from the page but not yet taken by an await, in arrival order.
   */
  final List<JSONObject> events = new ArrayList<>();
  /**
   * Command ids for start and stop count up from 101, apart from the fixed ids 1 to 9 that the
   * tests pass by hand.
   */
  int ids = 100;

  /**
   * Makes 16 kHz mono 16-bit little-endian PCM: 1.5 seconds gives 24000 samples, so 48000 bytes.
   */
  static byte[] tone(double seconds) {
    byte[] pcm = new byte[(int) (seconds * 16000) * 2];
    for (int i = 0; i < pcm.length / 2; i++) {
      // A 440 Hz sine of amplitude 8000 plus i % 7 (0 to 6), so the largest value, 8006, still
      // fits in a short.
      short value = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000) + (i % 7));
      // Low byte first, then the high byte.
      pcm[2 * i] = (byte) value;
      pcm[2 * i + 1] = (byte) (value >> 8);
    }
    return pcm;
  }

  /** Waits up to ms of app time for the page to get an event of the type. */
  JSONObject await(String type, long ms, int speed) throws Exception {
    // Each round lets 20 * speed ms of app time pass, so with speed 10 the app clock runs ten
    // times faster than the real sleeps inside Phone.pass.
    for (long waited = 0; ; waited += 20L * speed) {
      for (String message : phone.messages()) {
        JSONObject value = new JSONObject(message);
        if (value.has("event")) events.add(value.getJSONObject("event"));
      }
      // Returning right after the removal ends the loop over the list that was just changed.
      for (JSONObject event : events) if (type.equals(event.optString("type"))) {
        events.remove(event);
        return event;
      }
      // Checked after the scan, so one more scan happens once ms has passed: with ms 8000 and
      // speed 1 it gives up after 401 rounds, 8020 ms.
      if (waited > ms) return null;
      phone.pass(20L * speed, speed);
    }
  }

  void sign(String account) throws Exception {
    phone = new Phone(account).open();
    // The bind must use the site's scope for this account; mic answers granted because Phone
    // grants permission requests while allow is true.
    assertEquals(true, phone.call(1, "bind", "{\"scope\":\"" + SiteServer.scope(account) + "\"}").get("value"));
    assertEquals("granted", phone.call(2, "mic", "{}").get("value"));
  }

  JSONObject start(String account) throws Exception {
    if (phone == null || !account.equals(phone.account)) sign(account);
    // Events left over from an earlier recording are dropped so they can't satisfy this
    // recording's awaits.
    events.clear();
    JSONObject started = phone.call(++ids, "start", "{\"model\":\"standard\",\"target\":\"yue\",\"attempt\":\"t\"}");
    assertEquals(true, started.get("value"));
    return await("ready", 8000, 1);
  }

  JSONObject stop() throws Exception {
    assertEquals(true, phone.call(++ids, "stop", "{}").get("value"));
    return await("done", 8000, 1);
  }

  /** The recording's notification, or null while none is shown. */
  static Notification notification() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1894);
  }

  String notice() {
    Notification notification = notification();
    return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
  }

  @Test public void recordingStreamsMicrophoneToSiteUntilDone() throws Exception {
    byte[] pcm = tone(1.5);
    Phone.microphone(pcm);
    JSONObject ready = start("ada");
    // A fresh recording carries no draft or resume reference in its ready event.
    assertFalse(ready.has("draftKey") || ready.has("resumeId"));
    assertNotNull(await("ack", 2000, 1));
    assertNotNull(await("caption", 2000, 1));
    assertEquals("Recording", notice());
    assertEquals(true, phone.call(3, "locale", "{\"tag\":\"zh-HK\"}").get("value"));
    phone.pass(100);
    assertEquals("錄音中", notice());
    assertEquals("結束", notification().actions[0].title.toString());
    assertEquals(true, phone.call(4, "locale", "{\"tag\":\"zh-CN\"}").get("value"));
    phone.pass(100);
    assertEquals("正在录音", notice());
    assertEquals(true, phone.call(5, "target", "{\"value\":\"en\"}").get("value"));
    assertEquals("en", await("target", 2000, 1).get("value"));
    JSONObject snapshot = phone.call(6, "snapshot", "{}").getJSONObject("value");
    assertEquals(ready.get("recording"), snapshot.getJSONObject("ready").get("recording"));
    assertTrue(snapshot.getJSONArray("rows").length() > 0);
    assertEquals(true, phone.call(7, "recordingShade", "{\"enabled\":true}").get("value"));
    phone.pass(800);
    JSONObject done = stop();
    // After the tone the microphone plays silence, so the site holds the tone followed by trailing
    // zeros.
    byte[] heard = phone.site.audio(ready.getString("recording"));
    assertArrayEquals(pcm, Arrays.copyOf(heard, pcm.length));
    // Two bytes per sample, so the done event's sample count covers every byte the site heard.
    assertEquals(heard.length / 2, done.getLong("samples"));
    phone.pass(300);
    assertNull(notice());
    // Once the recording has ended, the shade request is refused.
    assertEquals(false, phone.call(8, "recordingShade", "{\"enabled\":true}").get("value"));
    assertEquals("done", phone.call(9, "snapshot", "{}").getJSONObject("value").getJSONObject("last").get("type"));
  }

  @Test public void offlineEndButtonAndNotificationEndActionStopTheRecording() throws Exception {
    Phone.microphone(tone(6));
    start("ada");
    // A connect error on the home page makes the app show its offline view next to the WebView.
    shadowOf(phone.web).getWebViewClient().onReceivedError(phone.web, PageTest.request(BuildInfo.HOME, true, false),
        PageTest.error(android.webkit.WebViewClient.ERROR_CONNECT));
    android.widget.LinearLayout offline = (android.widget.LinearLayout) ((android.widget.FrameLayout)
        phone.web.getParent()).getChildAt(1);
    assertEquals("End", ((android.widget.Button) offline.getChildAt(2)).getText().toString());
    offline.getChildAt(2).performClick();
    // Gives the recorder up to 50 steps of 100 ms to end before lastResult is read.
    for (int i = 0; i < 50 && Recorder.active != null; i++) phone.pass(100);
    assertEquals("done", Recorder.lastResult.get("type"));
    offline.getChildAt(1).performClick();
    // The reload opens a new page port, so the page binds again before the next start.
    phone.load();
    phone.call(50, "bind", "{\"scope\":\"" + SiteServer.scope("ada") + "\"}");
    start("ada");
    Notification notification = notification();
    assertEquals("End", notification.actions[0].title.toString());
    // Fires the End action's PendingIntent as a tap on the notification would.
    notification.actions[0].actionIntent.send();
    assertNotNull(await("done", 5000, 1));
  }

  @Test public void transportsSwitchBothWaysAndResumeWithoutLoss() throws Exception {
    byte[] pcm = tone(4);
    Phone.microphone(pcm);
    sign("ada");
    // With sockets off the recording opens over the HTTP transport, as the logged POST shows.
    phone.site.sockets = false;
    JSONObject ready = start("ada");
    assertTrue(phone.site.requests.contains("POST /cantonese/live-http/open"));
    phone.pass(600);
    phone.site.stalled = true;
    phone.pass(600);
    phone.site.sockets = true;
    phone.site.polling = false;
    // Dropping the open connections after sockets come back and polling goes away pushes the
    // recorder onto the socket transport to resume.
    phone.site.drop();
    phone.site.stalled = false;
    assertNotNull(await("resumed", 5000, 1));
    phone.pass(1500);
    stop();
    assertArrayEquals(pcm, Arrays.copyOf(phone.site.audio(ready.getString("recording")), pcm.length));
  }

  @Test public void givesUpWithoutReadyAfter25Seconds() throws Exception {
    Phone.microphone(tone(1));
    sign("ada");
    phone.site.sockets = phone.site.polling = false;
    phone.call(3, "start", "{\"model\":\"standard\",\"target\":\"yue\"}");
    // At speed 10 the first await covers at least 20 s of app time with no end, and the second
    // finds nativeConnectFailed within the next 10 s.
    assertNull(await("nativeEnd", 20_000, 10));
    assertEquals("nativeConnectFailed", await("nativeEnd", 10_000, 10).get("reason"));
  }

  @Test public void creditHoldsAudioAndStopWaitsForTrailingAudio() throws Exception {
    Phone.microphone(tone(3));
    String recording = start("ada").getString("recording");
    phone.pass(500);
    // With zero credit the site accepts no more audio, so its byte count stays flat over the next
    // 700 ms.
    phone.site.credit = 0;
    phone.pass(700);
    int heard = phone.site.audio(recording).length;
    phone.pass(700);
    assertEquals(heard, phone.site.audio(recording).length);
    assertEquals(true, phone.call(9, "stop", "{}").get("value"));
    // Stop is accepted but done is held back while audio still waits to be sent.
    assertNull(await("done", 1000, 1));
    phone.site.credit = 32000;
    JSONObject done = await("done", 5000, 1);
    // More than 20000 bytes, so 10000 samples or 0.625 s, arrived after the credit returned.
    assertTrue(done.getLong("samples") * 2 > heard + 20_000);
  }

  @Test public void acksMustMoveForwardWithinCapture() throws Exception {
    Phone.microphone(tone(8));
    // An ack at zero moves backwards after the two acks already seen, and 99999999 samples is far
    // beyond the 8 s (128000 samples) of tone captured; each must end the recording as a failure.
    for (String samples : new String[] { "0", "99999999" }) {
      start("ada");
      assertNotNull(await("ack", 2000, 1));
      assertNotNull(await("ack", 2000, 1));
      // The recorder's socket is private, so the forged ack is handed straight to its onMessage by
      // reflection.
      java.lang.reflect.Field socket = Recorder.class.getDeclaredField("socket");
      socket.setAccessible(true);
      ((WebSocketClient) socket.get(Recorder.active)).onMessage("{\"type\":\"ack\",\"samples\":" + samples + "}");
      assertEquals("nativeFailure", await("nativeEnd", 2000, 1).get("reason"));
      // Lets the ended recording shut down before the next round starts.
      phone.pass(200);
    }
  }

  @Test public void limitAndAdmissionNoticesEndTheRecording() throws Exception {
    Phone.microphone(tone(5));
    // Account lim gets a one-second limit, so the recording must stop after at least 16000
    // samples.
    SiteServer.start().limit("lim", 1);
    start("lim");
    assertEquals(1, await("limit", 3000, 1).getInt("seconds"));
    assertTrue(await("done", 3000, 1).getLong("samples") >= 16000);
    start("eve");
    phone.site.signOut("eve");
    // With sockets off and the connection dropped, the reconnect meets the signed-out account and
    // is refused.
    phone.site.sockets = false;
    phone.site.drop();
    assertEquals("account_unavailable", await("admission-error", 5000, 1).get("code"));
    assertNull(Recorder.active);
  }

  @Test public void microphoneDeniedMutedAndLost() throws Exception {
    // With null the microphone delivers no bytes, so the recorder stays waiting for audio.
    Phone.microphone(null);
    sign("ada");
    assertEquals(true, phone.call(3, "start", "{\"model\":\"standard\",\"target\":\"yue\"}").get("value"));
    assertEquals("waitingMic", await("nativeState", 2000, 1).get("state"));
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    // At speed 5 the 12 s wait takes about 2.4 s of real time.
    assertEquals("nativeMicDenied", await("nativeEnd", 12_000, 5).get("reason"));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    phone.pass(200);
    RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setMicrophoneMute(true);
    Phone.microphone(tone(1));
    start("ada");
    assertEquals("nativeMicMuted", await("nativeEnd", 12_000, 5).get("reason"));
    assertEquals("nativeMicMuted", Recorder.lastResult.get("reason"));
    RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setMicrophoneMute(false);
    phone.pass(200);
    int[] reads = { 0 };
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // Ten full reads of byte 9, then -3 (AudioRecord.ERROR_INVALID_OPERATION) on every read
        // after.
        if (++reads[0] > 10) return -3;
        Arrays.fill(data, offset, offset + size, (byte) 9);
        return size;
      }
    });
    assertNotNull(start("ada"));
    assertEquals("nativeMicLost", await("nativeEnd", 3000, 1).get("reason"));
  }

  @Test public void unconfirmedAudioIsCappedAt90Seconds() throws Exception {
    byte[] second = tone(1);
    int[] at = { 0 };
    // Loops the one-second tone and fills every read at once with no real-time pacing, so audio
    // piles up quickly.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) data[offset + i] = second[at[0]++ % second.length];
        return size;
      }
    });
    sign("ada");
    // A stalled site confirms nothing, so all captured audio stays unconfirmed until the cap ends
    // the recording.
    phone.site.stalled = true;
    String recording = start("ada").getString("recording");
    assertEquals("nativeEnded", await("nativeEnd", 20_000, 1).get("reason"));
    phone.pass(200);
    JSONObject meta = phone.call(3, "draftMeta", "{\"recording\":\"" + recording + "\"}").getJSONObject("value");
    // More than 89 s of 16 kHz samples, 1424000, were kept in the draft before the cap stopped it.
    assertTrue(meta.getLong("total") > 16000L * 89);
  }
}
