/*
 * Each page is a WebView that loads the url from its arguments. withUrl and zoomableView are
 * shared with UrlFragment, so both keep the url under WebViewFragment.URL_KEY. photoUrl is set and
 * cleared by ViewerActivity, not by this fragment.
 */
package jaltezo.facebook.lite.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows one photo, zoomable.
 */
public class PhotoViewerFragment extends Fragment {

    /** the photo on screen */
    public static String photoUrl;

    public static PhotoViewerFragment newInstance(String url) {
        return withUrl(new PhotoViewerFragment(), url);
    }

    /**
     * @return the fragment, given the url to show
     */
    static <T extends Fragment> T withUrl(T fragment, String url) {
        Bundle bundle = new Bundle();
        // The view reads the url back from the arguments, which survive fragment recreation.
        bundle.putString(WebViewFragment.URL_KEY, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return zoomableView(getActivity(), getArguments().getString(WebViewFragment.URL_KEY));
    }

    /**
     * @return a web view that shows the url, fitted to the screen and zoomable
     */
    static WebView zoomableView(Context context, String url) {
        WebView webView = new WebView(context);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        // Overview mode with a wide viewport opens the content zoomed out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);
        return webView;
    }
}
