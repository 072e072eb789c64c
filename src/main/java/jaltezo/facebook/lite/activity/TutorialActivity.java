package jaltezo.facebook.lite.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.util.AppPreferences;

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

    public static void fetchRemoteConfig(Context context) {
    }
}
