package jaltezo.facebook.lite.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.fragment.WebViewFragment;

/**
 * The main screen: the site's sections in one {@link WebViewFragment}.
 */
public class MainActivity extends BaseActivity {

    public static boolean isOnNewsfeedSections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, WebViewFragment.instanciate(FacebookLightApplication.FB_NEWSFEED_URL)).commit();
    }

    public int getCurrentIndex() {
        return 0;
    }

    public void setModelIndex(int index) {
    }

    public void setUpDrawerFacebookImageByWeb() {
    }

    /**
     * Plays the video with the player the user has.
     */
    public void onVideoFragmentInteraction(String title, String url) {
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").putExtra(Intent.EXTRA_TITLE, title));
    }
}
