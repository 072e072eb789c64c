/*
 * Drives MainActivity under Robolectric with the helpers of TestApp: each test builds the
 * activity, acts on its views, its menu, its web view client or the "adv" interface the way the
 * page would, drains the looper with idle, and then checks section indexes, view state, loaded
 * urls and scripts, stored preferences and started activities. Some tests write preferences
 * through set or AppPreferences before the activity is built, and the tests that change static
 * fields of FacebookLightApplication put them back to 0 or false when done.
 */
package jaltezo.facebook.lite.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static jaltezo.facebook.lite.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends down, move and up events 10 ms apart on one row at y 300 straight to the web view;
     * fromX 600 and toX 100 make a 500-pixel leftward swipe over 20 ms, which the test expects to
     * move one section forward.
     */
    private void fling(MainActivity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        webView(activity).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        webView(activity).onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        webView(activity).onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 300, 0));
        idle();
    }

    @Test
    public void tabsAndSwipesLoadTheSections() {
        set("tabs_swipe", true);
        MainActivity activity = main();
        activity.findViewById(R.id.tab_notifications).performClick();
        idle();
        // Clicking the notifications tab selects section 3 and loads its anchor.
        assertEquals(3, activity.getCurrentIndex());
        assertTrue(activity.findViewById(R.id.tab_notifications).isSelected());
        assertTrue(web(activity).getLastLoadedUrl().contains("#notifications_jewel"));
        fling(activity, 600, 100);
        assertEquals(4, activity.getCurrentIndex());
        assertTrue(web(activity).getLastLoadedUrl().contains("#bookmarks_jewel"));
        fling(activity, 600, 100);
        // A second leftward fling at section 4 is expected to leave it at 4.
        assertEquals(4, activity.getCurrentIndex());
        activity.setModelIndex(0);
        // After setModelIndex(0), a rightward fling from 100 to 600 is expected to keep section 0
        // and load the feed anchor.
        fling(activity, 100, 600);
        assertEquals(0, activity.getCurrentIndex());
        assertTrue(web(activity).getLastLoadedUrl().contains("#feed_jewel"));
    }

    @Test
    public void countsShowOnTheirTabs() {
        MainActivity activity = main();
        adv(activity).processMessageCount("4");
        adv(activity).processNotifCount("0");
        idle();
        // A count of "4" is put after the messages label with one space, while "0" leaves the
        // notifications label bare.
        assertEquals(activity.getString(R.string.tab_messages) + " 4", ((Button) activity.findViewById(R.id.tab_messages)).getText().toString());
        assertEquals(activity.getString(R.string.tab_notifications), ((Button) activity.findViewById(R.id.tab_notifications)).getText().toString());
        // Resets the static count so later tests start from 0.
        FacebookLightApplication.messageCount = 0;
    }

    @Test
    public void optionsMenuFollowsTheChat() {
        MainActivity activity = main();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Before any chat page is open, the voice call item is hidden.
        assertFalse(menu.findItem(R.id.action_voice_call).isVisible());
        open(activity, "https://m.facebook.com/messages/read/?fbid=9");
        adv(activity).setPartnerId("200");
        idle();
        // Once the page reports a partner id, the toolbar's own menu shows the voice call item.
        assertTrue(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_voice_call).isVisible());
        String chat = "https://m.facebook.com/messages/read/?tid=200";
        open(activity, chat);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_video_call).isVisible());
        assertTrue(menu.findItem(R.id.action_new_group).isVisible());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_mute));
        // Muting stores the current chat's url exactly as loaded, which isThisThreadMuted then
        // matches.
        assertTrue(AppPreferences.isThisThreadMuted(chat));
        adv(activity).onMessageThreadLoaded();
        idle();
        // With the thread muted, the thread-loaded callback shows the mute notice.
        assertEquals(activity.getString(R.string.mute_notification_notice), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_new_message));
        // New message runs a script in the page rather than loading a url.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("dialog/"));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsScreenWritesWhatTheFragmentReads() {
        // The settings screen's preferences write to the default shared preferences, the same
        // store AppPreferences reads, before MainActivity is built.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("theme")).setValue("twitter_theme");
        ((CheckBoxPreference) settings.findPreference("load_images")).setChecked(false);
        MainActivity activity = main();
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://m.facebook.com/groups/1");
        // With load_images off, navigating makes the web view stop loading images automatically.
        assertFalse(webView(activity).getSettings().getLoadsImagesAutomatically());
        open(activity, "https://m.facebook.com/groups/1");
        // The load after the theme choice must carry text that only the chosen theme puts in the
        // url, so this checks the fragment read the new theme.
        assertTrue(web(activity).getLastLoadedUrl().contains("#55acee"));
    }

    @Test
    public void newsfeedFabOpensThePostBox() {
        MainActivity activity = main();
        open(activity, FacebookLightApplication.FB_NEWSFEED_URL);
        View fab = activity.findViewById(R.id.newsfeed_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("document.querySelector('textarea')"));
        open(activity, "https://m.facebook.com/groups/1");
        // The fab is shown only on the news feed and hides again on any other page.
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void drawerShowsTheSavedPhotos() throws Exception {
        MockWebServer server = new MockWebServer();
        Buffer png = new Buffer().readFrom(app.getResources().openRawResource(R.drawable.lm_ic_messages));
        // Two responses, one per photo; clone gives the first its own copy of the bytes, since a
        // body Buffer is used up when it's read.
        server.enqueue(new MockResponse().setBody(png.clone()));
        server.enqueue(new MockResponse().setBody(png));
        server.start();
        MainActivity activity = main();
        ImageView cover = activity.findViewById(R.id.cover_photo);
        assertNull(cover.getDrawable());
        AppPreferences.setCoverPhoto(server.url("/cover.jpg").toString());
        AppPreferences.setProfilePhoto(server.url("/profile.jpg").toString());
        open(activity, FacebookLightApplication.FB_NEWSFEED_URL);
        // The photos come over real HTTP off the main thread, so the loop polls up to 50 times at
        // 100 ms, about 5 seconds, draining the looper each round until the profile photo is set.
        for (int i = 0; i < 50 && ((ImageView) activity.findViewById(R.id.profile_photo)).getDrawable() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertNotNull(cover.getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.profile_photo)).getDrawable());
        server.shutdown();
    }

    @Test
    public void sharedTextGoesToThePostBoxAndMediaToMessages() {
        MainActivity feed = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).setup().get();
        idle();
        // Shared plain text opens the news feed, and once that page finishes the text goes into
        // the page as a quoted string.
        assertEquals(FacebookLightApplication.FB_NEWSFEED_URL, webView(feed).getUrl());
        open(feed, FacebookLightApplication.FB_NEWSFEED_URL);
        assertTrue(web(feed).getLastEvaluatedJavascript().contains("\"look at this\""));

        ArrayList<Uri> images = new ArrayList<>(Arrays.asList(Uri.parse("content://media/1"), Uri.parse("content://media/2")));
        MainActivity media = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)).setup().get();
        idle();
        // Cleared here so the flag set by this share doesn't carry into the steps below or later
        // tests.
        FacebookLightApplication.isSharingImage = false;
        assertEquals("https://m.facebook.com/messages", webView(media).getUrl());
        // Shared images open messages and keep their uris as strings, in the order given.
        assertEquals(Arrays.asList("content://media/1", "content://media/2"), media.getImagePaths());

        media.handleShareToMessages("quote");
        idle();
        assertEquals("https://m.facebook.com/messages", webView(media).getUrl());
        open(media, "https://m.facebook.com/messages/read/?tid=200");
        // The quote stays pending until a chat page loads, and is then filled into the reply box
        // and sent by script.
        assertTrue(ran(media, "target.value = \"quote\"; target.focus(); sendBtn"));
    }

    @Test
    public void keyboardRunningAndCreateCount() {
        int created = AppPreferences.getMainActivityCreateCount();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Each onCreate adds one to the stored create count.
        assertEquals(created + 1, AppPreferences.getMainActivityCreateCount());
        assertTrue(FacebookLightApplication.mainActivityIsRunning);
        View decor = controller.get().getWindow().getDecorView();
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, 900)).build());
        // A bottom inset of 900 counts as the keyboard showing and 40 doesn't, so the cut-off lies
        // between them.
        assertTrue(FacebookLightApplication.isKeyboardShowing);
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, 40)).build());
        assertFalse(FacebookLightApplication.isKeyboardShowing);
        controller.pause();
        // Pausing clears the running flag that resuming set.
        assertFalse(FacebookLightApplication.mainActivityIsRunning);
    }
}
