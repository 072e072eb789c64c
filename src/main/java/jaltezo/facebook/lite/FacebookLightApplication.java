package jaltezo.facebook.lite;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.util.AppPreferences;

public class FacebookLightApplication extends Application {

    public static final String FB_NEWSFEED_URL = "https://m.facebook.com/home.php";
    //custome icons are asked for under this prefix, followed by the drawable name
    public static final String CUSTOME_RESOURCE_PREFIX = "https://lm.custom/";
    public static final String CUSTOME_CSS_USERNAME_PLACEHOLDER = "user_name";
    public static final String MESSAGES_GROUP = "messages";
    public static final String NOTIFICATIONS_GROUP = "notifications";
    public static boolean isDebugging = false;
    public static Set<String> askedVideos;
    public static boolean isSamsung22Device;
    public static boolean isTgkill5Crashed;
    public static boolean isTgkillAndroid4Crashed;
    public static boolean isSignal4Android56Crashed;
    public static boolean isSignal11Crashed;
    public static boolean isInputDispatchingTimed;
    public static String currentThreadId;
    public static boolean isApiOke;
    public static boolean isKeyboardShowing;
    public static boolean isLoading;
    public static boolean isShowAds = true;
    public static boolean isChatScreenOpening;
    public static int notificationCount;
    public static int newsfeedCount;
    public static int friendRequestCount;
    public static int messageCount;
    public static String sharingTextContent;
    public static boolean isSharing;
    public static boolean isSharingImage;
    public static boolean isSharingVideo;
    public static boolean mainActivityIsRunning;
    public static Map<String, Object> resourcesCache = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.applicationContext = getApplicationContext();
        isSamsung22Device = "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
        isApiOke = AppPreferences.isTestedUploadAPI();
    }

    public static void cancelAllMessagesNotifications() {
        cancelAllNotifications(MESSAGES_GROUP);
    }

    public static void cancelAllNotifNotifications() {
        cancelAllNotifications(NOTIFICATIONS_GROUP);
    }

    private static void cancelAllNotifications(String group) {
        NotificationManager manager = (NotificationManager) Utils.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (group.equals(notification.getNotification().getGroup()))
                manager.cancel(notification.getTag(), notification.getId());
        }
    }
}
