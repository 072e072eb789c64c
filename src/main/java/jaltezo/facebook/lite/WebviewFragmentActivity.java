package jaltezo.facebook.lite;

import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * What {@link jaltezo.facebook.lite.fragment.WebViewFragment} asks of the activity that hosts it.
 */
public interface WebviewFragmentActivity {

    void setTitle(CharSequence title);

    void setSubtitle(CharSequence subtitle);

    void setUpNavigationButton();

    void updateMessageCount();

    void hideActionBar();

    void showActionBar();

    void hideNewsfeedFAB(boolean hide);

    void hideSystemUI();

    void showSystemUI();

    void setToolbarColor(int colorRes);

    void setOnMessageSections(boolean onMessageSections);

    boolean isOnMessageSections();

    void setOnFriendsRequestSections(boolean onFriendsRequestSections);

    void setOnNotificationSections(boolean onNotificationSections);

    void setOnNewsfeedSections(boolean onNewsfeedSections);

    void setOnMessageScreen(boolean onMessageScreen);

    boolean isOnMessageScreen();

    void setCallReady(boolean callReady);

    void setCurrentChatLink(String link);

    String getCurrentChatLink();

    void displayDialogMessage(String message);

    void displayDialogMessageWithCallback(String message, DialogInterface.OnClickListener callback);

    void removeAds();

    String getActionBarTitle();

    void copyToClipboard(String text);

    void handleShareToMessages(String text);

    void uploadImages2MyServer(String mode, String type, String id);

    void showMessageAttachmentDialog(String f, String b, String cookie, String tt);

    void showCommentAttachmentDialog(String iden, String par, String fb, String cookie, String file, String tt);

    void showPostFbDialog(String url, String caption, String name, String picture, String des, String tt, String registId, String img);

    boolean checkReadExternalPermission(Context context);

    void askReadExternalPermission();

    List<String> getImagePaths();

    String getVideoPath();
}
