package jaltezo.facebook.lite.service;

import android.app.IntentService;
import android.content.Intent;

public class TestMessageUrlService extends IntentService {

    public TestMessageUrlService() {
        super("TestMessageUrlService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
