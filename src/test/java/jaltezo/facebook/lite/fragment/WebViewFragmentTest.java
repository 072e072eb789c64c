/*
 * Robolectric tests that drive the WebView fragment inside MainActivity by calling its
 * WebViewClient, WebChromeClient, download listener and JavaScript bridge directly, rather than
 * loading real pages. Each test writes preferences with set(...) before main() builds the
 * activity, because settings such as images, font and night mode are expected to be applied by the
 * time the first page opens. Results are read back in three ways: from recorded WebView calls
 * (last loaded URL, reload and goBack counts, last evaluated script), from Robolectric shadows for
 * intents, dialogs, toasts, downloads and permissions, and from AppPreferences and static
 * FacebookLightApplication fields. Tests that raise the static isApiOke flag lower it again before
 * they end.
 */
package jaltezo.facebook.lite.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import com.github.clans.fab.FloatingActionButton;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.activity.MainActivity;
import jaltezo.facebook.lite.activity.TutorialActivity;
import jaltezo.facebook.lite.activity.ViewerActivity;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static jaltezo.facebook.lite.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the Android framework on the JVM, so activities, the WebView and system
 * services below are Robolectric shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Intents started from the application context, such as the in-app browser, show up on this
     * shadow. Intents started by the activity itself show up on shadowOf(activity) instead.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pageOpensWithImageFontAndNightSettings() {
        set("load_images", false);
        set("font", "large_font");
        set("night_mode", true);
        // The preferences must be written before main() creates the activity, since the test
        // expects them to be in effect on the first load of the news feed.
        MainActivity activity = main();
        assertEquals(FacebookLightApplication.FB_NEWSFEED_URL, web(activity).getLastLoadedUrl());
        assertFalse(webView(activity).getSettings().getLoadsImagesAutomatically());
        // The test pins large_font to a text zoom of 135 percent.
        assertEquals(135, webView(activity).getSettings().getTextZoom());
        // Night mode is expected to set an opaque black background: alpha FF with red, green and
        // blue all zero.
        assertEquals(0xFF000000, web(activity).getBackgroundColor());
    }

    @Test
    public void siteLinksStayAndOthersAreRouted() {
        MainActivity activity = main();
        // Returning false lets the WebView load the URL itself, so m.facebook.com and
        // messenger.com links stay inside.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://m.facebook.com/groups/1"));
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://www.messenger.com/t/1"));
        // The URL is routed out even though its query contains l.facebook.com, so the match must
        // depend on the host and not on any substring of the URL.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.org/?next=l.facebook.com"));
        // The routed link is started from the application context and carries the original URL in
        // the "url" extra.
        assertEquals("https://example.org/?next=l.facebook.com", shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://www.facebook.com/groups/1"));
        idle();
        assertEquals("https://m.facebook.com/groups/1", webView(activity).getUrl());

        // Message URLs lose their query (pageNum=2 here) and their trailing slash, so the WebView
        // lands on /messages.
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://m.facebook.com/messages/?pageNum=2");
        idle();
        assertEquals("https://m.facebook.com/messages", webView(activity).getUrl());

        // The dialog close return URL, with its empty fragment, sends the WebView back to the news
        // feed.
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://m.facebook.com/dialog/return/close?#_=_");
        idle();
        assertEquals(FacebookLightApplication.FB_NEWSFEED_URL, webView(activity).getUrl());

        // The messenger install page is swallowed and replaced by the messages page.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://m.facebook.com/messenger/install/"));
        idle();
        assertEquals("https://m.facebook.com/messages", webView(activity).getUrl());
    }

    @Test
    public void outsideLinksAreUnwrappedAndOpenInTheAppBrowserOrTheBrowser() {
        MainActivity activity = main();
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://lm.facebook.com/l.php?u=https%3A%2F%2Fexample.org%2Fa%3Fb%3D1&h=x");
        Intent browser = shadowOf(app).getNextStartedActivity();
        // By default, outside links open in FinestWebViewActivity, started from the application
        // context.
        assertEquals(FinestWebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/a?b=1", browser.getStringExtra("url"));

        set("open_links_in_browser", true);
        // With open_links_in_browser set, the same kind of link goes out as an ACTION_VIEW intent
        // from the activity, carrying the URL as its data.
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.org/b");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/b", view.getDataString());
    }

    @Test
    public void onlyTheSiteGetsMicrophoneCameraAndLocation() {
        MainActivity activity = main();
        // Each MediaRequest records whether the chrome client granted or denied it. The site
        // origin should get both requested resources, and the other origin a denial.
        MediaRequest site = new MediaRequest("https://m.facebook.com/"), other = new MediaRequest("https://example.org/");
        chrome(activity).onPermissionRequest(site);
        chrome(activity).onPermissionRequest(other);
        assertEquals(2, site.granted.length);
        assertTrue(other.denied);

        final List<String> allowed = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                if (allow)
                    allowed.add(origin);
            }
        };
        chrome(activity).onGeolocationPermissionsShowPrompt("https://www.messenger.com/", callback);
        // This origin begins with m.facebook.com, but its host ends in example.org. Because it
        // must be refused, the check has to cover the whole host and not a prefix.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://m.facebook.com.example.org/", callback);
        // The callback keeps only origins invoked with allow true, so the list shows that just the
        // messenger origin was granted.
        assertEquals(Arrays.asList("https://www.messenger.com/"), allowed);
    }

    @Test
    public void photoLinkOpensTheViewer() {
        MainActivity activity = main();
        // A .jpg URL with a query string is treated as a photo: it is handed to ViewerActivity and
        // not loaded in the WebView.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://scontent.example/p/1.jpg?x=2"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer gets the view_photo action and receives the URL as the first element of the
        // photo_url list extra.
        assertEquals("view_photo", intent.getAction());
        assertEquals("https://scontent.example/p/1.jpg?x=2", intent.getStringArrayListExtra("photo_url").get(0));
    }

    @Test
    public void loginPageLogsOut() {
        // A logged-in state is seeded both in AppPreferences and in the WebView cookie store, so
        // that the clearing of each one can be checked.
        AppPreferences.setCookie("c_user=1");
        AppPreferences.setGlobalUserId("1");
        AppPreferences.setTheFirstTime(false);
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        MainActivity activity = main();
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://m.facebook.com/login.php?next=x");
        // After the login page is intercepted, the saved cookie and user id are empty strings, the
        // first-time flag is back on, and no cookie is left for the site.
        assertEquals("", AppPreferences.getCookie());
        assertEquals("", AppPreferences.getGlobalId());
        assertTrue(AppPreferences.isTheFirstTime());
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        // The activity then starts TutorialActivity and finishes itself.
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageStartAndFinishSetTheScreenAndKeepTheUser() {
        MainActivity activity = main();
        // tid=cid.c.A%3AB is a one-to-one chat URL. onPageStarted alone marks the message section
        // and the message screen, and stores the link as the current chat.
        String chat = "https://m.facebook.com/messages/read/?tid=cid.c.100%3A200";
        client(activity).onPageStarted(webView(activity), chat, null);
        assertTrue(activity.isOnMessageSections());
        assertTrue(activity.isOnMessageScreen());
        assertEquals(chat, activity.getCurrentChatLink());
        // isOnNewsfeedSections is a static field, so it is read on the class and not on the
        // activity.
        assertFalse(MainActivity.isOnNewsfeedSections);

        // After the news feed opens, the user id 100 is taken from the c_user cookie, and the
        // whole cookie string is saved to preferences.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100");
        open(activity, FacebookLightApplication.FB_NEWSFEED_URL);
        assertTrue(MainActivity.isOnNewsfeedSections);
        assertFalse(activity.isOnMessageScreen());
        assertEquals("100", AppPreferences.getGlobalId());
        assertTrue(AppPreferences.getCookie().contains("c_user=100"));
        // The last URL loaded is a script that adds a style element with id lmstyle, so the page
        // is restyled after it finishes.
        assertTrue(web(activity).getLastLoadedUrl().contains("style.id = 'lmstyle'"));

        // A page title of Facebook is replaced by the welcome string. Any other title, such as a
        // name, is shown as it is.
        chrome(activity).onReceivedTitle(webView(activity), "Facebook");
        assertEquals(activity.getString(R.string.title_activity_welcome), activity.getTitle());
        chrome(activity).onReceivedTitle(webView(activity), "Ann");
        assertEquals("Ann", activity.getTitle());
    }

    @Test
    public void secondCssIsRestyledThenServedFromCache() throws Exception {
        // Two responses are queued, one that never answers and one with a body. At the end,
        // exactly two requests must have reached the server, which proves the repeated b.css was
        // served from cache.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody("body{margin:0}"));
        server.start();
        set("theme", "youtube_theme");
        AppPreferences.setGlobalUserId("7");
        // resourcesCache is static, so it is cleared here to make the first b.css a real fetch.
        FacebookLightApplication.resourcesCache.clear();
        MainActivity activity = main();
        String css = server.url("/rsrc/b.css").toString();
        // The first stylesheet requested on a page is left to the WebView (a null response); the
        // second one is the one restyled.
        assertNull(client(activity).shouldInterceptRequest(webView(activity), server.url("/rsrc/a.css").toString()));
        // The restyled sheet begins with the server body, adds the theme rules (youtube_theme
        // brings the #e62118 colour and the MTopBlueBarHeader rule), and ends with the copy_css
        // string.
        String restyled = read(client(activity).shouldInterceptRequest(webView(activity), css));
        assertTrue(restyled.startsWith("body{margin:0}"));
        assertTrue(restyled.contains("MTopBlueBarHeader"));
        assertTrue(restyled.contains("background-color: #e62118"));
        assertTrue(restyled.endsWith(activity.getString(R.string.copy_css)));

        // After a new page start, a.css comes first and b.css second again. The second b.css must
        // return the same text as before.
        client(activity).onPageStarted(webView(activity), FacebookLightApplication.FB_NEWSFEED_URL, null);
        client(activity).shouldInterceptRequest(webView(activity), server.url("/rsrc/a.css").toString());
        assertEquals(restyled, read(client(activity).shouldInterceptRequest(webView(activity), css)));
        assertEquals(2, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void nightModeCssAndCustomIcons() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("p{}"));
        server.start();
        set("night_mode", true);
        MainActivity activity = main();
        // a.css is requested only so that b.css becomes the second sheet on the page, the one that
        // gets restyled.
        client(activity).shouldInterceptRequest(webView(activity), server.url("/a.css").toString());
        String restyled = read(client(activity).shouldInterceptRequest(webView(activity), server.url("/b.css").toString()));
        assertTrue(restyled.contains("background-color: #000000"));
        server.shutdown();

        // URLs under CUSTOME_RESOURCE_PREFIX are answered by the client itself. Here an icon is
        // requested by the lm_ic_messages name.
        WebResourceResponse icon = client(activity).shouldInterceptRequest(webView(activity),
                FacebookLightApplication.CUSTOME_RESOURCE_PREFIX + "lm_ic_messages/icon.png");
        // A PNG file starts with byte 0x89 followed by the letters PNG, so bytes 1 to 3 show that
        // image data came back.
        byte[] png = new byte[4];
        icon.getData().read(png);
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test
    public void downloadsAreNamedByDateOrAskForStorage() {
        MainActivity activity = main();
        // Without storage permission nothing is queued and WRITE_EXTERNAL_STORAGE is requested
        // instead; that is why the granted retry becomes request 0.
        web(activity).getDownloadListener().onDownloadStart("https://video.example/v/clip.mp4?x=1", "", "", "video/mp4", 10);
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        web(activity).getDownloadListener().onDownloadStart("https://video.example/v/clip.mp4?x=1", "", "", "video/mp4", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String destination = shadowOf(shadowOf(manager).getRequest(0)).getDestination().getLastPathSegment();
        Calendar now = Calendar.getInstance();
        // The file name starts with the date, using unpadded numbers: month 3 and day 5 give
        // -3-5-, not -03-05-. Calendar.MONTH counts from 0, hence the +1.
        assertTrue(destination, destination.startsWith(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + "-"));
        assertTrue(destination.endsWith(".mp4"));
    }

    @Test
    public void pullToRefreshPageErrorAndFullScreenVideo() {
        MainActivity activity = main();
        WebViewFragment fragment = fragment(activity);
        // With no refreshing_js set, a refresh is a plain reload.
        fragment.onRefresh();
        assertEquals(1, web(activity).getReloadInvocations());
        set("refreshing_js", "javascript:refreshFeed()");
        fragment.onRefresh();
        idle();
        assertEquals("javascript:refreshFeed()", web(activity).getLastEvaluatedJavascript());

        // The first offline error reloads once more, bringing the count to 2. A second error for
        // the same URL does not reload again and shows the bundled error page.
        client(activity).onReceivedError(webView(activity), -2, "offline", FacebookLightApplication.FB_NEWSFEED_URL);
        assertEquals(2, web(activity).getReloadInvocations());
        client(activity).onReceivedError(webView(activity), -2, "unreachable", FacebookLightApplication.FB_NEWSFEED_URL);
        assertEquals(2, web(activity).getReloadInvocations());
        assertEquals("file:///android_asset/error.html", webView(activity).getUrl());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network puts the device offline; the error page is still shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client(activity).onReceivedError(webView(activity), -2, "offline", FacebookLightApplication.FB_NEWSFEED_URL);
        assertEquals("file:///android_asset/error.html", webView(activity).getUrl());
        // A refresh from the error page reloads the failed URL and not the asset.
        fragment.onRefresh();
        idle();
        assertEquals(FacebookLightApplication.FB_NEWSFEED_URL, webView(activity).getUrl());

        open(activity, "https://m.facebook.com/groups/1");
        // While a full-screen video plays, the container becomes visible, the action bar hides and
        // the fullscreen UI flag is set.
        View video = new View(activity);
        chrome(activity).onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() {
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_layout_container).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Hiding the video reverses all three. The news feed fab stays gone because the current
        // page is a group, not the feed.
        chrome(activity).onHideCustomView();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.webview_layout_container).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.newsfeed_fab).getVisibility());
    }

    @Test
    public void bridgeCountsParamsTextAndStatus() {
        MainActivity activity = main();
        WebViewFragment.WebViewJavaScriptInterface adv = adv(activity);
        // A count such as 9+ is read by its digits, giving 9.
        adv.processNotifCount("9+");
        assertEquals(9, FacebookLightApplication.notificationCount);

        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=5");
        // update_params stores the dtsg and privacy values and saves the current site cookie,
        // including c_user=5.
        adv.update_params("dtsg", "rev", "priv", "ajax");
        assertEquals("dtsg", AppPreferences.getFbdtsg());
        assertEquals("priv", AppPreferences.getPrivacy());
        assertTrue(AppPreferences.getCookie().contains("c_user=5"));

        // Clicked text is copied to the clipboard, and the text_copied toast confirms it.
        adv.onTextClicked("hello");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());

        // A group flag of 1 marks a group chat, and the partner id string "77" is parsed to the
        // int 77.
        adv.setGroupChat(1);
        adv.setPartnerId("77");
        assertEquals(77, fragment(activity).returnPartnerId());
        assertTrue(fragment(activity).isGroupChat());

        activity.setOnMessageScreen(true);
        // The status is applied while a message screen is open. Tags are stripped, so Active
        // <b>now</b> becomes the subtitle Active now, and the name becomes the title.
        adv.onStatusChange("Active <b>now</b>", "Ann");
        idle();
        assertEquals("Active now", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals("Ann", activity.getTitle());
    }

    @Test
    public void bridgeMessageActionsRefreshAndVideos() {
        // Permission is granted up front, so the video download is queued without a permission
        // request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = main();
        WebViewFragment.WebViewJavaScriptInterface adv = adv(activity);
        // Item 0 of the message action dialog copies the message with its tags removed: <b>hi</b>
        // there becomes hi there.
        adv.onMessageClicked("<b>hi</b> there");
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(actions.getListView()).performItemClick(0);
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // refresh from the bridge posts a reload, and warn_refresh only shows the refresh_warning
        // toast.
        adv.refresh();
        idle();
        assertEquals(1, web(activity).getReloadInvocations());
        adv.warn_refresh();
        assertEquals(activity.getString(R.string.refresh_warning), ShadowToast.getTextOfLatestToast());

        // The first click on a video shows no new dialog. The second click asks, and its positive
        // button queues the download and records the URL in askedVideos.
        adv.onVideoClicked("https://video.example/v.mp4");
        assertFalse(ShadowDialog.getLatestDialog() != actions && ShadowDialog.getLatestDialog().isShowing());
        adv.onVideoClicked("https://video.example/v.mp4");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(actions, ask);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://video.example/v.mp4", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
        assertTrue(FacebookLightApplication.askedVideos.contains("https://video.example/v.mp4"));
    }

    @Test
    public void chatPartnersAreParsedFromTheirUrls() {
        // With the user id set to 100, the parser takes the other side of cid.c.100%3A200, giving
        // 200.
        AppPreferences.setGlobalUserId("100");
        MainActivity activity = main();
        WebViewFragment fragment = fragment(activity);
        open(activity, "https://m.facebook.com/messages/read/?tid=cid.c.100%3A200");
        assertEquals(200, fragment.returnPartnerId());
        assertFalse(fragment.isGroupChat());
        // cid.g. marks a group thread, and its whole id is the partner id.
        open(activity, "https://m.facebook.com/messages/read/?tid=cid.g.300");
        assertEquals(300, fragment.returnPartnerId());
        assertTrue(fragment.isGroupChat());
        // A /messages/thread/ID/ path yields the id from that path segment.
        open(activity, "https://m.facebook.com/messages/thread/400/?refid=1");
        assertEquals(400, fragment.returnPartnerId());
        assertFalse(fragment.isGroupChat());
        // For an m.me link, the id 500 is read once the bridge reports that the thread has loaded.
        open(activity, "https://m.me/500/");
        adv(activity).onMessageThreadLoaded();
        idle();
        assertEquals(500, fragment.returnPartnerId());
    }

    @Test
    public void messageFabAndScrollingOnChats() {
        // Without isApiOke the message fab stays hidden on chat pages, so it is raised before the
        // chat opens.
        FacebookLightApplication.isApiOke = true;
        MainActivity activity = main();
        WebViewFragment fragment = fragment(activity);
        open(activity, "https://m.facebook.com/messages/read/?tid=200");
        assertEquals(View.VISIBLE, fragment.messageFab.getVisibility());
        fragment.messageFab.getChildAt(4).performClick(); // the menu button, after the four items
        idle();
        assertTrue(fragment.messageFab.isOpened());
        ((FloatingActionButton) activity.findViewById(R.id.fab_send_photos)).performClick();
        idle();
        assertFalse(fragment.messageFab.isOpened());
        // Send photos closes the menu and starts a picker for result under
        // UPLOAD_IMAGES_MESSAGE_REQUEST_CODE.
        assertEquals(WebViewFragment.UPLOAD_IMAGES_MESSAGE_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        adv(activity).onMessageThreadLoaded();
        idle();
        // Scrolling up to the top of a loaded thread (new y 0, old 40) evaluates a script that
        // clicks #see_older.
        fragment.onScrollChange(0, 0, 0, 40);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("#see_older a"));
        // Leaving through the news feed tab hides the message fab.
        activity.findViewById(R.id.tab_newsfeed).performClick();
        open(activity, FacebookLightApplication.FB_NEWSFEED_URL);
        assertEquals(View.GONE, fragment.messageFab.getVisibility());

        open(activity, "https://m.facebook.com/messages/");
        // On the thread list, scrolling down to y 5000 clicks #see_older_threads instead.
        fragment.onScrollChange(0, 5000, 0, 4000);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("#see_older_threads a"));
        FacebookLightApplication.isApiOke = false;
    }

    @Test
    public void backGoesBackInTheWebViewAndTheUpArrowFollows() {
        MainActivity activity = main();
        web(activity).setCanGoBack(true);
        client(activity).onPageStarted(webView(activity), "https://m.facebook.com/groups/1", null);
        // Once the WebView can go back, a started page shows the up arrow.
        assertNotEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Back goes back in the WebView while it can; after that it finishes the activity.
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsFollowNavigationInsideThePage() {
        // isApiOke is raised only while the chat opens so that the fab appears, then lowered
        // again.
        FacebookLightApplication.isApiOke = true;
        MainActivity activity = main();
        open(activity, "https://m.facebook.com/messages/read/?tid=200");
        FacebookLightApplication.isApiOke = false;
        webView(activity).loadUrl("https://m.facebook.com/photo.php?fbid=1");
        View container = activity.findViewById(R.id.webview_tap_container);
        // A down and an up at the same point, 50 ms apart, make a tap. After the tap on the photo
        // page the fab hides and the photo download button shows.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 50, 0));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.message_fab).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_photo_button).getVisibility());
    }

    @Test
    public void fileInputsGetThePickedFile() {
        MainActivity activity = main();
        // A one-element array lets the anonymous callback hand its result back to the test.
        final Uri[][] picked = new Uri[1][];
        chrome(activity).onShowFileChooser(webView(activity), new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        });
        // The chooser starts an activity for result. A RESULT_OK reply with one data URI reaches
        // the callback as a one-element array.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals(Uri.parse("content://media/7"), picked[0][0]);
    }

    /**
     * \A matches only at the start of input, so the Scanner returns the whole stream as one token.
     * An empty stream would throw NoSuchElementException.
     */
    private static String read(WebResourceResponse response) {
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }
}
