/*
 * Static helpers shared across the app: text and size helpers, url parsing, system-service checks
 * and runtime permission checks. The cookie helpers copy the site's WebView cookie, and the user
 * id read from it, into AppPreferences. Code that sends requests outside the WebView, such as the
 * services through the shared client, reads those values from there.
 */
package jaltezo.facebook.lite.custome;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.OkHttpClient;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.RECORD_AUDIO;

public class Utils {

    public static final String SITE_URL = "https://m.facebook.com";
    public static Context applicationContext;
    /** the one client of the app's own requests: services, remote config, drawer photos */
    public static final OkHttpClient client = new OkHttpClient();

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static int dp(int dp) {
        // Truncates instead of rounding, using the system display density rather than any
        // context's. For example dp(3) at density 1.5 gives 4.5, which becomes 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isKitkat() {
        // True only on API 19 exactly, not on later versions.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    /**
     * @return the decoded query parameters of the url
     */
    public static Map<String, String> getQueryParams(String url) {
        Map<String, String> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames())
            params.put(name, uri.getQueryParameter(name));
        return params;
    }

    /**
     * @return the extension of the url's path with its dot, as ".jpg", or "" when it has none
     */
    public static String getFileExtension(String url) {
        String path = Uri.parse(url).getPath();
        // "/a/photo.jpg" gives ".jpg", while "/a.b/photo" gives "" because its last dot comes
        // before its last slash. The query is not part of the path, so "/x.jpg?s=2" still gives
        // ".jpg".
        if (path == null || path.lastIndexOf('.') <= path.lastIndexOf('/'))
            return "";
        return path.substring(path.lastIndexOf('.'));
    }

    public static String getMimeTypeFromExtention(String extension) {
        // Strips every dot, so ".jpg" becomes "jpg" and ".tar.gz" becomes "targz". MimeTypeMap
        // returns null for an extension it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", ""));
    }

    public static boolean isDownloadManagerAvailable(Context context) {
        // instanceof is also false for null, so a device without the service gives false.
        return context.getSystemService(Context.DOWNLOAD_SERVICE) instanceof DownloadManager;
    }

    public static boolean isConnectToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean checkVoiceCallPermission(Context context) {
        return isGranted(context, RECORD_AUDIO) && isGranted(context, MODIFY_AUDIO_SETTINGS);
    }

    public static boolean checkVideoCallPermission(Context context) {
        // A video call needs the voice permissions plus the camera.
        return checkVoiceCallPermission(context) && isGranted(context, CAMERA);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Message pages get the message tab's user agent when the remote config gives one, all others the default agent.
     */
    public static void setUserAgent(String url, WebView webView) {
        String messageAgent = AppPreferences.getMessageTabUserAgent();
        // Every other url, including null, resets to the default agent, so leaving a message page
        // drops the special agent.
        if (url != null && url.contains("facebook.com/messages") && !isEmpty(messageAgent))
            webView.getSettings().setUserAgentString(messageAgent);
        else webView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(webView.getContext()));
    }

    /**
     * Keeps the site's cookie for the uploads.
     */
    public static void updateCo(Context context) {
        // getCookie returns all of the url's cookies as one "a=1; b=2" string. When there are
        // none, the cookie and time saved earlier are kept.
        String cookie = CookieManager.getInstance().getCookie(SITE_URL);
        if (!isEmpty(cookie)) {
            AppPreferences.setCookie(cookie);
            AppPreferences.setLastTimeUpdateCookie(System.currentTimeMillis());
        }
    }

    /**
     * Keeps the signed in user's id, read from the c_user cookie.
     */
    public static void userRegit(Context context) {
        String cookie = CookieManager.getInstance().getCookie(SITE_URL);
        if (isEmpty(cookie))
            return;
        // Splitting on ";" leaves a space before each later pair, which trim removes. If c_user
        // appears more than once, the last one wins.
        for (String pair : cookie.split(";")) {
            // The limit of 2 keeps any "=" inside the value, so "c_user=123" gives the pair
            // "c_user" and "123".
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && "c_user".equals(nameValue[0]) && !isEmpty(nameValue[1])) {
                AppPreferences.setGlobalUserId(nameValue[1]);
                AppPreferences.setLastTimeRegistSuccess(System.currentTimeMillis());
            }
        }
    }
}
