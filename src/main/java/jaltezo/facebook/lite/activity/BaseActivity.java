package jaltezo.facebook.lite.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.WebviewFragmentActivity;
import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.fragment.WebViewFragment;
import jaltezo.facebook.lite.service.UploadService;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/**
 * An activity that hosts a {@link WebViewFragment}.
 */
public class BaseActivity extends AppCompatActivity implements WebviewFragmentActivity {

    public static final int READ_EXTERNAL_REQUEST_CODE = 2436;
    public static final int LOCATION_REQUEST_CODE = 2437;
    protected WebViewFragment webViewFragment;
    protected boolean onMessageSections;
    protected boolean onMessageScreen;
    protected boolean callReady;
    protected String currentChatLink;
    protected ArrayList<String> imagePaths = new ArrayList<>();
    protected String videoPath;
    private String[] pendingComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                //with adjustResize the soft keyboard is the bottom inset
                FacebookLightApplication.isKeyboardShowing = insets.getSystemWindowInsetBottom() > Utils.dp(150);
                return view.onApplyWindowInsets(insets);
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof WebViewFragment)
            webViewFragment = (WebViewFragment) fragment;
    }

    @Override
    public void onBackPressed() {
        if (webViewFragment != null && webViewFragment.canGoBack())
            webViewFragment.goback();
        else super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public void setUpNavigationButton() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(webViewFragment != null && webViewFragment.canGoBack());
    }

    @Override
    public void updateMessageCount() {
    }

    @Override
    public void hideActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    public void showActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().show();
    }

    @Override
    public void hideNewsfeedFAB(boolean hide) {
    }

    @Override
    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void setToolbarColor(int colorRes) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, colorRes)));
    }

    @Override
    public void setOnMessageSections(boolean onMessageSections) {
        this.onMessageSections = onMessageSections;
    }

    @Override
    public boolean isOnMessageSections() {
        return onMessageSections;
    }

    @Override
    public void setOnFriendsRequestSections(boolean onFriendsRequestSections) {
    }

    @Override
    public void setOnNotificationSections(boolean onNotificationSections) {
    }

    @Override
    public void setOnNewsfeedSections(boolean onNewsfeedSections) {
        MainActivity.isOnNewsfeedSections = onNewsfeedSections;
    }

    @Override
    public void setOnMessageScreen(boolean onMessageScreen) {
        this.onMessageScreen = onMessageScreen;
        if (!onMessageScreen && webViewFragment != null)
            webViewFragment.hideMessageFab();
    }

    @Override
    public boolean isOnMessageScreen() {
        return onMessageScreen;
    }

    @Override
    public void setCallReady(boolean callReady) {
        this.callReady = callReady;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    public void setCurrentChatLink(String link) {
        currentChatLink = link;
    }

    @Override
    public String getCurrentChatLink() {
        return currentChatLink;
    }

    @Override
    public void displayDialogMessage(String message) {
        displayDialogMessageWithCallback(message, null);
    }

    @Override
    public void displayDialogMessageWithCallback(String message, DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).show();
    }

    @Override
    public void removeAds() {
        FacebookLightApplication.isShowAds = false;
    }

    @Override
    public String getActionBarTitle() {
        return String.valueOf(getTitle());
    }

    @Override
    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
        Toast.makeText(this, R.string.text_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Goes to the messages with the text, which lands in the chat box once a chat loads.
     */
    @Override
    public void handleShareToMessages(String text) {
        FacebookLightApplication.sharingTextContent = text;
        FacebookLightApplication.isSharing = true;
        webViewFragment.loadUrl("https://m.facebook.com/messages");
    }

    @Override
    public boolean checkReadExternalPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void askReadExternalPermission() {
        ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE}, READ_EXTERNAL_REQUEST_CODE);
    }

    @Override
    public List<String> getImagePaths() {
        return imagePaths;
    }

    @Override
    public String getVideoPath() {
        return videoPath;
    }

    private boolean partnerKnown() {
        if (webViewFragment == null || webViewFragment.returnPartnerId() < 1) {
            displayDialogMessage(getString(R.string.cannot_send_attachment_error));
            return false;
        }
        return true;
    }

    /**
     * Picks the images or files to send to the chat partner.
     */
    public void uploadMessageAttachment(String mode) {
        if (!partnerKnown())
            return;
        boolean images = "send_images".equals(mode);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(images ? "image/*" : "*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, images);
        startActivityForResult(intent, images ? WebViewFragment.UPLOAD_IMAGES_MESSAGE_REQUEST_CODE : WebViewFragment.UPLOAD_FILES_REQUEST_CODE);
    }

    public void recordAudio() {
        if (partnerKnown())
            startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), WebViewFragment.UPLOAD_AUDIOS_REQUEST_CODE);
    }

    /**
     * Puts a map link of the last known location into the chat box.
     */
    public void sendLocation() {
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null)
            displayDialogMessage(getString(R.string.no_location));
        else if (webViewFragment != null)
            webViewFragment.chiaseToChat("https://maps.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || webViewFragment == null)
            return;
        ArrayList<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null)
            uris.add(data.getData());
        if (requestCode == WebViewFragment.COMMENT_IMAGES_REQUEST_CODE || requestCode == WebViewFragment.COMMENT_VIDEOS_REQUEST_CODE)
            startService(new Intent(this, UploadService.class).setAction(UploadService.COMMENT_ATTACHMENT)
                    .putExtra("comment_gifs_id", pendingComment[0]).putExtra("comment_gifs_parent_id", pendingComment[1])
                    .putExtra("fbdtsg_key", pendingComment[2]).putParcelableArrayListExtra("uris", uris));
        else if (requestCode == WebViewFragment.UPLOAD_IMAGES_MESSAGE_REQUEST_CODE || requestCode == WebViewFragment.UPLOAD_FILES_REQUEST_CODE
                || requestCode == WebViewFragment.UPLOAD_AUDIOS_REQUEST_CODE)
            sendToPartner(uris, webViewFragment.isGroupChat() ? "group" : "user", String.valueOf(webViewFragment.returnPartnerId()));
    }

    private void sendToPartner(ArrayList<Uri> uris, String type, String id) {
        startService(new Intent(this, UploadService.class).setAction(UploadService.SEND_ATTACHMENT)
                .putExtra("partner_id", id).putExtra("partner_type", type).putParcelableArrayListExtra("uris", uris));
    }

    /**
     * Sends the images or the video shared into the app to the chat partner.
     */
    @Override
    public void uploadImages2MyServer(String mode, String type, String id) {
        ArrayList<Uri> uris = new ArrayList<>();
        if ("send_videos".equals(mode))
            uris.add(Uri.parse(getVideoPath()));
        else for (String path : getImagePaths())
            uris.add(Uri.parse(path));
        sendToPartner(uris, type, id);
    }

    @Override
    public void showMessageAttachmentDialog(String f, String b, String cookie, String tt) {
        new AlertDialog.Builder(this).setItems(R.array.message_attachment_kinds, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < 2)
                    uploadMessageAttachment(which == 0 ? "send_images" : "send_files");
                else if (which == 3)
                    sendLocation();
                else try {
                    recordAudio();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(BaseActivity.this, "Microphone is in used", Toast.LENGTH_LONG).show();
                }
            }
        }).show();
    }

    /**
     * Picks a photo or a video, which is then uploaded as a comment.
     */
    @Override
    public void showCommentAttachmentDialog(String iden, String par, String fb, String cookie, String file, String tt) {
        pendingComment = new String[]{iden, par, fb};
        new AlertDialog.Builder(this).setItems(R.array.comment_attachment_kinds, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(which == 0 ? "image/*" : "video/*"),
                        which == 0 ? WebViewFragment.COMMENT_IMAGES_REQUEST_CODE : WebViewFragment.COMMENT_VIDEOS_REQUEST_CODE);
            }
        }).show();
    }

    /**
     * Loads the site's feed dialog for the link, which returns to the news feed.
     */
    @Override
    public void showPostFbDialog(String url, String caption, String name, String picture, String des, String tt, String registId, String img) {
        if (webViewFragment != null)
            webViewFragment.loadUrl(Uri.parse("https://m.facebook.com/dialog/feed").buildUpon().appendQueryParameter("link", url)
                    .appendQueryParameter("caption", caption).appendQueryParameter("description", des).appendQueryParameter("picture", img)
                    .appendQueryParameter("redirect_uri", "https://m.facebook.com/dialog/return/close?#_=_").build().toString());
    }
}
