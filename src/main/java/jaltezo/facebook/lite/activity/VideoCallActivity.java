package jaltezo.facebook.lite.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * A voice or video call with the chat partner, on the site's call page.
 */
public class VideoCallActivity extends AppCompatActivity {
}
