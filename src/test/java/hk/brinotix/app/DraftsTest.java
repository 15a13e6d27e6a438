/*
 * Checks the local store of unsent recording audio. When the site stops acknowledging, the
 * recorder's audio stays in Drafts, keyed by session and recording. The page can then list drafts,
 * read their metadata, fetch blocks from the acknowledged offset and mark them done. The second
 * test drives Drafts directly to show which stored packet layouts fail to read and which drafts
 * survive finish.
 */
package hk.brinotix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraftsTest {
  @Test public void unacknowledgedAudioComesBackByteForByte() throws Exception {
    // Fake microphone input of four seconds of tone, kept so the stored bytes can be compared with
    // it.
    byte[] pcm = RecorderTest.tone(4);
    Phone.microphone(pcm);
    Phone phone = PageTest.bound("ada");
    phone.call(2, "mic", "{}");
    phone.call(3, "start", "{\"model\":\"standard\",\"target\":\"yue\"}");
    phone.pass(1200);
    // From here the site stops acknowledging, so the audio that follows piles up unacknowledged.
    phone.site.stalled = true;
    phone.pass(1200);
    String recording = Recorder.active.recording;
    // Destroying the recorder leaves the draft in storage, where Site.pending still sees it.
    phone.recorder.destroy();
    phone.recorder = null;
    Context app = RuntimeEnvironment.getApplication();
    assertTrue(Site.pending(app));
    assertEquals(recording, phone.call(4, "drafts", "{}").getJSONArray("value").get(0));
    JSONObject meta = phone.call(5, "draftMeta", "{\"recording\":\"" + recording + "\"}").getJSONObject("value");
    long ack = meta.getLong("ack"), total = meta.getLong("total");
    // Offsets count two-byte samples, so at least 16000 samples must still be unacknowledged.
    assertTrue(ack > 0 && total > ack + 16000 && !meta.getString("key").isEmpty());
    JSONObject block = phone.call(6, "draftBlock",
        "{\"recording\":\"" + recording + "\",\"offset\":" + ack + "}").getJSONObject("value");
    byte[] held = Base64.decode(block.getString("pcm"), Base64.NO_WRAP);
    // A block at sample offset ack starts at byte ack * 2 of the original input and must match it
    // exactly.
    assertArrayEquals(Arrays.copyOfRange(pcm, (int) ack * 2, (int) ack * 2 + held.length), held);
    // end is the offset after the last returned sample. For example, ack 1000 with 640 bytes held
    // gives end 1320.
    assertEquals(ack + held.length / 2, block.getLong("end"));
    // Marking the draft done removes it from the list and clears the pending flag.
    assertEquals(true, phone.call(7, "draftDone", "{\"recording\":\"" + recording + "\"}").get("value"));
    assertEquals(0, phone.call(8, "drafts", "{}").getJSONArray("value").length());
    assertFalse(Site.pending(app));
  }

  @Test public void draftRulesSealingHolesAndFinish() throws Exception {
    new Phone(null);
    Drafts drafts = Drafts.get(RuntimeEnvironment.getApplication());
    byte[] audio = RecorderTest.tone(0.2);
    drafts.create("s", "moved", 1, "k");
    drafts.append("s", "moved", 0, audio);
    drafts.append("s", "moved", 3200, audio);
    // Overwrites the second packet with the first packet's audio, so the stored data no longer
    // matches its place.
    drafts.getWritableDatabase().execSQL(
        "UPDATE packet SET audio=(SELECT audio FROM packet WHERE start=0) WHERE start=3200");
    // Packets at 0 and 6400, with nothing appended at 3200 in between, leave a hole.
    drafts.create("s", "holed", 2, "k");
    drafts.append("s", "holed", 0, audio);
    drafts.append("s", "holed", 6400, audio);
    for (String id : new String[] { "moved", "holed" }) {
      // Reading either broken draft must throw.
      try { drafts.block("s", id, 0); fail(id); } catch (Exception expected) { }
    }
    // Asking under another session returns an empty block instead of throwing.
    assertEquals("", drafts.block("other", "holed", 0).getString("pcm"));
    for (String id : new String[] { "gapped", "whole" }) {
      drafts.create("s", id, 3, "k");
      drafts.append("s", id, 0, audio);
      drafts.confirm(id, 3200);
    }
    // Only the gapped draft records a missing range.
    drafts.gaps("s", "gapped", new JSONArray().put(new JSONObject().put("from", 1).put("to", 2)));
    drafts.finish("s", "gapped");
    drafts.finish("s", "whole");
    // After finish, the whole draft is gone, while the gapped one stays listed beside the two
    // broken drafts.
    assertEquals("[\"gapped\",\"holed\",\"moved\"]", drafts.list("s", "").toString());
  }
}
