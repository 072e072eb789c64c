package jaltezo.facebook.lite.fragment;

import android.support.v4.app.Fragment;

/**
 * Shows one photo, zoomable.
 */
public class PhotoViewerFragment extends Fragment {

    public static String photoUrl;
}
