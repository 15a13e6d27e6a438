package hk.brinotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the Android host's part. It launches MainActivity as a launcher does, lets the splash
 * and entry discovery run, and prints the page that the app opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    FrameLayout frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebView web = (WebView) frame.getChildAt(0);
    for (int i = 0; i < 150 && shadowOf(web).getLastLoadedUrl() == null; i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }
    System.out.println("opened " + shadowOf(web).getLastLoadedUrl());
  }
}
