package jaltezo.facebook.lite.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jaltezo.facebook.lite.R;

/**
 * The user's settings, written to the preferences that {@link jaltezo.facebook.lite.util.AppPreferences} reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
