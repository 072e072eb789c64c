package jaltezo.facebook.lite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Iterator;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The launcher: a welcome the first time, and after a logout; else straight to {@link MainActivity}.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppPreferences.isTheFirstTime()) {
            startMainActivity();
            return;
        }
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setTheFirstTime(false);
                startMainActivity();
            }
        });
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Off the main thread, fetches the remote config and stores each of its keys: .css keys as the files that
     * StringUtils.readInternalFile reads, the others in AppPreferences. A bad answer changes nothing.
     */
    public static Thread fetchRemoteConfig(final Context context) {
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = Utils.client.newCall(new Request.Builder().url(AppPreferences.getRemoteConfigUrl()).build()).execute()) {
                    if (!response.isSuccessful())
                        return;
                    JSONObject config = new JSONObject(response.body().string());
                    SharedPreferences.Editor editor = AppPreferences.preferences().edit();
                    Iterator<String> keys = config.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = config.get(key);
                        if (key.endsWith(".css")) {
                            try (FileOutputStream css = context.openFileOutput(key, Context.MODE_PRIVATE)) {
                                css.write(config.getString(key).getBytes("UTF-8"));
                            }
                        } else if (value instanceof Boolean)
                            editor.putBoolean(key, (Boolean) value);
                        else if (value instanceof Integer)
                            editor.putInt(key, (Integer) value);
                        else if (value instanceof Number)
                            editor.putLong(key, ((Number) value).longValue());
                        else editor.putString(key, String.valueOf(value));
                    }
                    editor.apply();
                    AppPreferences.setLastTimeSyncRemoteCfg(Calendar.getInstance().getTimeInMillis());
                } catch (Exception e) {
                    if (FacebookLightApplication.isDebugging)
                        e.printStackTrace();
                }
            }
        });
        fetch.start();
        return fetch;
    }
}
