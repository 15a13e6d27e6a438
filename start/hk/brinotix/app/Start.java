package hk.brinotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the Android host's part. It starts the site stand-in, launches MainActivity as a
 * launcher does with a signed-in session, lets the splash and entry discovery run and prints the
 * page that the app opened. It then posts each line of the page script (-Dscript) to the app's
 * gsj-native-v1 port and prints every message that the app posts to the page and every activity
 * that it asks the phone to open. A line {"wait": ms} lets that much app time pass; {"open": uri}
 * hands MainActivity a VIEW intent. The microphone plays the 16 kHz mono 16-bit WAV named by -Dwav
 * at real pace, then silence. "$sha256" and "$recording" in a line stand for the digest and the
 * recording that the app last reported, and a content URI that the app hands an activity is opened and its bytes summed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() throws Exception {
    Phone phone = new Phone("demo");
    String wav = System.getProperty("wav");
    if (wav != null) {
      byte[] file = Files.readAllBytes(Paths.get(wav));
      int data = new String(file, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("data") + 8;
      Phone.microphone(java.util.Arrays.copyOfRange(file, data, file.length));
    }
    phone.open();
    System.out.println("opened " + phone.web.getUrl());
    String script = System.getProperty("script");
    if (script == null) return;
    java.util.Map<String, String> seen = new java.util.HashMap<>();
    int toasts = 0;
    Object shown = phone.activity;
    for (String line : Files.readAllLines(Paths.get(script))) {
      if (line.isBlank()) continue;
      // The page names the release and the recording that the app last reported.
      for (java.util.Map.Entry<String, String> value : seen.entrySet()) line = line.replace("$" + value.getKey(), value.getValue());
      JSONObject step = new JSONObject(line);
      System.out.println("page -> " + line);
      if (step.has("wait")) phone.pass(step.getLong("wait"));
      else if (step.has("open")) {
        phone.launch.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(step.getString("open"))));
      } else phone.post(line);
      phone.pass(300);
      if (phone.activity != shown) System.out.println("opened " + (shown = phone.activity).getClass().getSimpleName()
          + " anew on " + phone.web.getUrl());
      if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
      toasts = ShadowToast.shownToastCount();
      for (String message : phone.messages()) {
        System.out.println("page <- " + message);
        JSONObject reply = new JSONObject(message);
        JSONObject value = reply.has("event") ? reply.getJSONObject("event") : reply.optJSONObject("value");
        for (String key : new String[] { "sha256", "recording" })
          if (value != null && !value.optString(key).isEmpty()) seen.put(key, value.getString(key));
      }
      java.util.LinkedList<Intent> opened = new java.util.LinkedList<>();
      for (Intent intent; (intent = shadowOf(phone.activity).getNextStartedActivity()) != null; ) opened.addFirst(intent);
      for (Intent intent : opened) {
        System.out.println("opens " + intent.getAction() + " " + intent.getData() + " "
            + (intent.getExtras() == null ? "" : intent.getExtras()));
        if (intent.getData() == null || !"content".equals(intent.getData().getScheme())) continue;
        try (InputStream in = phone.activity.getContentResolver().openInputStream(intent.getData())) {
          byte[] bytes = in.readAllBytes();
          System.out.printf("  which reads %d bytes, sha256 %s%n", bytes.length, java.util.HexFormat.of()
              .formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes)));
        }
      }
    }
  }
}
