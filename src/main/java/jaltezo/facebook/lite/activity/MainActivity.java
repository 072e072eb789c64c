package jaltezo.facebook.lite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.fragment.WebViewFragment;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The main screen: five tabs over one {@link WebViewFragment} (news feed, friend requests, messages,
 * notifications, menu), the options menu, the news feed FAB and a drawer with the user's photos.
 */
public class MainActivity extends BaseActivity {

    public static boolean isOnNewsfeedSections;
    private static final int[] TABS = {R.id.tab_newsfeed, R.id.tab_friend_requests, R.id.tab_messages, R.id.tab_notifications, R.id.tab_menu};
    private static final int[] TAB_NAMES = {R.string.tab_newsfeed, R.string.tab_friend_requests, R.string.tab_messages, R.string.tab_notifications, R.string.tab_menu};
    private int currentIndex;
    private final BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMessageCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.increaseMainActivityCreateCount();
        setContentView(R.layout.activity_main);
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setModelIndex(index);
                }
            });
        }
        findViewById(TABS[0]).setSelected(true);
        findViewById(R.id.newsfeed_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewFragment.shareToNewsFeed("");
            }
        });
        IntentFilter counts = new IntentFilter("new_notification");
        counts.addAction("new_newsfeed");
        counts.addAction("new_friend_request");
        counts.addAction("new_message");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(countReceiver, counts, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(countReceiver, counts);
        setUpDrawerFacebookImageByWeb();

        String url = FacebookLightApplication.FB_NEWSFEED_URL;
        if (receiveShared(getIntent()))
            url = "https://m.facebook.com/messages";
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, WebViewFragment.instanciate(url)).commit();
    }

    /**
     * Keeps what another app shares: text for the news feed, images or a video for a chat.
     *
     * @return true when media was shared, which goes to the messages
     */
    private boolean receiveShared(Intent intent) {
        String type = String.valueOf(intent.getType());
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(type)) {
            FacebookLightApplication.sharingTextContent = intent.getStringExtra(Intent.EXTRA_TEXT);
            FacebookLightApplication.isSharing = true;
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && type.startsWith("video/")) {
            videoPath = String.valueOf(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            FacebookLightApplication.isSharingVideo = true;
            return true;
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> streams = new ArrayList<>();
            if (Intent.ACTION_SEND.equals(intent.getAction()))
                streams.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            else streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Parcelable stream : streams)
                imagePaths.add(String.valueOf(stream));
            FacebookLightApplication.isSharingImage = true;
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FacebookLightApplication.mainActivityIsRunning = true;
        updateMessageCount();
    }

    @Override
    protected void onPause() {
        FacebookLightApplication.mainActivityIsRunning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(countReceiver);
        super.onDestroy();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Loads the tab's section in the web view.
     */
    public void setModelIndex(int index) {
        findViewById(TABS[currentIndex]).setSelected(false);
        currentIndex = index;
        findViewById(TABS[index]).setSelected(true);
        boolean kitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (index == 0) {
            if (kitkat) webViewFragment.chuyenSangNewsFeed(null);
            else webViewFragment.chuyenSangNewsFeed43(null);
        } else if (index == 1) {
            if (kitkat) webViewFragment.chuyenSangFriendRequest(null);
            else webViewFragment.chuyenSangFriendRequest43(null);
        } else if (index == 2) {
            if (kitkat) webViewFragment.chuyenSangTinNhan(null);
            else webViewFragment.chuyenSangTinNhan43(null);
        } else if (index == 3) {
            if (kitkat) webViewFragment.chuyenSangNotification(null);
            else webViewFragment.chuyenSangNotification43(null);
        } else {
            if (kitkat) webViewFragment.chuyenSangMenuSetings(null);
            else webViewFragment.chuyenSangMenuSettings43(null);
        }
    }

    /**
     * Shows the counts on their tabs, none for 0.
     */
    @Override
    public void updateMessageCount() {
        int[] counts = {FacebookLightApplication.newsfeedCount, FacebookLightApplication.friendRequestCount,
                FacebookLightApplication.messageCount, FacebookLightApplication.notificationCount, 0};
        for (int i = 0; i < TABS.length; i++)
            ((Button) findViewById(TABS[i])).setText(getString(TAB_NAMES[i]) + (counts[i] > 0 ? " " + counts[i] : ""));
    }

    @Override
    public void hideNewsfeedFAB(boolean hide) {
        findViewById(R.id.newsfeed_fab).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_voice_call).setVisible(onMessageScreen && callReady);
        menu.findItem(R.id.action_video_call).setVisible(onMessageScreen && callReady);
        menu.findItem(R.id.action_new_message).setVisible(onMessageSections);
        menu.findItem(R.id.action_new_group).setVisible(onMessageSections);
        menu.findItem(R.id.action_message_options).setVisible(onMessageSections);
        boolean onChat = onMessageScreen && currentChatLink != null;
        menu.findItem(R.id.action_mute).setVisible(onChat)
                .setTitle(onChat && AppPreferences.isThisThreadMuted(mutedLink()) ? R.string.unmute : R.string.mute);
        return super.onPrepareOptionsMenu(menu);
    }

    private String mutedLink() {
        return currentChatLink.split("&")[0];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_voice_call || id == R.id.action_video_call)
            webViewFragment.call(id == R.id.action_voice_call);
        else if (id == R.id.action_new_message)
            webViewFragment.newMessage();
        else if (id == R.id.action_new_group)
            webViewFragment.newGroup();
        else if (id == R.id.action_message_options)
            webViewFragment.viewMessageOptions();
        else if (id == R.id.action_search) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) webViewFragment.chuyenSangTimKiem(null);
            else webViewFragment.chuyenSangTimKiem43(null);
        } else if (id == R.id.action_mute)
            AppPreferences.setThisThreadMuted(mutedLink(), !AppPreferences.isThisThreadMuted(mutedLink()));
        else if (id == R.id.action_settings)
            startActivity(new Intent(this, SettingsActivity.class));
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Shows the user's name, cover photo and profile photo in the drawer, from the saved urls.
     */
    public void setUpDrawerFacebookImageByWeb() {
        ((TextView) findViewById(R.id.drawer_user_name)).setText(AppPreferences.getUSerName());
        loadPhoto(findViewById(R.id.cover_photo), AppPreferences.getCoverPhoto());
        loadPhoto(findViewById(R.id.profile_photo), AppPreferences.getProfilePhoto());
    }

    private void loadPhoto(final ImageView view, final String url) {
        if (Utils.isEmpty(url) || url.equals(view.getTag()))
            return;
        view.setTag(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = Utils.client.newCall(new Request.Builder().url(url).build()).execute()) {
                    final Bitmap photo = BitmapFactory.decodeStream(response.body().byteStream());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(photo);
                        }
                    });
                } catch (Exception e) {
                    view.setTag(null);
                }
            }
        }).start();
    }

    /**
     * Plays the video with the player the user has.
     */
    public void onVideoFragmentInteraction(String title, String url) {
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").putExtra(Intent.EXTRA_TITLE, title));
    }
}
