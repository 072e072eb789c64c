/*
 * Intents are handled one at a time on the IntentService worker thread. The action picks the form:
 * send_attachment goes to the message upload path with recipient fields, and every other action
 * goes to the comment path. Files are read from content uris into memory, while a GIF is first
 * downloaded from its url. The user learns the outcome only from a toast.
 */
package jaltezo.facebook.lite.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads attachments to the site: files to a chat, photos, videos and GIFs to a comment.
 * Each is one multipart POST with the file, the page's params and the saved cookie.
 */
public class UploadService extends IntentService {

    public static final String SEND_ATTACHMENT = "send_attachment";
    public static final String COMMENT_ATTACHMENT = "comment_attachment";
    public static final String COMMENT_GIFS = "comment_gifs";
    public static final String MESSAGE_UPLOAD_PATH = "/messages/upload/";
    public static final String COMMENT_PATH = "/a/comment.php";

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // This default covers COMMENT_ATTACHMENT, COMMENT_GIFS and any other action.
            String path = COMMENT_PATH;
            if (SEND_ATTACHMENT.equals(intent.getAction())) {
                path = MESSAGE_UPLOAD_PATH;
                body.addFormDataPart("to", intent.getStringExtra("partner_id"));
                body.addFormDataPart("type", intent.getStringExtra("partner_type"));
            } else {
                body.addFormDataPart("ft_ent_identifier", intent.getStringExtra("comment_gifs_id"));
                // The parent comment id is sent only when the intent carries one.
                if (!Utils.isEmpty(intent.getStringExtra("comment_gifs_parent_id")))
                    body.addFormDataPart("parent_comment_id", intent.getStringExtra("comment_gifs_parent_id"));
            }
            if (COMMENT_GIFS.equals(intent.getAction())) {
                // The GIF is downloaded whole into memory and sent as comment.gif. Its response is
                // closed before the upload starts.
                try (Response gif = Utils.client.newCall(new Request.Builder().url(intent.getStringExtra("file_path")).build()).execute()) {
                    if (!gif.isSuccessful())
                        throw new IOException("no gif at " + intent.getStringExtra("file_path"));
                    body.addFormDataPart("file", "comment.gif", RequestBody.create(MediaType.parse("image/gif"), gif.body().bytes()));
                }
            } else {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra("uris");
                for (Uri uri : uris)
                    body.addFormDataPart("file", uri.getLastPathSegment(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), read(uri)));
            }
            // A non-2xx reply is turned into an exception, so network errors and refused uploads
            // share the one failure toast.
            try (Response response = Utils.client.newCall(request(path, body, intent)).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("upload refused: " + response.code());
            }
            toast(R.string.upload_done);
        } catch (Exception e) {
            toast(R.string.upload_failed);
        }
    }

    /**
     * @return the POST of the body to the site's path, with the page's params (from the intent, else the saved
     * ones) and the saved cookie
     */
    static Request request(String path, MultipartBody.Builder body, Intent intent) {
        // Adds the params to the caller's builder after its other parts. Each builder should pass
        // through here only once, or the fields would repeat.
        body.addFormDataPart("fb_dtsg", param(intent, "fbdtsg_key", AppPreferences.getFbdtsg()))
                .addFormDataPart("privacyx", param(intent, "priva_key", AppPreferences.getPrivacy()))
                .addFormDataPart("ajax", param(intent, "ajax_key", AppPreferences.getAjax()))
                .addFormDataPart("rev", param(intent, "rev_key", AppPreferences.getRev()));
        // The site's base url from preferences plus the path, e.g. the base followed by
        // "/a/comment.php".
        return new Request.Builder().url(AppPreferences.getSiteUrl() + path)
                .header("Cookie", AppPreferences.getCookie()).post(body.build()).build();
    }

    private static String param(Intent intent, String key, String saved) {
        // A missing or empty extra falls back to the saved value; with no "fbdtsg_key" extra, for
        // example, AppPreferences.getFbdtsg() is sent.
        return Utils.isEmpty(intent.getStringExtra(key)) ? saved : intent.getStringExtra(key);
    }

    private byte[] read(Uri uri) throws IOException {
        // The whole file is held in memory, so a large video costs its full size.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count; (count = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, count);
            return bytes.toByteArray();
        }
    }

    private void toast(final int message) {
        // onHandleIntent runs off the main thread and a Toast needs a Looper thread, so the toast
        // is posted to the main looper. It uses the application context because the service stops
        // once the intent is done.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
