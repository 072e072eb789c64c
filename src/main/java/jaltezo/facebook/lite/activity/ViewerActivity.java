package jaltezo.facebook.lite.activity;

/**
 * Shows photos, links and message links opened from the {@link jaltezo.facebook.lite.fragment.WebViewFragment}.
 */
public class ViewerActivity extends BaseActivity {

    public static boolean isPhotoViewerShowing;

    public void openOuterLink(String url) {
    }
}
