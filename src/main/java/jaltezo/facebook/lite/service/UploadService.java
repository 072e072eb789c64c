package jaltezo.facebook.lite.service;

import android.app.IntentService;
import android.content.Intent;

public class UploadService extends IntentService {

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
