/*
 * Sends one GET for /me with the saved cookie, and OkHttp follows the redirects to the profile
 * page. The HTML is then scanned with regexes, not parsed. Values go to AppPreferences as they are
 * found, and the timestamp is saved only after a 2xx page has been scanned.
 */
package jaltezo.facebook.lite.service;

import android.app.IntentService;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.util.AppPreferences;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the signed in user's profile page for the user name (the last part of its url),
 * the cover photo and the profile photo.
 */
public class TestMessageUrlService extends IntentService {

    private static final Pattern IMAGE = Pattern.compile("<img[^>]*>");
    private static final Pattern SOURCE = Pattern.compile("src=\"([^\"]*)\"");

    public TestMessageUrlService() {
        super("TestMessageUrlService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Request request = new Request.Builder().url(AppPreferences.getSiteUrl() + "/me").header("Cookie", AppPreferences.getCookie()).build();
        try (Response response = Utils.client.newCall(request).execute()) {
            if (!response.isSuccessful())
                return;
            // response.request() is the final request after redirects, so the last path segment
            // comes from the profile url, e.g. "/abc" gives "abc".
            List<String> path = response.request().url().pathSegments();
            AppPreferences.setUserName(path.get(path.size() - 1));
            // The body can be read only once, so the whole page is taken as one string here.
            Matcher image = IMAGE.matcher(response.body().string());
            while (image.find()) {
                Matcher source = SOURCE.matcher(image.group());
                if (!source.find())
                    continue;
                // HTML escapes "&" in attribute values as "&amp;", which would break the photo
                // url's query; other entities are left as they are.
                String url = source.group(1).replace("&amp;", "&");
                // The test runs on the whole tag, so "cover" or "profpic" in any attribute counts,
                // and a later matching tag overwrites an earlier one.
                if (image.group().contains("cover"))
                    AppPreferences.setCoverPhoto(url);
                else if (image.group().contains("profpic"))
                    AppPreferences.setProfilePhoto(url);
            }
            AppPreferences.setLastTimeProfilePhoto(Calendar.getInstance().getTimeInMillis());
        } catch (Exception e) {
            // A failure only prints; values already saved before it stay, and the timestamp is not
            // updated.
            e.printStackTrace();
        }
    }
}
