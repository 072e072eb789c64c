/*
 * Robolectric tests for work done off the page: fetching the remote config, probing the upload API
 * and reading the profile page. A local MockWebServer answers each request with the next queued
 * response, in order. Before each test, the site and config URLs point at that server and the last
 * sync time is set to now; a test that wants a fetch resets it to 0. Effects are checked through
 * AppPreferences, the static isApiOke flag, the scripts the WebView ran and the restyled second
 * stylesheet.
 */
package jaltezo.facebook.lite.service;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.activity.MainActivity;
import jaltezo.facebook.lite.activity.TutorialActivity;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static jaltezo.facebook.lite.TestApp.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test has its own server and queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointAtTheStandIn() throws Exception {
        server.start();
        set("site_url", server.url("").toString().replaceAll("/$", ""));
        set("remote_config_url", server.url("/config").toString());
        // A fresh sync time keeps the app from fetching config unless a test sets it back to 0.
        AppPreferences.setLastTimeSyncRemoteCfg(System.currentTimeMillis());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        // isApiOke is static, so it is lowered after every test.
        FacebookLightApplication.isApiOke = false;
    }

    /**
     * Restarts the current page so that a.css is first and b.css second, then returns b.css as the
     * client rewrote it. A response for b.css must already be queued.
     */
    private String secondCss(MainActivity activity) {
        client(activity).onPageStarted(webView(activity), webView(activity).getUrl(), null);
        client(activity).shouldInterceptRequest(webView(activity), server.url("/a.css").toString());
        return new Scanner(client(activity).shouldInterceptRequest(webView(activity), server.url("/b.css").toString()).getData()).useDelimiter("\\A").next();
    }

    @Test
    public void remoteConfigIsStoredAfterAPageAndUsed() throws Exception {
        // Each config key lands in a preference: the scripts, the feed URL, the chat user agent,
        // the message options, and CSS that replaces the built-in theme.
        server.enqueue(new MockResponse().setBody("{\"refreshing_js\": \"javascript:refreshIt()\", \"default_js\": \"javascript:tidy()\","
                + " \"js_observer\": \"observe()\", \"handle_video_js\": \"videos()\", \"permission_js\": \"permit()\","
                + " \"photo_single_expand_js\": \"expand()\", \"setup_comment_upload_js\": \"javascript:comments()\", \"upload_by_graph_api\": true,"
                + " \"default_newsfeed_url\": \"https://m.facebook.com/?sk=h_chr\", \"message_tab_user_agent\": \"ChatAgent\","
                + " \"message_options\": 1, \"all_others_style_notop.css\": \"#remote{}\"}"));
        server.enqueue(new MockResponse().setBody("p{}"));
        // A sync time of 0 makes opening a page start a background fetch.
        AppPreferences.setLastTimeSyncRemoteCfg(0);
        set("open_posts_in_new_tab", true);
        MainActivity activity = main();
        open(activity, "https://m.facebook.com/groups/1");
        // Polls up to 50 times, 100 ms apart (about 5 seconds), until the fetch stamps a sync
        // time.
        for (int i = 0; i < 50 && AppPreferences.getLastTimeSyncRemoteCfg() == 0; i++)
            Thread.sleep(100);
        assertEquals("/config", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(1, AppPreferences.getMessageOptions());
        String css = secondCss(activity);
        // The remote CSS replaces the built-in rules, which would contain MTopBlueBarHeader.
        assertTrue(css.contains("#remote{}") && !css.contains("MTopBlueBarHeader"));

        open(activity, "https://m.facebook.com/messages/");
        for (String script : new String[]{"javascript:tidy()", "observe()", "videos()", "permit()", "comments()"})
            assertTrue(script, ran(activity, script));
        fragment(activity).onRefresh();
        activity.findViewById(R.id.download_photo_button).performClick();
        fragment(activity).chuyenSangNewsFeed(null);
        idle();
        assertTrue(ran(activity, "javascript:refreshIt()") && ran(activity, "expand()") && ran(activity, "https://m.facebook.com/?sk=h_chr"));
        // Opening a chat switches the user agent to message_tab_user_agent.
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://m.facebook.com/messages/read/?tid=200");
        assertEquals("ChatAgent", webView(activity).getSettings().getUserAgentString());
    }

    @Test
    public void badConfigAnswersChangeNothing() throws Exception {
        // A truncated JSON body and a 500 answer are both ignored: nothing is stored, and the sync
        // time stays at 0.
        server.enqueue(new MockResponse().setBody("{\"refreshing_js\": "));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"refreshing_js\": \"x\"}"));
        AppPreferences.setLastTimeSyncRemoteCfg(0);
        // join() waits for each fetch to finish before the checks run.
        TutorialActivity.fetchRemoteConfig(app).join();
        TutorialActivity.fetchRemoteConfig(app).join();
        assertEquals("", AppPreferences.getRefreshingJs());
        assertEquals(0, AppPreferences.getLastTimeSyncRemoteCfg());
    }

    @Test
    public void acceptedUploadApiShowsTheMessageFab() throws Exception {
        AppPreferences.setFbdtsg("saved_dtsg");
        MainActivity activity = main();
        open(activity, "https://m.facebook.com/messages/read/?tid=200");
        assertEquals(View.GONE, activity.findViewById(R.id.message_fab).getVisibility());
        server.enqueue(new MockResponse());
        // Calling onHandleIntent directly runs the probe on the test thread; its body must carry
        // the saved dtsg.
        Robolectric.setupService(TestAPIService.class).onHandleIntent(started(TestAPIService.class));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("saved_dtsg"));
        assertTrue(FacebookLightApplication.isApiOke);
        assertTrue(AppPreferences.isTestedUploadAPI());
        open(activity, "https://m.facebook.com/messages/read/?tid=201");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_fab).getVisibility());

        // A 403 turns both the flag and the tested preference back off. An empty Intent is enough
        // to run the probe.
        server.enqueue(new MockResponse().setResponseCode(403));
        Robolectric.setupService(TestAPIService.class).onHandleIntent(new Intent());
        assertEquals(2, server.getRequestCount());
        assertFalse(FacebookLightApplication.isApiOke);
        assertFalse(AppPreferences.isTestedUploadAPI());
    }

    @Test
    public void profilePageGivesTheUserNameAndPhotos() throws Exception {
        AppPreferences.setTestedUploadAPI(true);
        MainActivity activity = main();
        open(activity, "https://m.facebook.com/messages/");
        // The profile URL redirects to /ann.lee, and that path becomes the user name. The &amp; in
        // the cover photo src is unescaped to &.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/ann.lee"));
        server.enqueue(new MockResponse().setBody("<div><img class=\"coverPhoto\" src=\"https://cdn.example/c.jpg?a=1&amp;b=2\">"
                + "<img src=\"https://cdn.example/p.jpg\" class=\"profpic img\"></div>"));
        server.enqueue(new MockResponse().setBody("p{}"));
        Robolectric.setupService(TestMessageUrlService.class).onHandleIntent(started(TestMessageUrlService.class));
        assertEquals("ann.lee", AppPreferences.getUSerName());
        assertEquals("https://cdn.example/c.jpg?a=1&b=2", AppPreferences.getCoverPhoto());
        assertEquals("https://cdn.example/p.jpg", AppPreferences.getProfilePhoto());
        assertTrue(AppPreferences.getLastTimeProfilePhoto() > 0);
        // The user name then feeds a CSS selector for links to that profile.
        assertTrue(secondCss(activity).contains("a[href^=\"/ann.lee\"]"));
    }
}
