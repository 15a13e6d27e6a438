package hk.brinotix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launchShowsSplashThenLoadsHome() throws Exception {
    ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
    FrameLayout frame = (FrameLayout) ((FrameLayout) launch.get().findViewById(android.R.id.content)).getChildAt(0);
    WebView web = (WebView) frame.getChildAt(0);
    assertEquals("GSJ", ((TextView) frame.getChildAt(1)).getText().toString());
    launch.start().resume().visible();
    for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    assertEquals(System.getProperty("gsj.home"), shadowOf(web).getLastLoadedUrl());
    assertEquals(1, frame.getChildCount());
  }
}
