/*
 * The intent action picks one of two screens. "view_photo" builds a pager of PhotoViewerFragment
 * pages over the "photo_url" list, plus an optional comments button. Any other action adds one
 * WebViewFragment for the single url in the "photo_url" extra, after share extras are stored in
 * the inherited imagePaths or videoPath. The static isPhotoViewerShowing and
 * PhotoViewerFragment.photoUrl hold the photo viewer's state for other code; only the photo branch
 * sets them in onCreate and clears them in onDestroy.
 */
package jaltezo.facebook.lite.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.fragment.PhotoViewerFragment;
import jaltezo.facebook.lite.fragment.WebViewFragment;

/**
 * Shows photos (view_photo), or hosts a {@link WebViewFragment} on a link (view_link) or a chat (view_message_link).
 */
public class ViewerActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance: it is true from a photo viewer's onCreate until a
     * photo viewer's onDestroy.
     */
    public static boolean isPhotoViewerShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ("view_photo".equals(intent.getAction())) {
            isPhotoViewerShowing = true;
            setTitle(intent.getCharSequenceExtra("title_key"));
            setContentView(R.layout.activity_photo_viewer);
            // The list must be present and must hold start_position, since getCount, getItem and
            // the get(start) below index into it directly.
            final ArrayList<String> photoUrls = intent.getStringArrayListExtra("photo_url");
            ViewPager pager = findViewById(R.id.photo_pager);
            // A state pager keeps fragments only for pages near the one in view, and builds each
            // page from its url when that page comes near.
            pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return PhotoViewerFragment.newInstance(photoUrls.get(position));
                }

                @Override
                public int getCount() {
                    return photoUrls.size();
                }
            });
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the shared photoUrl on the page the user sees as they swipe.
                    PhotoViewerFragment.photoUrl = photoUrls.get(position);
                }
            });
            int start = intent.getIntExtra("start_position", 0);
            pager.setCurrentItem(start);
            // Set by hand because for start 0 the pager is already on page 0 and reports no
            // selection, so onPageSelected would not run.
            PhotoViewerFragment.photoUrl = photoUrls.get(start);

            final String commentLink = intent.getStringExtra("comment_link");
            if (!Utils.isEmpty(commentLink)) {
                Button comments = findViewById(R.id.comments_button);
                comments.setVisibility(View.VISIBLE);
                // An empty or missing count passes "" into the comments string instead of null.
                comments.setText(getString(R.string.comments, Utils.isEmpty(intent.getStringExtra("comment_count")) ? "" : intent.getStringExtra("comment_count")));
                comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ViewerActivity.this, ViewerActivity.class).setAction("view_link")
                                .putExtra("photo_url", commentLink.startsWith("http") ? commentLink : "https://m.facebook.com" + commentLink));
                    }
                });
            }
        } else {
            // "iszharing" decides whether share_images_key holds a list of image paths or a single
            // video path.
            if ("share_multi_image_action".equals(intent.getStringExtra("iszharing")))
                imagePaths = intent.getStringArrayListExtra("share_images_key");
            else if ("share_video_action".equals(intent.getStringExtra("iszharing")))
                videoPath = intent.getStringExtra("share_images_key");
            // On recreation the fragment manager restores the fragment it already holds, so adding
            // it again would stack a second one.
            if (savedInstanceState == null) {
                WebViewFragment fragment = WebViewFragment.instanciate(intent.getStringExtra("photo_url"));
                fragment.getArguments().putBoolean("is_opening_outer_link", intent.getBooleanExtra("is_opening_outer_link", false));
                // Missing extras give id 0 and a non-group chat.
                fragment.getArguments().putLong(WebViewFragment.ID_KEY, intent.getLongExtra("user_id", 0));
                fragment.getArguments().putBoolean(WebViewFragment.IS_GROUP_KEY, intent.getBooleanExtra("is_group", false));
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only the photo branch set these statics, so only that branch clears them.
        if ("view_photo".equals(getIntent().getAction())) {
            isPhotoViewerShowing = false;
            PhotoViewerFragment.photoUrl = null;
        }
        super.onDestroy();
    }

    /**
     * Opens an outside link in a second viewer, in which links load in place.
     */
    public void openOuterLink(String url) {
        // onCreate copies is_opening_outer_link into the new fragment's arguments.
        startActivity(new Intent(this, ViewerActivity.class).setAction("view_link")
                .putExtra("photo_url", url).putExtra("is_opening_outer_link", true));
    }
}
