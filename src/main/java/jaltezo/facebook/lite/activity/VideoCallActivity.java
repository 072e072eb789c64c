/*
 * Loads the call page in a plain WebView built in code. The peer id, group flag and audio-only
 * flag from the starting intent go into the query. The page gets the camera and microphone only
 * when the asking origin passes WebViewFragment.isSiteUrl; any other origin is denied.
 */
package jaltezo.facebook.lite.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jaltezo.facebook.lite.fragment.WebViewFragment;

/**
 * A voice or video call with the chat partner (or group), on the site's call page, which may use the camera and microphone.
 */
public class VideoCallActivity extends AppCompatActivity {

    public static final String CALL_URL = "https://m.facebook.com/videocall/incall/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra("title_key"));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets call audio and video start playing without a tap on the page.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // String.valueOf turns a null origin into the text "null", so the check runs
                // without throwing and the request is judged on that text.
                if (WebViewFragment.isSiteUrl(String.valueOf(request.getOrigin())))
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                else request.deny();
            }
        });
        setContentView(webView);
        // Booleans become 1 or 0, so a group video call gives is_group=1&audio_only=0, and a
        // missing partner id is concatenated as peer_id=null.
        webView.loadUrl(CALL_URL + "?peer_id=" + getIntent().getStringExtra("partner_id_key")
                + "&is_group=" + (getIntent().getBooleanExtra("groupcall", false) ? 1 : 0)
                + "&audio_only=" + (getIntent().getBooleanExtra("voiceonly", false) ? 1 : 0));
    }
}
