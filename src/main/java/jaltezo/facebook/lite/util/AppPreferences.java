/*
 * Reads and writes every stored value of the app through the default SharedPreferences of
 * Utils.applicationContext, so every call needs that context set first. Getters never fail on a
 * missing key: plain strings fall back to "", longs and counters to 0, and booleans and a few
 * strings to a default chosen per key. Writes go through edit().apply(), so they reach the
 * in-memory map at once and disk later, and a read right after a write already sees the new value.
 * The muted-thread set and the counters are read, changed and written back whole.
 */
package jaltezo.facebook.lite.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.custome.Utils;

/**
 * The app's settings and saved state, in the default shared preferences.
 * The keys of the user settings are those of res/xml/settings.xml, the keys of the
 * scripts and switches are those of the remote config.
 */
public class AppPreferences {

    /**
     * Looked up on each call rather than kept in a field; Android hands back the same instance for
     * the same preferences file, so what one helper writes the next one reads.
     */
    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Utils.applicationContext);
    }

    /**
     * Falls back to "", so callers of the string getters below check for an empty string, not
     * null, when a key was never written.
     */
    private static String getString(String key) {
        return preferences().getString(key, "");
    }

    /**
     * apply() changes the in-memory values before returning and saves to disk in the background,
     * so no caller waits on file I/O.
     */
    private static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    private static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * A never-written long reads as 0, so every time getter below returns 0 until its setter has
     * run once; the unit is whatever the caller passed in.
     */
    private static long getLong(String key) {
        return preferences().getLong(key, 0);
    }

    private static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    // user settings

    public static String getTheme() {
        return preferences().getString("theme", "default_theme");
    }

    public static String getFont() {
        return preferences().getString("font", "default_font");
    }

    public static boolean isNightMode() {
        return getBoolean("night_mode", false);
    }

    public static boolean isEnableLoadImage() {
        return getBoolean("load_images", true);
    }

    public static boolean isOpenLinkInBrowser() {
        return getBoolean("open_links_in_browser", false);
    }

    public static boolean isOpenPostInNewTab() {
        return getBoolean("open_posts_in_new_tab", false);
    }

    public static boolean isDownloadVideoEnabled() {
        return getBoolean("download_videos", true);
    }

    public static boolean isEnableTabsSwipe() {
        return getBoolean("tabs_swipe", false);
    }

    public static boolean isMessageClickEnable() {
        return getBoolean("message_click", true);
    }

    public static boolean isUseMessageDestopVersion() {
        return getBoolean("desktop_messages", false);
    }

    /**
     * Matches the exact link string, so the same chat reached through a url with another query
     * counts as a separate thread; an empty set stands in when nothing was ever muted.
     */
    public static boolean isThisThreadMuted(String link) {
        return preferences().getStringSet("muted_threads", new HashSet<String>()).contains(link);
    }

    public static void setThisThreadMuted(String link, boolean muted) {
        // The stored set is copied before it's changed, because the instance getStringSet returns
        // must not be modified, and writing that same instance back might not be seen as a change.
        Set<String> muteds = new HashSet<>(preferences().getStringSet("muted_threads", new HashSet<String>()));
        // Adding a link already present or removing one that's absent leaves the set as it was;
        // the whole set is written back either way.
        if (muted)
            muteds.add(link);
        else muteds.remove(link);
        preferences().edit().putStringSet("muted_threads", muteds).apply();
    }

    // servers: the site, for the services' requests, and the remote config

    public static String getSiteUrl() {
        // The stored value wins only once something has written "site_url"; until then the
        // built-in Utils.SITE_URL is used.
        return preferences().getString("site_url", Utils.SITE_URL);
    }

    public static String getRemoteConfigUrl() {
        return preferences().getString("remote_config_url", "https://lite-config.example/config.json");
    }

    // remote config

    public static String getJsObserver() {
        // Each script getter returns "" until a remote config sync has stored text under its key.
        return getString("js_observer");
    }

    public static String getDefaultJs() {
        return getString("default_js");
    }

    public static String getHandleVideoJs() {
        return getString("handle_video_js");
    }

    public static String getRefreshingJs() {
        return getString("refreshing_js");
    }

    public static String getPermissionJs() {
        return getString("permission_js");
    }

    public static String getPhotoSingleExpandJs() {
        return getString("photo_single_expand_js");
    }

    public static String getPhtoCollectionExpandJs() {
        return getString("photo_collection_expand_js");
    }

    public static String getPhtoCollectionOnclickJs() {
        return getString("photo_collection_onclick_js");
    }

    public static String getSetupCommentUploadJs() {
        return getString("setup_comment_upload_js");
    }

    public static String getMessageTabUserAgent() {
        return getString("message_tab_user_agent");
    }

    public static String getDefaultNewsfeedUrl() {
        // Unlike the script keys, falls back to the app's built-in news feed url instead of "".
        return preferences().getString("default_newsfeed_url", FacebookLightApplication.FB_NEWSFEED_URL);
    }

    public static boolean isUploadByGraphAPIEnable() {
        // Both switches stay off until the remote config stores true under their keys.
        return getBoolean("upload_by_graph_api", false);
    }

    public static boolean isUnReadMessageWorkaroundEnabled() {
        return getBoolean("unread_message_workaround", false);
    }

    /**
     * Read with getInt, so the value under this key must have been stored as an int; a string
     * stored there makes getInt throw ClassCastException.
     */
    public static int getMessageOptions() {
        return preferences().getInt("message_options", 0);
    }

    public static long getLastTimeSyncRemoteCfg() {
        return getLong("last_time_sync_remote_cfg");
    }

    public static void setLastTimeSyncRemoteCfg(long time) {
        putLong("last_time_sync_remote_cfg", time);
    }

    // the signed in user

    public static String getCookie() {
        // "" means no cookie has been saved yet.
        return getString("cookie");
    }

    public static void setCookie(String cookie) {
        putString("cookie", cookie);
    }

    public static void setLastTimeUpdateCookie(long time) {
        putLong("last_time_update_cookie", time);
    }

    public static String getGlobalId() {
        return getString("global_user_id");
    }

    public static void setGlobalUserId(String id) {
        putString("global_user_id", id);
    }

    public static void setLastTimeRegistSuccess(long time) {
        putLong("last_time_regist_success", time);
    }

    public static void setLastTimeUpdateFirebaseTk(long time) {
        putLong("last_time_update_firebase_tk", time);
    }

    public static void setLastTimeUpdateSettings(long time) {
        putLong("last_time_update_settings", time);
    }

    public static String getUSerName() {
        return getString("user_name");
    }

    public static void setUserName(String name) {
        putString("user_name", name);
    }

    public static String getCoverPhoto() {
        return getString("cover_photo");
    }

    public static void setCoverPhoto(String url) {
        putString("cover_photo", url);
    }

    public static String getProfilePhoto() {
        return getString("profile_photo");
    }

    public static void setProfilePhoto(String url) {
        putString("profile_photo", url);
    }

    public static long getLastTimeProfilePhoto() {
        return getLong("last_time_profile_photo");
    }

    public static void setLastTimeProfilePhoto(long time) {
        putLong("last_time_profile_photo", time);
    }

    // upload params

    public static String getFbdtsg() {
        // The upload params are kept as plain strings; each reads "" until its setter runs, and
        // getLastTimeGetUploadParams reads 0 until then.
        return getString("fb_dtsg");
    }

    public static void setFbdtsg(String fbdtsg) {
        putString("fb_dtsg", fbdtsg);
    }

    public static String getRev() {
        return getString("rev");
    }

    public static void setRev(String rev) {
        putString("rev", rev);
    }

    public static String getPrivacy() {
        return getString("privacy");
    }

    public static void setPrvacy(String privacy) {
        putString("privacy", privacy);
    }

    public static String getAjax() {
        return getString("ajax");
    }

    public static void setAjax(String ajax) {
        putString("ajax", ajax);
    }

    public static long getLastTimeGetUploadParams() {
        return getLong("last_time_get_upload_params");
    }

    public static void setLastTimeGetUploadParams(long time) {
        putLong("last_time_get_upload_params", time);
    }

    public static boolean isTestedUploadAPI() {
        return getBoolean("tested_upload_api", false);
    }

    public static void setTestedUploadAPI(boolean tested) {
        putBoolean("tested_upload_api", tested);
    }

    // app state

    public static int getPageFinishedTimes() {
        return preferences().getInt("page_finished_times", 0);
    }

    public static void increasePageFinishedTimes() {
        // Reads the count (0 when never stored) and stores count + 1, so the first call stores 1
        // and the third stores 3.
        preferences().edit().putInt("page_finished_times", getPageFinishedTimes() + 1).apply();
    }

    public static int getMainActivityCreateCount() {
        return preferences().getInt("main_activity_create_count", 0);
    }

    public static void increaseMainActivityCreateCount() {
        // Same read-then-write step as increasePageFinishedTimes, under its own key.
        preferences().edit().putInt("main_activity_create_count", getMainActivityCreateCount() + 1).apply();
    }

    public static boolean isTheFirstTime() {
        // Defaults to true, so on a store where the key was never written the flag is on;
        // setTheFirstTime(false) turns it off and setBackTheFirstTime turns it on again.
        return getBoolean("the_first_time", true);
    }

    public static void setTheFirstTime(boolean firstTime) {
        putBoolean("the_first_time", firstTime);
    }

    public static void setBackTheFirstTime() {
        setTheFirstTime(true);
    }

    public static boolean isSharedLite2Facebook() {
        return getBoolean("shared_lite_fb", false);
    }

    public static void setSharedLiteFb(boolean shared) {
        putBoolean("shared_lite_fb", shared);
    }

    public static void setShareAppUnixTimeStamp(long time) {
        putLong("share_app_time", time);
    }
}
