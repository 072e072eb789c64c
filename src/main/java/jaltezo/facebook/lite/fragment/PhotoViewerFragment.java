package jaltezo.facebook.lite.fragment;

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
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(WebViewFragment.URL_KEY, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView photo = new WebView(getActivity());
        photo.getSettings().setBuiltInZoomControls(true);
        photo.getSettings().setDisplayZoomControls(false);
        photo.getSettings().setLoadWithOverviewMode(true);
        photo.getSettings().setUseWideViewPort(true);
        photo.setBackgroundColor(0xFF000000);
        photo.loadUrl(getArguments().getString(WebViewFragment.URL_KEY));
        return photo;
    }
}
