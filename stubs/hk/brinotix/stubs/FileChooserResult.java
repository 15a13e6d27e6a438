/*
 * Stand-in for the WebView's file chooser result parser, which Robolectric's WebView lacks
 * (FileChooserParams.parseResult needs the WebView provider): a successful result's picked content
 * URIs, as the WebView hands them to the page; null otherwise. Registered for the start and the
 * tests in robolectric.properties.
 */
package hk.brinotix.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResult {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip == null) return data.getData() == null ? null : new Uri[] { data.getData() };
    Uri[] picked = new Uri[clip.getItemCount()];
    for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
    return picked;
  }
}
