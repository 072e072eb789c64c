/*
 * Robolectric tests that drive the app's upload flows end to end against a local MockWebServer:
 * GIF comments, message attachments, shared images, the attachment and post dialogs, and failed
 * uploads. Setup points the "site_url" setting at that server and stores a cookie and a dtsg token
 * that the tests later expect to find in the outgoing requests. Each test triggers a flow from
 * MainActivity, then runStartedService runs the UploadService intent the app started, and the test
 * reads what the server recorded. Responses must be enqueued before the service runs, because
 * MockWebServer hands them out in order, one per request.
 */
package jaltezo.facebook.lite.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.activity.MainActivity;
import jaltezo.facebook.lite.fragment.WebViewFragment;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static jaltezo.facebook.lite.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer site = new MockWebServer();

    @Before
    public void pointAtTheStandIn() throws Exception {
        site.start();
        set("site_url", site.url("").toString().replaceAll("/$", ""));
        // This cookie is asserted verbatim on the comment POST, and "saved_dtsg" is expected in
        // the message upload body, where no dtsg is passed in.
        AppPreferences.setCookie("c_user=100; xs=s");
        AppPreferences.setFbdtsg("saved_dtsg");
    }

    @After
    public void stop() throws Exception {
        site.shutdown();
    }

    /** runs the upload the app started, as Android would */
    private Intent runStartedService() {
        // onHandleIntent is called directly on the test thread with the intent the app started,
        // instead of waiting for Android to start the service.
        Intent intent = started(UploadService.class);
        Robolectric.setupService(UploadService.class).onHandleIntent(intent);
        idle();
        return intent;
    }

    private Uri file(String name, String text) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return Uri.fromFile(file);
    }

    @Test
    public void gifCommentIsPostedToItsComment() throws Exception {
        MainActivity activity = main();
        String gif = site.url("/g.gif").toString();
        fragment(activity).commentGif(gif);
        idle();
        assertTrue(web(activity).getLastLoadedUrl().contains("var gif_url = '" + gif + "'"));

        // Empty comment ids stop the flow with a toast, and no service is started at all.
        adv(activity).commentGif("", "", "dtsg", gif);
        assertEquals("Cannot identify comment to post gif!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // Two responses in order: the first answers the GIF download and the second the comment
        // POST, matching the two takeRequest calls below.
        site.enqueue(new MockResponse().setBody("GIF89a-bytes"));
        site.enqueue(new MockResponse());
        adv(activity).commentGif("123", "45", "page_dtsg", gif);
        assertEquals("comment_gifs", runStartedService().getAction());
        assertEquals("/g.gif", site.takeRequest(5, TimeUnit.SECONDS).getPath());
        RecordedRequest post = site.takeRequest(5, TimeUnit.SECONDS);
        String body = post.getBody().readUtf8();
        assertEquals(UploadService.COMMENT_PATH, post.getPath());
        assertEquals("c_user=100; xs=s", post.getHeader("Cookie"));
        assertTrue(body.contains("123") && body.contains("page_dtsg") && body.contains("GIF89a-bytes"));
        // "45" is passed as the second argument, yet the body is expected to carry no
        // parent_comment_id field.
        assertFalse(body.contains("parent_comment_id"));
    }

    @Test
    public void messageFabSendsFilesAudioAndLocationToThePartner() throws Exception {
        MainActivity activity = main();
        activity.findViewById(R.id.fab_send_files).performClick();
        // With no chat open, the button shows an error dialog rather than a file picker.
        assertEquals(activity.getString(R.string.cannot_send_attachment_error), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // tid=cid.g.300 is expected to yield partner "300" of type "group"; the plain tid=200 in
        // later tests yields "200" and "user".
        open(activity, "https://m.facebook.com/messages/read/?tid=cid.g.300");
        activity.findViewById(R.id.fab_send_files).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returns the written file as if the picker had finished with RESULT_OK, which starts the
        // upload service.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("notes.txt", "file bytes")));
        site.enqueue(new MockResponse());
        runStartedService();
        RecordedRequest post = site.takeRequest(5, TimeUnit.SECONDS);
        String body = post.getBody().readUtf8();
        assertEquals(UploadService.MESSAGE_UPLOAD_PATH, post.getPath());
        assertTrue(body.contains("300") && body.contains("group") && body.contains("file bytes") && body.contains("saved_dtsg"));
        // The success toast is only checked after the POST has been answered.
        assertEquals(activity.getString(R.string.upload_done), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.fab_send_audio).performClick();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Permission and a last known GPS fix are both set before the click, so the button sends a
        // map link with 21.5,105.25 instead of asking for either.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(21.5);
        location.setLongitude(105.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        activity.findViewById(R.id.fab_send_location).performClick();
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("maps?q=21.5,105.25"));
    }

    @Test
    public void sharedImagesAreSentWhenTheChatLoads() throws Exception {
        MainActivity activity = main();
        activity.getImagePaths().add(file("shared.jpg", "image bytes").toString());
        // The flag is set before the thread loads and must be cleared afterwards, so the shared
        // image is not sent a second time.
        FacebookLightApplication.isSharingImage = true;
        open(activity, "https://m.facebook.com/messages/read/?tid=200");
        adv(activity).onMessageThreadLoaded();
        idle();
        assertFalse(FacebookLightApplication.isSharingImage);
        site.enqueue(new MockResponse());
        runStartedService();
        String body = site.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body.contains("200") && body.contains("user") && body.contains("image bytes"));
    }

    @Test
    public void attachmentCommentAndPostDialogs() throws Exception {
        MainActivity activity = main();
        open(activity, "https://m.facebook.com/messages/read/?tid=200");
        adv(activity).openAttachmentDialog("f", "b", "cookie", "tt");
        // Item 0 of the attachment dialog starts the image picker with the message upload request
        // code.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals(WebViewFragment.UPLOAD_IMAGES_MESSAGE_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        adv(activity).commentGraphApi("555", "", "dtsg_c", "cookie", "file", "tt");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("clip.mp4", "video bytes")));
        site.enqueue(new MockResponse());
        runStartedService();
        RecordedRequest post = site.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(UploadService.COMMENT_PATH, post.getPath());
        String body = post.getBody().readUtf8();
        assertTrue(body.contains("555") && body.contains("dtsg_c") && body.contains("video bytes"));

        adv(activity).openPostFacbookGraphDialog("https://example.org/a", "caption", "des", "tt", "id", "https://example.org/a.png");
        idle();
        Uri dialog = Uri.parse(webView(activity).getUrl());
        assertEquals("/dialog/feed", dialog.getPath());
        assertEquals("https://example.org/a", dialog.getQueryParameter("link"));
        // Following the dialog's redirect_uri sends the web view back to the news feed.
        client(activity).shouldOverrideUrlLoading(webView(activity), dialog.getQueryParameter("redirect_uri"));
        idle();
        assertEquals(FacebookLightApplication.FB_NEWSFEED_URL, webView(activity).getUrl());
    }

    @Test
    public void failedUploadsTellTheUserAndSendNothing() throws Exception {
        // Built by hand with no activity, so the service is tested on its own; its file does not
        // exist.
        Intent upload = new Intent(UploadService.SEND_ATTACHMENT).putExtra("partner_id", "200").putExtra("partner_type", "user");
        upload.putParcelableArrayListExtra("uris", new java.util.ArrayList<>(java.util.Arrays.asList(Uri.fromFile(new File(app.getFilesDir(), "gone.jpg")))));
        Robolectric.setupService(UploadService.class).onHandleIntent(upload);
        idle();
        assertEquals(app.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
        // A missing file fails before any request is made.
        assertEquals(0, site.getRequestCount());

        // The same intent is reused with an existing file, so the request now goes out and the 500
        // reply alone makes it fail.
        site.enqueue(new MockResponse().setResponseCode(500));
        upload.putParcelableArrayListExtra("uris", new java.util.ArrayList<>(java.util.Arrays.asList(file("a.txt", "x"))));
        // Without this reset the toast from the first case would satisfy the next assertion.
        ShadowToast.reset();
        Robolectric.setupService(UploadService.class).onHandleIntent(upload);
        idle();
        assertEquals(1, site.getRequestCount());
        assertEquals(app.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
    }
}
