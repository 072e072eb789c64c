/*
 * Posts a form to the message upload path that carries only the page params and no file. The
 * outcome is kept both in preferences and in a static flag. Any exception, a network failure
 * included, counts as not accepted.
 */
package jaltezo.facebook.lite.service;

import android.app.IntentService;
import android.content.Intent;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.MultipartBody;
import okhttp3.Response;

/**
 * Checks that the site accepts an upload request with the saved params, so that the message FAB can show.
 */
public class TestAPIService extends IntentService {

    public TestAPIService() {
        super("TestAPIService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean accepted;
        // Built by the same request method as real uploads, so params carried in the intent
        // override the saved ones.
        try (Response response = Utils.client.newCall(UploadService.request(UploadService.MESSAGE_UPLOAD_PATH,
                new MultipartBody.Builder().setType(MultipartBody.FORM), intent)).execute()) {
            // Accepted only for an HTTP status from 200 to 299.
            accepted = response.isSuccessful();
        } catch (Exception e) {
            accepted = false;
        }
        AppPreferences.setTestedUploadAPI(accepted);
        FacebookLightApplication.isApiOke = accepted;
    }
}
