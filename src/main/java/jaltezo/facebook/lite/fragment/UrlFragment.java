/*
 * Uses the same url argument and zoomable web view as the photo pages, inside a DialogFragment.
 */
package jaltezo.facebook.lite.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog that shows one url in a web view.
 */
public class UrlFragment extends DialogFragment {

    public static UrlFragment newInstance(String url) {
        return PhotoViewerFragment.withUrl(new UrlFragment(), url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned view becomes the dialog's content when the fragment is shown as a dialog.
        return PhotoViewerFragment.zoomableView(getActivity(), getArguments().getString(WebViewFragment.URL_KEY));
    }
}
