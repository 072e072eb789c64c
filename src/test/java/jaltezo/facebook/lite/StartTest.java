package jaltezo.facebook.lite;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jaltezo.facebook.lite.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainLoadsNewsfeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        WebView webView = activity.findViewById(R.id.login_webview);
        assertEquals(FacebookLightApplication.FB_NEWSFEED_URL, shadowOf(webView).getLastLoadedUrl());
    }
}
