/*
 * Covers what MainActivity opens on behalf of the page: calls made on the "adv" interface start
 * ViewerActivity for photos, links and chats, a player for videos, or VideoCallActivity for calls.
 * Each test reads the intent the main activity started and builds the next activity from it, so
 * the extras the first activity packs are the ones the second reads. The static photo viewer state
 * and the permission results are driven by hand to cover both the allowed and refused paths.
 */
package jaltezo.facebook.lite.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.fragment.PhotoViewerFragment;
import jaltezo.facebook.lite.fragment.UrlFragment;
import jaltezo.facebook.lite.fragment.WebViewFragment;

import static jaltezo.facebook.lite.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ViewerActivity viewer(Intent intent) {
        // Builds the activity from the intent and drains the looper so its first page load has
        // run.
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    @Test
    public void photosOpenInAPagerOnceAtATime() {
        MainActivity activity = main();
        adv(activity).openPhoto2(new String[]{"https://cdn.example/1.jpg", "https://cdn.example/2.jpg"}, 5, "Album");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        ViewPager pager = controller.get().findViewById(R.id.photo_pager);
        // Given two urls and 5 as the position, the pager is expected to open at item 0.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Album", controller.get().getTitle());
        assertEquals("https://cdn.example/1.jpg", PhotoViewerFragment.photoUrl);
        pager.setCurrentItem(1);
        // PhotoViewerFragment.photoUrl follows the page the pager shows.
        assertEquals("https://cdn.example/2.jpg", PhotoViewerFragment.photoUrl);

        adv(activity).openPhoto("https://cdn.example/3.jpg", "Other");
        // While a photo viewer is showing, another openPhoto starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.destroy();
        // Destroying the viewer clears the showing flag, so the next openPhoto starts a new
        // viewer.
        assertFalse(ViewerActivity.isPhotoViewerShowing);

        adv(activity).openPhoto("/photo.php?fbid=3", "Photo", "#!/comments/3", "12");
        ViewerActivity photo = viewer(shadowOf(activity).getNextStartedActivity());
        Button comments = photo.findViewById(R.id.comments_button);
        assertTrue(comments.getText().toString().contains("12"));
        comments.performClick();
        Intent link = shadowOf(photo).getNextStartedActivity();
        assertEquals("view_link", link.getAction());
        // The comments button shows the count and opens a view_link intent with "#!" dropped and
        // the site root put in front of the path.
        assertEquals("https://m.facebook.com/comments/3", link.getStringExtra("photo_url"));
    }

    @Test
    public void fullSizePhotoShowsInADialog() {
        MainActivity activity = main();
        adv(activity).openPhoto("/photo/view_full_size/?fbid=9&ref=x", "Photo");
        idle();
        UrlFragment dialog = (UrlFragment) fragment(activity).getChildFragmentManager().findFragmentByTag("urlFragment");
        // A full-size photo path opens in the web view fragment's child dialog instead of a new
        // activity, with the "&ref=x" part dropped from the loaded url.
        assertEquals("https://m.facebook.com/photo/view_full_size/?fbid=9", ((WebView) dialog.getView()).getUrl());
    }

    @Test
    public void linksOpenInViewersAndOutsideLinksInASecondOne() {
        MainActivity activity = main();
        adv(activity).openLink("#!/groups/1");
        ViewerActivity viewer = viewer(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://m.facebook.com/groups/1", webView(viewer).getUrl());

        set("open_links_in_browser", true);
        // With open_links_in_browser on, an outside link clicked in a viewer is taken over and
        // sent to a second viewer flagged as an outer link.
        assertTrue(client(viewer).shouldOverrideUrlLoading(webView(viewer), "https://example.org/x"));
        Intent outer = shadowOf(viewer).getNextStartedActivity();
        assertTrue(outer.getBooleanExtra("is_opening_outer_link", false));
        ViewerActivity second = viewer(outer);
        assertEquals("https://example.org/x", webView(second).getUrl());
        // The flagged viewer lets its own web view follow further links, so outside links don't
        // keep opening new viewers.
        assertFalse(client(second).shouldOverrideUrlLoading(webView(second), "https://example.org/y"));
    }

    @Test
    public void messageLinksCarryThePartnerAndSharedPhotos() {
        MainActivity activity = main();
        activity.getImagePaths().add("file:///shared/1.jpg");
        FacebookLightApplication.isSharingImage = true;
        // Image paths on the main activity travel with the message link only while isSharingImage
        // is true, so the flag is set just around this call.
        adv(activity).openMessageLink("/messages/read/?tid=42", "42", 1);
        FacebookLightApplication.isSharingImage = false;
        ViewerActivity viewer = viewer(shadowOf(activity).getNextStartedActivity());
        WebViewFragment chat = fragment(viewer);
        // The "42" passed in becomes the partner id, and the third argument 1 marks the chat as a
        // group one.
        assertEquals(42, chat.returnPartnerId());
        assertTrue(chat.isGroupChat());
        assertEquals(Arrays.asList("file:///shared/1.jpg"), viewer.getImagePaths());
    }

    @Test
    public void videosPlayInThePlayer() {
        MainActivity activity = main();
        adv(activity).openVideo("https://video.example/v.mp4", "Clip");
        idle();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("Clip", play.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void callsAskForPermissionsThenOpenTheCallPage() {
        MainActivity activity = main();
        WebViewFragment fragment = fragment(activity);
        fragment.call(false);
        // Without a chat page open, a call only shows the not-available notice.
        assertEquals(activity.getString(R.string.video_call_not_available_yet), ShadowToast.getTextOfLatestToast());

        open(activity, "https://m.facebook.com/messages/read/?tid=200");
        fragment.call(true);
        // The fragment's request reaches the activity with the fragment's index in the upper 16
        // bits, so masking with 0xffff recovers the request code the fragment used.
        assertEquals(WebViewFragment.PERMISSION_REUQEST_AUDIO_CALL, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);
        fragment.onRequestPermissionsResult(WebViewFragment.PERMISSION_REUQEST_AUDIO_CALL, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result shows the permission notice and starts nothing.
        assertEquals(activity.getString(R.string.video_call_permission), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // With both audio permissions granted, the granted result starts VideoCallActivity.
        fragment.onRequestPermissionsResult(WebViewFragment.PERMISSION_REUQEST_AUDIO_CALL, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0);
        // The peer id comes from the chat's tid of 200, and the audio call asked for with
        // call(true) adds audio_only=1.
        assertEquals(VideoCallActivity.CALL_URL + "?peer_id=200&is_group=0&audio_only=1", webView.getUrl());
        MediaRequest callPage = new MediaRequest(VideoCallActivity.CALL_URL), other = new MediaRequest("https://example.org/");
        shadowOf(webView).getWebChromeClient().onPermissionRequest(callPage);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(other);
        assertTrue(Arrays.asList(callPage.granted).containsAll(Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)));
        // The call page's origin gets both capture resources, while any other origin is denied.
        assertTrue(other.denied);
    }
}
