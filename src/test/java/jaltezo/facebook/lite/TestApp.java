/*
 * Helpers the Robolectric tests share: main builds MainActivity and drains the main looper, the
 * lookup methods reach the web view, its shadow, its clients and its "adv" JavaScript interface,
 * and open replays a page load by calling the client's start and finish callbacks by hand.
 * PageShadow keeps the page url apart from scripts run in it, and ran casts the web view's shadow
 * to PageShadow, so it only works while PageShadow is the WebView shadow in use. set writes
 * preferences straight into the store AppPreferences reads.
 */
package jaltezo.facebook.lite;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jaltezo.facebook.lite.activity.MainActivity;
import jaltezo.facebook.lite.custome.SwiftWebView;
import jaltezo.facebook.lite.fragment.WebViewFragment;
import jaltezo.facebook.lite.util.AppPreferences;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's screens under Robolectric and plays the page's side of the web view.
 */
public final class TestApp {

    /** As in a real web view, a javascript: url runs in the page and leaves its url as it is; it keeps every script run. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * Stays null until a url that isn't javascript: has been loaded, so getUrl returns null
         * before that.
         */
        private String pageUrl;
        private final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            // A page url followed by "javascript:f()" leaves getUrl on the page url and adds
            // "javascript:f()" to scripts.
            if (!url.startsWith("javascript:"))
                pageUrl = url;
            else scripts.add(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Scripts run through evaluateJavascript land in the same list as javascript: urls, so
            // ran sees both kinds.
            scripts.add(script);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Forwards with null headers so both loadUrl forms record the url in the same way.
            loadUrl(url, null);
        }

        @Implementation
        @Override
        protected String getUrl() {
            return pageUrl;
        }
    }

    /** a page's request for the microphone and camera; it keeps the app's answer */
    public static class MediaRequest extends PermissionRequest {
        /**
         * granted stays null and denied false until the app answers, so a test can tell a grant, a
         * denial or no answer apart.
         */
        private final String origin;
        public String[] granted;
        public boolean denied;

        public MediaRequest(String origin) {
            this.origin = origin;
        }

        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        public String[] getResources() {
            return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
        }

        public void grant(String[] resources) {
            granted = resources;
        }

        public void deny() {
            denied = true;
        }
    }

    public static MainActivity main() {
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Runs the main looper's tasks due within the next 5 seconds, moving the clock forward, so
        // posts delayed up to that long have run when it returns.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    public static WebViewFragment fragment(FragmentActivity activity) {
        // Only the activity's top-level support fragments are searched, and the first
        // WebViewFragment wins; null when there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof WebViewFragment)
                return (WebViewFragment) fragment;
        return null;
    }

    public static SwiftWebView webView(FragmentActivity activity) {
        return activity.findViewById(R.id.login_webview);
    }

    public static ShadowWebView web(FragmentActivity activity) {
        return shadowOf(webView(activity));
    }

    /** whether a script holding that text ran in the page */
    public static boolean ran(FragmentActivity activity, String text) {
        // A substring match over every script recorded since the web view was created, so a script
        // that ran on an earlier page also counts.
        for (String script : ((PageShadow) web(activity)).scripts)
            if (script.contains(text))
                return true;
        return false;
    }

    public static WebViewClient client(FragmentActivity activity) {
        return web(activity).getWebViewClient();
    }

    public static WebChromeClient chrome(FragmentActivity activity) {
        return web(activity).getWebChromeClient();
    }

    public static WebViewFragment.WebViewJavaScriptInterface adv(FragmentActivity activity) {
        return (WebViewFragment.WebViewJavaScriptInterface) web(activity).getJavascriptInterface("adv");
    }

    /** the page at url starts and finishes loading */
    public static void open(FragmentActivity activity, String url) {
        SwiftWebView webView = webView(activity);
        // loadUrl alone doesn't call the web view client under Robolectric, so both callbacks are
        // called by hand, in the order a real load would make them.
        webView.loadUrl(url);
        client(activity).onPageStarted(webView, url, null);
        client(activity).onPageFinished(webView, url);
        idle();
    }

    /** the next service the app started of that class */
    public static Intent started(Class<?> service) {
        Intent intent;
        // Each call consumes the started services it passes over, so they can't be found by a
        // later call; once none are left the next service is null and getComponent throws.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    public static void set(String key, Object value) {
        // Only booleans keep their type: any other value, a number included, is stored as its
        // text, so this suits keys read with getString or getBoolean but not those read with
        // getInt or getLong, which would throw ClassCastException.
        if (value instanceof Boolean)
            AppPreferences.preferences().edit().putBoolean(key, (Boolean) value).apply();
        else AppPreferences.preferences().edit().putString(key, String.valueOf(value)).apply();
    }
}
