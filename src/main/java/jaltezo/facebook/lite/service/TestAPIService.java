package jaltezo.facebook.lite.service;

import android.app.IntentService;
import android.content.Intent;

public class TestAPIService extends IntentService {

    public TestAPIService() {
        super("TestAPIService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
