/*
 * Hosts one SwiftWebView that shows the mobile site and turns its page events into app state:
 * which section is open, whether a chat thread is showing, who the chat partner is, and the unread
 * counters. Navigation is decided in handleOverridingUrl, while onPageStarted, onLoadResource and
 * onPageFinished reset per-page flags and schedule JavaScript, mostly taken from AppPreferences,
 * that reads or changes the DOM. Injected scripts report back through the "adv" bridge
 * (WebViewJavaScriptInterface), which writes the same fields the page callbacks read, such as
 * partnerId, groupChat and messageThreadLoading. Stylesheets are intercepted on a background
 * thread, extended with the app's own CSS and kept in the application-wide resourcesCache.
 * onAttach must run before onCreate and onViewCreated, and onViewCreated must run before any
 * method that touches webView, refreshLayout or messageFab.
 */
package jaltezo.facebook.lite.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.thefinestartist.finestwebview.FinestWebView;

import jaltezo.facebook.lite.FacebookLightApplication;
import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.WebviewFragmentActivity;
import jaltezo.facebook.lite.activity.BaseActivity;
import jaltezo.facebook.lite.activity.MainActivity;
import jaltezo.facebook.lite.activity.TutorialActivity;
import jaltezo.facebook.lite.activity.VideoCallActivity;
import jaltezo.facebook.lite.activity.ViewerActivity;
import jaltezo.facebook.lite.custome.CustomSwipeRefreshLayout;
import jaltezo.facebook.lite.custome.SwiftWebView;
import jaltezo.facebook.lite.custome.TapAwareRelativeLayout;
import jaltezo.facebook.lite.custome.Utils;
import jaltezo.facebook.lite.custome.fab.FloatingActionMenu;
import jaltezo.facebook.lite.service.TestAPIService;
import jaltezo.facebook.lite.service.TestMessageUrlService;
import jaltezo.facebook.lite.service.UploadService;
import jaltezo.facebook.lite.util.AppPreferences;
import jaltezo.facebook.lite.util.StringUtils;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * A simple {@link Fragment} subclass.
 */
public class WebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CustomSwipeRefreshLayout.CanChildScrollUpCallback, SwiftWebView.Listener {

    /**
     * Static, so every instance shares it. It starts at LOLLIPOP_MR1 and is overwritten with the
     * device level in onCreate; onScrollChange reads it to do nothing below KitKat.
     */
    protected static int sdkVersion = Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final String URL_KEY = "url_of_this_fragment";
    public static final String ID_KEY = "id_key";
    public static final String JUST_COMMENT_KEY = "just_comment";
    public static final int UPLOAD_IMAGES_MESSAGE_REQUEST_CODE = 1001;
    public static final int UPLOAD_VIDEOS_REQUEST_CODE = 1002;
    public static final int UPLOAD_FILES_REQUEST_CODE = 1003;
    public static final int UPLOAD_AUDIOS_REQUEST_CODE = 1004;
    public static final int POST_UPLOAD_IMAGES_REQUEST_CODE = 1006;
    public static final int POST_UPLOAD_VIDEOS_REQUEST_CODE = 1007;
    public static final int COMMENT_IMAGES_REQUEST_CODE = 1008;
    public static final int COMMENT_VIDEOS_REQUEST_CODE = 1009;
    /**
     * Request codes handed to requestPermissions in call(); onRequestPermissionsResult routes them
     * back into call(false) or call(true).
     */
    public static final int PERMISSION_REUQEST_VIDEO_CALL = 345;
    public static final int PERMISSION_REUQEST_AUDIO_CALL = 344;
    public static final String IS_GROUP_KEY = "is_group_chat";
    protected CustomSwipeRefreshLayout refreshLayout;
    protected SwiftWebView webView;
    /**
     * Scroll offset of the newsfeed, saved by the chuyenSang* methods when leaving the newsfeed
     * and restored 1237 ms after returning. Every onPageStarted resets it to 0, so a full page
     * load loses the saved offset.
     */
    protected int newsfeedScrollY;
    /**
     * Set when khiClickTn schedules its message-click script, and reset at the start of every
     * finished page.
     */
    protected boolean messageClickDone;
    /**
     * The host, cast in onAttach. Most methods call it without a null check, so they assume the
     * fragment is attached.
     */
    protected WebviewFragmentActivity activity;
    protected boolean groupChat = false;
    protected String chatUserName;
    protected String url;
    /**
     * Guard for loadMoreThread in onScrollChange. It stays true for 1431 ms after each request, so
     * one scroll to the bottom fires one click, not one per scroll event.
     */
    protected boolean loadingMoreThread = false;
    /**
     * Number of .css requests seen since the last onPageStarted. urlShouldBeHandledByWebView
     * intercepts only the request that brings it to 2.
     */
    protected int cssRequestCount = 0;
    /**
     * True between onResume and onPause. The download task only touches its dialog and opens the
     * file while this holds.
     */
    protected boolean isResumed = false;
    /**
     * True while a thread page is loading and the TNLoaed poll in onLoadResource should keep
     * running. The bridge callback onMessageThreadLoaded or the next onPageFinished clears it.
     */
    protected boolean messageThreadLoading = false;
    protected Handler handler;
    protected boolean gettingStatus = false;
    protected InterstitialAd interstitialAd;
    /**
     * True once the custom CSS reached the page, either through the intercepted stylesheet or
     * through fallbackCssJs. onPageStarted resets it.
     */
    protected boolean cssReplaced;
    /**
     * Stays 0 until doThingsWhenMessagesThreadLoaded sets it to 1. onScrollChange only asks for
     * older messages at the top of a thread once it is non-zero.
     */
    protected long threadLoaded;
    /**
     * Time in milliseconds of the last counter read in laySoNotif. It throttles that method.
     */
    protected long lastNotifTime;
    /**
     * Last zoom scale reported by onScaleChanged. doThingsWhenMessagesThreadLoaded multiplies
     * content height by it when scrolling to the newest message.
     */
    protected float pageScale = 1.0f;
    /**
     * Chooses which message call() shows when no partner id is known yet. Set once a partner id or
     * group flag arrives from the page.
     */
    protected boolean videoCallAvailable = false;
    protected boolean openedFromViewer = false;
    protected boolean justComment = true;
    /**
     * Taken from the "is_opening_outer_link" argument. When true, handleOverridingUrl lets the web
     * view load foreign links itself inside ViewerActivity, and onPageFinished skips the page
     * scripts.
     */
    protected boolean openingOuterLink = false;//giai bai toan loi mo link ngoai
    /**
     * Video URLs reported once by onVideoClicked. A second report of the same URL is what triggers
     * the download question.
     */
    protected Set<String> pendingVideoUrls;
    /**
     * Id of the current chat partner or group; 0 means unknown. It is filled from the URL by
     * parsePartnerId or from the DOM by setPartnerId, and cleared when leaving a thread.
     */
    protected long partnerId = 0;
    /**
     * Read once in onCreate. The value 2 turns off the custom stylesheet in
     * buildInterceptedResponse and the KitKat cache clearing in onPageFinished.
     */
    protected int messageOptions;
    /**
     * Counts back presses inside the web view for the navigation hint in goback. Any new
     * navigation resets it to 0.
     */
    protected int backPressCount;
    /**
     * Progress dialog of the DownloadVideoTask that is running, created in downloadWithProgress
     * before the task starts.
     */
    protected ProgressDialog downloadDialog;
    View customView;
    FrameLayout customViewContainer;
    FloatingActionMenu messageFab;
    protected WebChromeClient.CustomViewCallback customViewCallback;
    private ImageButton downloadPhotoButton;
    /**
     * Set by clearHistory and acted on at the next onPageFinished.
     */
    private boolean clearHistoryPending;
    /**
     * Updated on every finished page. setUpCommentGraphAPI and setUpDefaultScript skip their
     * scripts while the page is about:blank.
     */
    private boolean isAboutBlank = false;
    /**
     * Makes onProgressChanged schedule the observer and default scripts once per page, even though
     * progress reports of 88 or more come several times. onPageStarted clears it.
     */
    private boolean xemDomScheduled = false;
    /**
     * The URL that onPageError already reloaded once, so a second failure of the same URL shows
     * the error page instead of reloading again.
     */
    private String reloadedFailingUrl;
    /**
     * One listener for the four attachment buttons of the chat menu. Each one forwards to
     * BaseActivity when the host is one, and the menu is closed afterwards whichever button was
     * pressed.
     */
    private final View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.fab_send_files:
                    if (getActivity() instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) getActivity();
                        baseActivity.uploadMessageAttachment("send_files");
                    }
                    break;
                case R.id.fab_send_photos:
                    if (getActivity() instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) getActivity();
                        baseActivity.uploadMessageAttachment("send_images");
                    }
                    break;
                case R.id.fab_send_audio:
                    try {
                        if (getActivity() instanceof BaseActivity) {
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            baseActivity.recordAudio();
                        }
                    } catch (Exception e) {
                        if (FacebookLightApplication.isDebugging)
                            e.printStackTrace();

                        // Failures while starting the recorder are reported as a busy microphone;
                        // the exception itself is printed only in debug builds.
                        Toast.makeText(getActivity().getApplicationContext(), "Microphone is in used", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.fab_send_location:
                    if (getActivity() instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) getActivity();
                        baseActivity.sendLocation();

                    }
                    break;
            }

            // Runs after every case, including ids not listed, so the menu never stays open after
            // a tap.
            messageFab.close(true);
        }
    };

    private void onPageFinishedHook() {

    }
private void onPageStartedHook() {

}
    /**
     * Factory that only stores the URL. Because the bundle is then non-null, onCreate reads
     * justComment as false and groupChat as false, and partnerId stays 0.
     */
    public static WebViewFragment instanciate(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL_KEY, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    public long returnPartnerId() {
        return partnerId;
    }

    /**
     * Deferred: the history is cleared at the next onPageFinished, once the page being loaded is
     * in place, so that page is the one entry left.
     */
    public void clearHistory() {
        clearHistoryPending = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            url = getArguments().getString(URL_KEY);
            // The field defaults to true, but any fragment created with arguments gets false
            // unless the key is set to true. Only then does onPageFinished scroll down to the
            // comments once.
            justComment = getArguments().getBoolean(JUST_COMMENT_KEY, false);
            groupChat = getArguments().getBoolean(IS_GROUP_KEY);
            openingOuterLink = getArguments().getBoolean("is_opening_outer_link", false);

            // A missing or non-positive id keeps the field at 0, the value every other method
            // treats as "partner unknown".
            if (getArguments().getLong(ID_KEY, 0) > 0)
                partnerId = getArguments().getLong(ID_KEY, 0);

            if (FacebookLightApplication.isDebugging)
                Log.e("onCreate", "url: " + url);
        }
        handler = new Handler();
        // Overwrites the shared static with the real device level before any scroll callback can
        // read it.
        sdkVersion = Build.VERSION.SDK_INT;
        // Replaces the application-wide set, so "don't ask again" choices for videos last only
        // until the next fragment is created.
        FacebookLightApplication.askedVideos = new HashSet<>();
        pendingVideoUrls = new HashSet<>();
        messageOptions = AppPreferences.getMessageOptions();

        // Uses the application context, so the ad object does not hold on to the activity that
        // owns this fragment.
        interstitialAd = new InterstitialAd(getActivity().getApplicationContext());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        // Only onPageStarted looks at the ad again, and only after isLoaded() reports true.
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

    }

    /**
     * setRetainInstance(true) keeps this instance and its fields across configuration changes,
     * while the view, and so the web view, is rebuilt each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setRetainInstance(true);

        // The Samsung22 flag picks a layout without toolbar. Other code in this class skips
        // toolbar calls under the same flag.
        if (FacebookLightApplication.isSamsung22Device)
            return inflater.inflate(R.layout.login_wizard_webview_notoolbar, container, false);
        else return inflater.inflate(R.layout.login_wizard_webview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach has set activity, so the cast host is available here.
        if (!FacebookLightApplication.isSamsung22Device)
            activity.setUpNavigationButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The SwiftWebView and the overlay controls are looked up first, because the listeners set
        // up below refer to them.
        webView = view.findViewById(R.id.login_webview);
        downloadPhotoButton = view.findViewById(R.id.download_photo_button);
        // Manual download button. On collection or photo-viewer pages it runs the expand script
        // for collections 13 ms later; on any other page it runs the single-photo expand script. A
        // null URL throws inside the try and is only printed.
        downloadPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currentUrl = null;
                try {
                    currentUrl = webView.getUrl();
                    if (currentUrl.contains("posts/pcb.") || currentUrl.contains("2Fphotos%2Fviewer")) {
                        expandPhotoCollection(13);
                    } else {
                        expandSinglePhoto();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Chat attachment menu. It starts hidden and is shown by checkChatCurrentScreen or
        // onScrollChange once the page is a thread and FacebookLightApplication.isApiOke holds.
        messageFab = view.findViewById(R.id.message_fab);
        messageFab.setClosedOnTouchOutside(true);

        // Opening the menu first hides the soft keyboard, which would cover the items, then
        // refreshes the upload parameters through layCacParams, which the attachment uploads
        // depend on.
        messageFab.setMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    layCacParams();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        view.findViewById(R.id.fab_send_location).setOnClickListener(fabClickListener);
        view.findViewById(R.id.fab_send_audio).setOnClickListener(fabClickListener);
        view.findViewById(R.id.fab_send_files).setOnClickListener(fabClickListener);
        view.findViewById(R.id.fab_send_photos).setOnClickListener(fabClickListener);

        // Registers this fragment as the SwiftWebView.Listener, which is how onPageStarted,
        // onPageFinished, onLoadResource, onPageError, onScaleChanged and onScrollChange get
        // called.
        webView.setListener(getActivity(), WebViewFragment.this);

        final TapAwareRelativeLayout tapContainer = view.findViewById(R.id.webview_tap_container);

        if (FacebookLightApplication.isDebugging)
            Log.e("webview", "isInputDispatchingTimed: " + FacebookLightApplication.isInputDispatchingTimed);

        // The tap fallback is only installed when the page-side observer can't be used:
        // post-in-new-tab is off, a crash flag from an earlier run is set, or no observer script
        // has been configured.
        if (!AppPreferences.isOpenPostInNewTab() || FacebookLightApplication.isTgkill5Crashed || FacebookLightApplication.isTgkillAndroid4Crashed
                || FacebookLightApplication.isSignal4Android56Crashed || FacebookLightApplication.isSignal11Crashed || FacebookLightApplication.isInputDispatchingTimed
                || Utils.isEmpty(AppPreferences.getJsObserver())) {
            tapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Waits 1000 ms after the tap so that any navigation the tap caused has
                    // changed webView.getUrl() before it is read.
                    tapContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                String currentUrl = webView.getUrl();
                                if (!AppPreferences.isOpenPostInNewTab()) {
                                    // With post-in-new-tab off, the download button appears on
                                    // album, photo, collection and photo-viewer pages. It is
                                    // hidden again by goback and by the page callbacks.
                                    if (currentUrl.contains("/photos/a") || currentUrl.contains("facebook.com/photo.php") ||
                                            currentUrl.contains("photos/pcb.") || currentUrl.contains("posts/pcb.")
                                            || currentUrl.contains("2Fphotos%2Fviewer")) {
                                        downloadPhotoButton.setVisibility(View.VISIBLE);
                                    }
                                }

                                // On collection pages the collection click script runs another
                                // 2020 ms later.
                                if (currentUrl.contains("posts/pcb.") || currentUrl.contains("2Fphotos%2Fviewer")) {
                                    clickPhotoCollection(2020);
                                }

                                if (currentUrl.contains("m.facebook.com/messages/thread") || currentUrl.contains("m.facebook.com/messages/read")) {
                                    // A thread page only re-runs the chat detection while the
                                    // partner or thread id is still unknown, so taps inside a
                                    // known thread don't start more DOM queries.
                                    if (partnerId < 1 || Utils.isEmpty(FacebookLightApplication.currentThreadId)) {
                                        checkChatCurrentScreen();
                                    }
                                } else {
                                    // Any other page drops the global thread id and hides the chat
                                    // menu, closing it first when it is open.
                                    FacebookLightApplication.currentThreadId = null;
                                    if (messageFab.getVisibility() == View.VISIBLE) {
                                        if (messageFab.isOpened()) {
                                            messageFab.close(true);
                                        }
                                        messageFab.setVisibility(View.GONE);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, 1000);

                }
            });
        }

        customViewContainer = view.findViewById(R.id.webview_layout_container);

        // Image loading follows the preference from the start; handleOverridingUrl applies it
        // again before every navigation.
        webView.getSettings().setLoadsImagesAutomatically(AppPreferences.isEnableLoadImage());

        // Every injected script calls back through the global name "adv", so renaming it here
        // breaks all of those callbacks.
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(getActivity()), "adv");

        // With no URL in the arguments the fragment opens on the newsfeed.
        if (Utils.isEmpty(url))
            url = FacebookLightApplication.FB_NEWSFEED_URL;
        // The user agent depends on the URL, so it has to be set before the first load;
        // handleOverridingUrl and loadUrl set it again for later pages.
        Utils.setUserAgent(url, webView);
        fontSetting(webView);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setCanChildScrollUpCallback(WebViewFragment.this);
        refreshLayout.setOnRefreshListener(WebViewFragment.this);
        refreshLayout.setEnabled(true);

        // Downloads the page starts are routed through the same permission and DownloadManager
        // path as the manual download.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadCurrentFileUrl(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // The pull-to-refresh spinner doubles as the load indicator. For progress reports 10,
            // 50, 85, 90 and 100 it goes on, on, off, off and schedules the scripts, off and does
            // nothing more, because xemDomScheduled is already set.
            public void onProgressChanged(WebView view, int progress) {

                if (progress < 80)
                    refreshLayout.setRefreshing(true);
                if (progress >= 80)
                    refreshLayout.setRefreshing(false);
                if (progress >= 88 && !xemDomScheduled) {
                    xemDomScheduled = true;
                    // 539 ms after progress 88, the DOM observer and the default script run while
                    // the page is still finishing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            xemDomChanges();

                            setUpDefaultScript();

                        }
                    }, 539);
                }

            }
            // Returning true marks the console message as handled, so only debug builds log it,
            // with source and line.
            @Override
            public boolean onConsoleMessage(
                    ConsoleMessage consoleMessage) {
                if (FacebookLightApplication.isDebugging) {
                    Log.e("MyApplication", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());

                }

                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);


                // Titles that are URLs are ignored. The site's generic title becomes the app's
                // welcome title; any other title is also kept as chatUserName, because in a thread
                // the title is the partner's name.
                if (!TextUtils.isEmpty(title) && getActivity() != null && !title.contains("https://") && !title.contains("http://")) {
                    if ("Facebook".equals(title)) {
                        activity.setTitle(getString(R.string.title_activity_welcome));
                    } else {
                        activity.setTitle(title);
                        chatUserName = title;
                    }
                }
                // Opening the notifications page lets the host recount unread messages.
                if (getActivity() != null && webView.getUrl() != null && webView.getUrl().contains("facebook.com/notifications")) {
                    activity.updateMessageCount();
                }

                if (activity != null && !FacebookLightApplication.isSamsung22Device)
                    activity.setUpNavigationButton();

            }

            // The overload with an orientation forwards to the two-argument version, so both paths
            // share one fullscreen logic.
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                onShowCustomView(view, callback);
            }

            // Shows fullscreen content, such as video, in customViewContainer and hides toolbar,
            // newsfeed FAB and system bars. When a custom view is already showing, the new one is
            // rejected at once through its callback, so only one is shown at a time.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                try {
                    if (customView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    customView = view;
                    if (getActivity() != null) {
                        customViewContainer.setVisibility(View.VISIBLE);
                        activity.hideActionBar();
                        activity.hideNewsfeedFAB(true);
                        activity.hideSystemUI();
                        customViewContainer.addView(view);
                        customViewCallback = callback;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                try {
                    if (customView != null) {
                        customView.setVisibility(View.GONE);
                        customViewContainer.setVisibility(View.GONE);
                        activity.showActionBar();
                        activity.hideNewsfeedFAB(!MainActivity.isOnNewsfeedSections);
                        activity.showSystemUI();
                        customViewContainer.removeView(customView);
                        customViewCallback.onCustomViewHidden();
                        customView = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Location is granted only to the site's own origins, and the third argument false
            // means the answer is not remembered, so each new prompt asks again.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                super.onGeolocationPermissionsShowPrompt(origin, callback);
                callback.invoke(origin, isSiteUrl(origin), false);

            }

            // Camera and microphone requests from the page are granted on the UI thread when
            // isSiteUrl accepts the origin and denied otherwise. A null origin becomes the string
            // "null", which the pattern rejects.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Log.d("WebviewFragment", "onPermissionRequest");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void run() {
                        if (isSiteUrl(String.valueOf(request.getOrigin())))
                            request.grant(new String[]{
                                    PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                                    PermissionRequest.RESOURCE_VIDEO_CAPTURE
                            });
                        else request.deny();
                    }
                });
            }

        });

        // Remote debugging of page contents is switched on only in debug builds, and only on
        // levels that have the API.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (FacebookLightApplication.isDebugging)
                WebView.setWebContentsDebuggingEnabled(true);

        }

        // Both shouldInterceptRequest overloads run on a web view background thread, which is why
        // buildInterceptedResponse may block on the network. Returning null, directly or from
        // super, lets the web view fetch the resource itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                if (urlShouldBeHandledByWebView(request.getUrl().toString())) {
                    return buildInterceptedResponse(request.getUrl().toString());
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                if (urlShouldBeHandledByWebView(url)) {
                    return buildInterceptedResponse(url);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            // Both overloads, the URL one for older levels and the request one for newer levels,
            // go through handleOverridingUrl, so links follow the same rules on every level.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleOverridingUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleOverridingUrl(view, request.getUrl().toString());
            }

        });
        webView.setGeolocationEnabled(true);

        // Scripts must stay enabled: the bridge, the CSS fallback and all of the chuyenSang*
        // navigation rely on javascript: URLs.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setSupportZoom(true);

        webView.getSettings().setBuiltInZoomControls(true);

        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Scripts from file pages, such as the local error page, can't reach other origins.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode loads some insecure subresources on secure pages instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        webView.getSettings().setGeolocationEnabled(true);

        // File access stays on because the error page is loaded from the app's assets.
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Media may autoplay without a gesture, and DOM storage, form data, the database and
            // the app cache, kept in the app's cache directory, are switched on for levels above
            // Jelly Bean.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setSaveFormData(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        if (AppPreferences.isNightMode()) {
            // In night mode a black background avoids a white flash before the dark stylesheet
            // applies.
            webView.setBackgroundColor(0xFF000000);
        }
        // Posted to the view's queue, so the first load starts once the view is attached and all
        // clients above are set.
        loadDelayedUrl(webView, url);

        if (AppPreferences.isEnableTabsSwipe()) {
            // Horizontal swipes move between the host's tabs within index 0..4. From tab 0 a right
            // swipe does nothing, and from tab 4 a left swipe does nothing.
            webView.setOnSwipeListner(new SwiftWebView.onSwipeListner() {
                @Override
                public void onSwipeRight() {

                    if (AppPreferences.isEnableTabsSwipe() && activity != null &&
                            activity instanceof MainActivity && ((MainActivity) activity).getCurrentIndex() >= 1) {
                        ((MainActivity) activity).setModelIndex(((MainActivity) activity).getCurrentIndex() - 1);
                    }
                }

                @Override
                public void onSwipeLeft() {

                    if (AppPreferences.isEnableTabsSwipe() && activity != null &&
                            activity instanceof MainActivity && ((MainActivity) activity).getCurrentIndex() < 4) {
                        ((MainActivity) activity).setModelIndex(((MainActivity) activity).getCurrentIndex() + 1);
                    }
                }
            });
        }
    }

    /**
     * Checks, 273 ms later so that a navigation in progress has updated the URL, whether the page
     * is a chat thread. On a thread it parses the partner id from the URL; when that gives 0 on
     * KitKat or later, both DOM scripts are tried and report through setPartnerId. On any other
     * page it clears the thread state and hides the chat menu.
     */
    public void checkChatCurrentScreen() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentUrl = getUrl();
                    if (!Utils.isEmpty(currentUrl)) {
                        if (currentUrl.contains("https://m.facebook.com/messages/read") || currentUrl.contains("https://m.facebook.com/messages/thread")) {
                            activity.setOnMessageScreen(true);

                            // parsePartnerId also sets groupChat as a side effect, so the group
                            // flag here comes from the same URL.
                            partnerId = parsePartnerId(getUrl());

                            if (partnerId > 0) {
                                activity.setCallReady(true);
                                FacebookLightApplication.currentThreadId = String.valueOf(partnerId);
                            } else if (partnerId <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                getPartnerId();
                                getPartnerIdFromMessage();
                            }
                            ((BaseActivity) activity).supportInvalidateOptionsMenu();
                            // The attachment menu is only offered once the upload API is known to
                            // work.
                            if (View.GONE == messageFab.getVisibility() && FacebookLightApplication.isApiOke) {
                                messageFab.setVisibility(View.VISIBLE);
                            }

                        } else {

                            activity.setOnMessageScreen(false);
                            activity.setCallReady(false);
                            ((BaseActivity) activity).supportInvalidateOptionsMenu();
                            // Leaving a thread resets the partner, so a later call() can't reach
                            // the previous contact.
                            partnerId = 0;
                            FacebookLightApplication.currentThreadId = null;
                            if (FacebookLightApplication.isDebugging)
                                Log.e("goback", "set current id null");

                            clearSubtitle();
                            if (messageFab.getVisibility() == View.VISIBLE) {
                                if (messageFab.isOpened()) {
                                    messageFab.close(true);
                                }
                                messageFab.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 273);
    }

    /**
     * Checks storage permission, asking with request code 2435 when it is missing, and returns
     * without downloading. onRequestPermissionsResult only shows a message, so the user has to
     * start the download again. With permission, DownloadManager saves the file, or
     * DownloadVideoTask when DownloadManager isn't usable.
     */
    public void downloadCurrentFileUrl(String url) {

        // Below Marshmallow permissions can't be requested at run time, so only a message is
        // shown.
        if (!checkWriteExternalPermission(getActivity())) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                Toast.makeText(getActivity(), "No permission to write on storage!", Toast.LENGTH_LONG).show();
            else {

                // When the system suggests explaining first, the request is sent only after the
                // user confirms the explanation dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
                    activity.displayDialogMessageWithCallback(getString(R.string.storage_permission_explanation), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                                        2435);
                            }
                        }
                    });
                } else requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                        2435);
            }

            return;
        }

        if (!Utils.isDownloadManagerAvailable(getActivity())) {
            //download by AsyncTask
            downloadWithProgress(url);
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("Facebook file");
            request.setTitle("Downloading by Light");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);
            // Calendar counts months from 0, hence the +1. No part is zero-padded, so second 9
            // gives "-9" and not "-09". The file extension comes from Utils.getFileExtension of
            // the URL.
            String currentMonth = "-" + (c.get(Calendar.MONTH) + 1);
            String currentDay = "-" + c.get(Calendar.DAY_OF_MONTH);
            String currentHour = "-" + c.get(Calendar.HOUR_OF_DAY);
            String currentMinute = "-" + c.get(Calendar.MINUTE);
            String currentSecond = "-" + c.get(Calendar.SECOND);
            String fileExtension = Utils.getFileExtension(url);

            // The file goes to the public Downloads directory, where the media scanner and the
            // completion notification can see it.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, currentYear + currentMonth + currentDay + currentHour + currentMinute + currentSecond + fileExtension);

            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }

    }

    /**
     * Fallback download on this fragment's own thread. The dialog starts indeterminate and
     * switches to a 0..100 bar once the first progress arrives, and cancelling the dialog cancels
     * the task with interruption.
     */
    private void downloadWithProgress(String url) {
        //show dialog with process bar
        downloadDialog = new ProgressDialog(getActivity());
        downloadDialog.setMessage("Downloading");
        downloadDialog.setIndeterminate(true);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(true);

        // execute this when the downloader must be fired
        final WebViewFragment.DownloadVideoTask downloadTask = new WebViewFragment.DownloadVideoTask(getActivity().getApplicationContext());
        downloadTask.execute(url);

        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }

    /**
     * @return whether the url's host is one of the site's own, whose pages load in this web view and may use the camera,
     * microphone and location
     */
    public static boolean isSiteUrl(String url) {
        // String.matches has to cover the whole string, so after ".com" only nothing or a part
        // starting with /, ? or # may follow. A bare origin, as the chrome client passes it,
        // therefore matches; a www host or a look-alike host with more text after ".com" doesn't.
        // The h subdomain is accepted only over http, and the free subdomain only over https.
        return url.matches("(https?://((m|l|0|mobile)\\.facebook|([\\w-]+\\.)*messenger)\\.com|http://h\\.facebook\\.com"
                + "|https://free\\.facebook\\.com)([/?#].*)?");
    }

    /**
     * Returns false to let the web view load the URL and true when the URL was handled here or is
     * dropped. In order, the checks are: unwrap redirect links, log out on the login page, open
     * images in the viewer, reroute Messenger install and paging links, accept the site's own
     * hosts, rewrite www to the mobile host, and send everything else over http(s) to a browser.
     */
    public boolean handleOverridingUrl(WebView view, String url) {

        if (getActivity() == null)
            return false;
        if (FacebookLightApplication.isDebugging)
            Log.e("handleOverridingUrl", url);

        // Redirect links carry the real target in their "u" parameter; from here on the target is
        // what gets checked. Without a "u" parameter the redirect link itself is kept.
        if (url != null && (url.startsWith("https://lm.facebook.com/l.php")
                || url.startsWith("http://lm.facebook.com/l.php?u=") || url.startsWith("https://m.facebook.com/l.php?u="))) {

            Map<String, String> urlMap = Utils.getQueryParams(url);
            if (urlMap != null && urlMap.containsKey("u"))
                url = urlMap.get("u");
        }
        if (FacebookLightApplication.isDebugging)
            Log.e("handleOverridingUrl", openingOuterLink + ": " + url);

        // Reaching the login page means the session ended. Saved user id, cookie and update
        // timestamps are wiped and web cache and cookies cleared, and the app restarts at
        // TutorialActivity.
        if (url != null && url.contains("facebook.com/login.php")) {
            AppPreferences.setGlobalUserId(null);
            AppPreferences.setCookie(null);
            AppPreferences.setLastTimeUpdateCookie(0);
            AppPreferences.setLastTimeRegistSuccess(0);
            AppPreferences.setLastTimeUpdateFirebaseTk(0);
            AppPreferences.setLastTimeUpdateSettings(0);
            clearCache();
            clearCookies(getActivity().getApplicationContext());

            if (getActivity() == null)
                return false;
            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            AppPreferences.setBackTheFirstTime();
            startActivity(intent);
            getActivity().finish();
        }

        // Any navigation starts the back-press hint count over.
        backPressCount = 0;
        //set load image config again
        view.getSettings().setLoadsImagesAutomatically(AppPreferences.isEnableLoadImage());
        // A URL whose path before any query ends in .jpg or .gif opens the photo viewer with that
        // single URL, and the web view doesn't load it. Example: a path ending "x.jpg" with a
        // "?size=2" query still counts as a photo.
        if (getActivity() != null && url.split("\\?")[0].endsWith(".jpg") || url.split("\\?")[0].endsWith(".gif")) {
            // tap on photo
            Intent intent = new Intent(getActivity(), ViewerActivity.class);
            ArrayList<String> photoUrls = new ArrayList<>();
            photoUrls.add(url);
            intent.putExtra("photo_url", photoUrls);
            intent.putExtra("title_key", getActivity().getTitle());
            intent.setAction("view_photo");
            startActivityForResult(intent, 777);
            return true;
            // handle messenger installation link in Messages tabs
        } else {
            Utils.setUserAgent(url, view);
            // Messenger install links keep the user in the web messages page by loading it with
            // the user agent for the messages tab: the saved one on KitKat or later, a fixed
            // desktop browser string on older levels.
            if ((url != null && url.contains("m.facebook.com/messenger/install/")) || url.startsWith("http://lm.facebook.com/l.php?u=market")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.getSettings().setUserAgentString(AppPreferences.getMessageTabUserAgent());
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36");
                } else {
                    webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0");
                }
                Utils.setUserAgent("https://m.facebook.com/messages", view);
                loadDelayedUrl(webView, "https://m.facebook.com/messages");
                return true;
            } else if (url != null && url.contains("https://m.facebook.com/messages/?pageNum=")) {
                loadDelayedUrl(webView, "https://m.facebook.com/messages");
                return true;

                // handle dialog login link
            } else if (url.startsWith("https://m.facebook.com/dialog/return/close?#")) {

                loadDelayedUrl(webView, FacebookLightApplication.FB_NEWSFEED_URL);
                return true;

                //load all other facebook link with Android WebView
            } else if (isSiteUrl(url)) {
                // The site's own pages load normally in this web view.
                return false;
                // all other links should be open in another browser or another app
                //if can't open then show as html content in another Activity
            } else if ((url.startsWith("https://www.facebook.com/") || url.startsWith("http://www.facebook.com/"))
                    && !url.startsWith("https://www.facebook.com/dialog/send")) {
                // A desktop link is loaded on the mobile host, for example a www profile path
                // becomes the same path on the m host. Send dialogs are excluded and fall through
                // to the browser branch.
                url = url.replace("www.facebook.com", "m.facebook.com");
                loadDelayedUrl(webView, url);
                return true;
            } else if (url != null && (url.startsWith("http://")
                    || url.startsWith("https://"))) {
                if (FacebookLightApplication.isDebugging)
                    Log.e("handleOverridingUrl", openingOuterLink + ": " + url);

                String currentUrl = webView.getUrl();

                if (Utils.isEmpty(currentUrl)) {
                    currentUrl = "https://m.facebook.com/messages";
                }

                // The user agent follows the page still showing, and falls back to the messages
                // page when there is none yet, so opening a foreign link doesn't leave that page
                // with a different agent.
                Utils.setUserAgent(currentUrl, webView);
                // By default foreign links open in the FinestWebView in-app browser themed from
                // getThemeColor. With the open-in-browser preference set they go to ViewerActivity
                // or an external app instead.
                if (!AppPreferences.isOpenLinkInBrowser()) {
                    new FinestWebView.Builder(getActivity().getApplicationContext())
                            .a(false)
                            .b(true)
                            .c(true)
                            .f(R.color.black_10_percent)
                            .d(R.color.secondary_text)
                            .e(R.color.black_30_percent)
                            .a(getResources().getColor(getThemeColor(getActivity())[1]))
                            .b(getResources().getColor(getThemeColor(getActivity())[0]))
                            .g(Utils.dp(3))
                            .d(false)
                            .a(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
                            .a(url);
                    return true;
                } else {
                    if (url.startsWith("#!")) {
                        url = url.substring(2);
                    }
                    if (!url.startsWith("http"))
                        url = "https://m.facebook.com" + url;

                    // Inside ViewerActivity the link is handed to openOuterLink. When that viewer
                    // already opened it as an outer link, false lets its own web view load it and
                    // avoids opening it again.
                    if (activity instanceof ViewerActivity) {
                        if (!openingOuterLink) {
                            ((ViewerActivity) activity).openOuterLink(url);

                            return true;
                        }

                        return false;
                    } else try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                        return true;
                    } catch (Exception e) {
                        Intent intent = new Intent(getActivity(), ViewerActivity.class);
                        intent.setAction("view_link");
                        intent.putExtra("is_opening_outer_link", true);
                        intent.putExtra("photo_url", url);
                        getActivity().startActivity(intent);

                        return true;
                    }
                }

            }
            // Every remaining scheme, anything that isn't http or https, is swallowed: true is
            // returned and nothing loads.
            return true;
        }
    }

    /**
     * Runs the video-handling script from preferences after the given delay, through
     * SwiftWebView's three-argument loadUrl with the SDK level and keyboard state. Nothing happens
     * when no script is stored.
     */
    public void setupVideoDownloadJs(long delay) {
        final String js = AppPreferences.getHandleVideoJs();
        Log.e("Swift", "js video running " + js);
        if (!Utils.isEmpty(js)) {
            Log.e("Swift", "js video running ");

            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(js, Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

                }
            }, delay);
        }

    }

    /**
     * Adds the app's CSS from the page side, used on every finished page. A copy from internal
     * storage is preferred, with the raw resource as fallback; chat pages get theme colors and the
     * user name put in; non-default themes add the theme stylesheet. Night mode uses
     * night_mode.css alone. The result becomes a style element with id lmstyle.
     */
    public void fallbackCssJs(String oldUrl, WebView view) {
        String userName = "profile.php";
        String css = "";

        if (!Utils.isEmpty(AppPreferences.getUSerName()))
            userName = AppPreferences.getUSerName();

        if (!AppPreferences.isNightMode()) {
            try {
                String oldCssFileName = activity.isOnMessageSections() ? "messages_sections_style.css" : "all_others_style_notop.css";
                css = StringUtils.readInternalFile(oldCssFileName, getActivity());

                boolean isChatSections = activity.isOnMessageSections();
                if (Utils.isEmpty(css))
                    css = StringUtils.readRawFile(isChatSections ? R.raw.messages_sections_style : R.raw.all_others_style_notop, getActivity());

                // Only chat sections get these placeholder and color swaps; getThemeRaw()[0]
                // replaces both default blues.
                if (isChatSections)
                    css = css.replace("user_name", userName).replace("#0781f8", getThemeRaw()[0])
                            .replace("#0c81e8", getThemeRaw()[0]).replace("#40609D", "#d8d8d8");

                if (!isDefaultTheme()) {
                    css = css + "\n" + StringUtils.readRawFile(R.raw.facebook_theme_styles, getActivity()).replace("{darkColor}",
                            getThemeRaw()[0]).replace("{baseColor}", getThemeRaw()[0]).replace("{lightColor}", getThemeRaw()[1]);
                }

                css += getString(R.string.fix_header_css);
            } catch (Exception ignored) {

            }

        } else {
            try {
                css = StringUtils.readInternalFile("night_mode.css", getActivity());

                if (Utils.isEmpty(css)) {
                    css = StringUtils.readRawFile(R.raw.night_mode, getActivity());
                }
            } catch (Exception ignored) {
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("var parent = document.getElementsByTagName('head').item(0);");
        //check if we replace style previously
        stringBuilder.append("var lmstyle = document.querySelector('#lmstyle');");
        // The script returns early when a lmstyle element already exists, so calling this on every
        // page finish adds the style once per document.
        stringBuilder.append("if (lmstyle) return;");

        stringBuilder.append("var style = document.createElement('style');");

        stringBuilder.append("style.type = 'text/css';");
        //set ID for the injected style
        stringBuilder.append("style.id = 'lmstyle';");

        stringBuilder.append(" style.innerHTML = '';");

        // Backslashes are escaped before quotes and newlines, otherwise the escapes added for
        // quotes would be escaped again. Example: content:'a' becomes content:\'a\' inside the
        // single-quoted string, and a line break becomes \n.
        stringBuilder.append("style.innerHTML += '").append(css.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")).append("'; ");

        stringBuilder.append("parent.appendChild(style);");

        String js = "javascript:(function(){" + stringBuilder.toString() + "})();";

        loadDelayedUrl(view, js);
        // Set once the script is queued, not when it has run; onPageStarted clears it again.
        cssReplaced = true;
    }

    public void checkIfStyleInjected(long delay) {
        if (AppPreferences.isDownloadVideoEnabled()) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    webView.loadUrl("javascript: setTimeout(function() {\n" +
                            "var topbar = document.querySelector('#header[data-sigil=\"MTopBlueBarHeader\"]');\n" +
                            "\n" +
                            "var injected = document.getComputedStyle(topbar).display == 'none';\n" +
                            "\n" +
                            "if (!injected) {\n" +
                            "\t//Handle if css isn't injected\n" +
                            "\t\n" +
                            "}                }, 34);");
                }
            }, delay);

        }

    }


    /**
     * Reads the partner or group id from a message URL and sets groupChat to match; 0 means not
     * found or not parseable. A tid of "cid.g.123" gives group 123; a plain tid "456" gives user
     * 456; "cid.c.111:222" or its encoded form "cid.c.111%3A222" gives 222 when 111 is the user's
     * own global id, and 111 otherwise. Thread paths and m.me paths give the last path segment.
     */
    private long parsePartnerId(String url) {
        try {
            if (url == null)
                return 0;

            if (url.contains("m.facebook.com/messages/read/")) {
                Map<String, String> queryMap = Utils.getQueryParams(url);

                String value = queryMap.get("tid");
                if (value == null) return 0;
                if (!value.startsWith("cid.c.")) {
                    if (value.startsWith("cid.g.")) {
                        groupChat = true;
                        // "cid.g." and "cid.c." are both 6 characters long, which is why the ids
                        // start at index 6.
                        value = value.substring(6);

                        return Long.parseLong(value);
                    }
                    groupChat = false;
                    return Long.parseLong(value);
                }

                groupChat = false;
                String split = "%3A";
                if (value.contains(":")) {
                    split = ":";
                }
                // The separator is ":" when present and its encoded form "%3A" otherwise. indexOf
                // gives the first one, so value1 is the part before it and value2 everything after
                // it.
                String value1 = value.substring(6, value.indexOf(split));
                String value2 = value.substring(value.indexOf(split) + 1);

                if (value1.trim().equals(AppPreferences.getGlobalId().trim())) {
                    return Long.parseLong(value2);
                } else return Long.parseLong(value1);

            } else if (url.contains("m.facebook.com/messages/thread/")) {
                // Query and trailing slash are removed before the thread segment, 16 characters
                // after "messages/thread/", is parsed. Example: a thread path
                // ".../messages/thread/789/?x=1" gives 789.
                url = url.split("\\?")[0];
                if (url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);
                url = url.substring(url.indexOf("messages/thread/") + 16);
                groupChat = false;
                return Long.parseLong(url);
            } else if (url.contains("//m.me/")) {
                if (url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);
                url = url.substring(url.indexOf("m.me/") + 5);
                groupChat = false;
                return Long.parseLong(url);
            }

        } catch (Exception e) {
            // A non-numeric segment or a missing tid ends here, and the method returns 0.
            e.printStackTrace();
        }


        return 0;
    }

    /**
     * When a refresh script is configured, it runs on the page instead of a full reload;
     * evaluateJavascript is used from KitKat on and the SwiftWebView loadUrl overload before that.
     */
    public void checkRefresh() {
        final String js = AppPreferences.getRefreshingJs();
        if (Utils.isEmpty(js))
            webView.reload();
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(js, null);
                    } else {
                        webView.loadUrl(js, Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
                    }
                }
            });
        }
    }

    public void xemDomChangesJustComment() {
    }

    /**
     * Installs the page-side DOM observer from preferences 127 ms later, only in post-in-new-tab
     * mode. Only levels above KitKat use evaluateJavascript; KitKat itself loads it as a
     * javascript: URL.
     */
    public void xemDomChanges() {
        if (AppPreferences.isOpenPostInNewTab()) {
            final String observerJs = AppPreferences.getJsObserver();
            if (!Utils.isEmpty(observerJs)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                            webView.evaluateJavascript(observerJs, null);
                        } else
                            loadDelayedUrl(webView, observerJs);

                    }
                }, 127);
            }
        }
    }

    /**
     * The permission script runs on Marshmallow and later, 25 ms later, and only when one is
     * stored.
     */
    public void checkUploadPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Utils.isEmpty(AppPreferences.getPermissionJs())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        webView.evaluateJavascript(AppPreferences.getPermissionJs(), null);
                    }

                }
            }, 25);
        }
    }

    /**
     * Switches to the newsfeed by clicking the page's own feed tab, which keeps the site's in-page
     * navigation, and opens the default newsfeed URL when the tab can't be found. A saved scroll
     * offset is restored 1237 ms later, once the feed has had time to render.
     */
    public void chuyenSangNewsFeed(WebView view) {
        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript:(function(){try{document.querySelector('#feed_jewel > a').click()}catch(_){window.location.href='"
                    + AppPreferences.getDefaultNewsfeedUrl() + "'}})()";
            loadDelayedUrl(view, js);
            if (FacebookLightApplication.isDebugging)
                Log.e("NewsFeed", "newsfeedPreviousPosition: " + newsfeedScrollY);
            if (newsfeedScrollY > 0) {
                final WebView finalView = view;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalView.scrollTo(0, newsfeedScrollY);
                    }
                }, 1237);
            }
            if (activity != null && activity instanceof MainActivity)
                MainActivity.isOnNewsfeedSections = true;
        }
    }

    /**
     * Same as chuyenSangNewsFeed, but the click is a synthetic HTMLEvents event built with
     * createEvent/initEvent rather than click(). Callers pick one variant by API level, as
     * onPageFinished does for the message variants.
     */
    public void chuyenSangNewsFeed43(WebView view) {
        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript: (function() {\n" +
                    "  try{\n" +
                    "    l = document.querySelector('#feed_jewel > a');\n" +
                    "    e = document.createEvent('HTMLEvents');\n" +
                    "    e.initEvent('click', true, true);\n" +
                    "    l.dispatchEvent(e);\n" +
                    "  } catch(_) {\n" +
                    "  \t window.location.href = '" + AppPreferences.getDefaultNewsfeedUrl() + "';\n" +
                    "  }\n" +
                    "  \n" +
                    "})()";

            loadDelayedUrl(view, js);
            if (newsfeedScrollY > 0) {
                final WebView finalView = view;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalView.scrollTo(0, newsfeedScrollY);
                    }
                }, 1237);
            }
            if (activity != null && activity instanceof MainActivity)
                MainActivity.isOnNewsfeedSections = true;
        }

    }

    /**
     * Before leaving the newsfeed for friend requests, its scroll offset is saved so
     * chuyenSangNewsFeed can restore it; the newsfeed flag is then cleared.
     */
    public void chuyenSangFriendRequest(WebView view) {
        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript:(function(){try{document.querySelector('#requests_jewel > a').click()}catch(_){window.location.href='https://m.facebook.com/friends/center/requests/'}})()";
            loadDelayedUrl(view, js);
            if (activity != null && activity instanceof MainActivity) {
                if (MainActivity.isOnNewsfeedSections) newsfeedScrollY = view.getScrollY();
                MainActivity.isOnNewsfeedSections = false;
            }
        }
    }

    public void chuyenSangFriendRequest43(WebView view) {
        if (view == null)
            view = webView;

        if (view != null) {
            String js = "javascript: (function() {\n" +
                    "  try{\n" +
                    "    l = document.querySelector('#requests_jewel > a');\n" +
                    "    e = document.createEvent('HTMLEvents');\n" +
                    "    e.initEvent('click', true, true);\n" +
                    "    l.dispatchEvent(e);\n" +
                    "  } catch(_) {\n" +
                    "  \t window.location.href = 'https://m.facebook.com/friends/center/requests/';\n" +
                    "  }\n" +
                    "  \n" +
                    "})()";

            loadDelayedUrl(view, js);
            if (activity != null && activity instanceof MainActivity) {
                if (MainActivity.isOnNewsfeedSections) newsfeedScrollY = view.getScrollY();
                MainActivity.isOnNewsfeedSections = false;
            }
        }
    }

    /**
     * Unlike the other tab switches this loads the script directly instead of posting it, so it
     * must be called on the UI thread. It doesn't save the newsfeed offset.
     */
    public void chuyenSangTimKiem(WebView view) {
        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript:(function(){try{document.querySelector('#search_jewel > a').click()}catch(_){window.location.href='https://m.facebook.com/search/'}})();";
            view.loadUrl(js);
            if (activity != null && activity instanceof MainActivity) {
                MainActivity.isOnNewsfeedSections = false;
            }
        }
    }

    public void chuyenSangTimKiem43(WebView view) {
        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript: (function() {\n" +
                    "  try{\n" +
                    "    l = document.querySelector('#search_jewel > a');\n" +
                    "    e = document.createEvent('HTMLEvents');\n" +
                    "    e.initEvent('click', true, true);\n" +
                    "    l.dispatchEvent(e);\n" +
                    "  } catch(_) {\n" +
                    "  \t window.location.href = 'https://m.facebook.com/search/';\n" +
                    "  }\n" +
                    "  \n" +
                    "})()";
            view.loadUrl(js);

            if (activity != null && activity instanceof MainActivity) {
                if (MainActivity.isOnNewsfeedSections) newsfeedScrollY = view.getScrollY();
                MainActivity.isOnNewsfeedSections = false;
            }
        }
    }

    /**
     * Same pattern as the friend request switch, for the notifications tab, with the notifications
     * page as fallback.
     */
    public void chuyenSangNotification(WebView view) {

        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript:(function(){try{document.querySelector('#notifications_jewel > a').click()}catch(_){window.location.href='https://m.facebook.com/notifications.php'}})()";
            loadDelayedUrl(view, js);
            if (activity != null && activity instanceof MainActivity) {
                if (MainActivity.isOnNewsfeedSections) newsfeedScrollY = view.getScrollY();
                MainActivity.isOnNewsfeedSections = false;
            }
        }
    }

    /**
     * Same pattern for the bookmarks tab, falling back to the settings page.
     */
    public void chuyenSangMenuSetings(WebView view) {
        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript:(function(){try{document.querySelector('#bookmarks_jewel > a').click()}catch(_){window.location.href='https://m.facebook.com/settings'}})()";
            loadDelayedUrl(view, js);
            if (activity != null && activity instanceof MainActivity) {
                if (MainActivity.isOnNewsfeedSections) newsfeedScrollY = view.getScrollY();
                MainActivity.isOnNewsfeedSections = false;
            }
        }
    }

    public void chuyenSangNotification43(WebView view) {
        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript: (function() {\n" +
                    "  try{\n" +
                    "    l = document.querySelector('#notifications_jewel > a');\n" +
                    "    e = document.createEvent('HTMLEvents');\n" +
                    "    e.initEvent('click', true, true);\n" +
                    "    l.dispatchEvent(e);\n" +
                    "  } catch(_) {\n" +
                    "  \t window.location.href = 'https://m.facebook.com/notifications.php';\n" +
                    "  }\n" +
                    "  \n" +
                    "})()";
            loadDelayedUrl(view, js);
            if (activity != null && activity instanceof MainActivity) {
                if (MainActivity.isOnNewsfeedSections)
                    newsfeedScrollY = view.getScrollY();
                MainActivity.isOnNewsfeedSections = false;
            }
        }
    }

    public void chuyenSangMenuSettings43(WebView view) {
        if (view == null)
            view = webView;
        if (view != null) {
            String js = "javascript: (function() {\n" +
                    "  try{\n" +
                    "    l = document.querySelector('#bookmarks_jewel > a');\n" +
                    "    e = document.createEvent('HTMLEvents');\n" +
                    "    e.initEvent('click', true, true);\n" +
                    "    l.dispatchEvent(e);\n" +
                    "  } catch(_) {\n" +
                    "  \t window.location.href = 'https://m.facebook.com/settings';\n" +
                    "  }\n" +
                    "  \n" +
                    "})()";
            loadDelayedUrl(view, js);


            if (activity != null && activity instanceof MainActivity) {
                if (MainActivity.isOnNewsfeedSections)
                    newsfeedScrollY = view.getScrollY();
                MainActivity.isOnNewsfeedSections = false;
            }
        }
    }

    /**
     * Runs the stored single-photo expand script on the next UI loop pass; nothing happens when
     * none is stored.
     */
    private void expandSinglePhoto() {
        final String js = AppPreferences.getPhotoSingleExpandJs();
        if (!Utils.isEmpty(js))
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(js, null);
                    } else {
                        webView.loadUrl(js, Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
                    }
                }
            });
    }

    /**
     * Runs the stored collection click script after the given delay; the tap fallback passes 2020
     * ms.
     */
    private void clickPhotoCollection(long delay) {
        final String js = AppPreferences.getPhtoCollectionOnclickJs();
        if (!Utils.isEmpty(js))

            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(js, Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
                }
            }, delay);
    }
    /**
     * Runs the stored collection expand script after the given delay; the download button passes
     * 13 ms.
     */
    private void expandPhotoCollection(long delay) {
        final String js = AppPreferences.getPhtoCollectionExpandJs();
        if (!Utils.isEmpty(js))

            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(js, Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
                }
            }, delay);
    }

    /**
     * Opens messages through the page's messages tab, falling back to the mobile messages page, or
     * to the Messenger site when the desktop messages preference is set.
     */
    public void chuyenSangTinNhan(WebView view) {
        String messageUrl = "https://m.facebook.com/messages";
        if (AppPreferences.isUseMessageDestopVersion())
            messageUrl = "https://www.messenger.com";
        if (view == null)
            view = webView;
        String js = "javascript:(function(){try{document.querySelector('#messages_jewel > a').click()}catch(_){window.location.href='" + messageUrl + "'}})()";
        loadDelayedUrl(view, js);
    }

    public void chuyenSangTinNhan43(WebView view) {
        String messageUrl = "https://m.facebook.com/messages";
        if (AppPreferences.isUseMessageDestopVersion())
            messageUrl = "https://www.messenger.com";
        if (view == null)
            view = webView;
        String js = "javascript: (function() {\n" +
                "  try{\n" +
                "    l = document.querySelector('#messages_jewel > a');\n" +
                "    e = document.createEvent('HTMLEvents');\n" +
                "    e.initEvent('click', true, true);\n" +
                "    l.dispatchEvent(e);\n" +
                "  } catch(_) {\n" +
                "  \t window.location.href = '" + messageUrl + "';\n" +
                "  }\n" +
                "  \n" +
                "})()";
        loadDelayedUrl(view, js);
    }

    /**
     * Opens the bookmarks menu, falling back to the home page.
     */
    public void chuyenSangBookMark(WebView view) {
        if (view == null)
            view = webView;
        String js = "javascript:(function(){try{document.querySelector('#bookmarks_jewel > a').click()}catch(_){window.location.href='https://m.facebook.com/home.php'}})()";
        loadDelayedUrl(view, js);
    }

    public void setUpCommentGraphAPI() {
        // The comment-upload script runs when Graph API upload is enabled and the page isn't
        // blank, or on KitKat whatever the preference says.
        if ((AppPreferences.isUploadByGraphAPIEnable() && !isAboutBlank) || Utils.isKitkat()) {
            final String js = AppPreferences.getSetupCommentUploadJs();
            if (webView != null && !Utils.isEmpty(js)) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(js);
                    }
                }, 157);
            }
        }
    }

    /**
     * Only in post-in-new-tab mode, and never on about:blank, the stored default script runs
     * twice, 13 ms and 133 ms later, each time against the DOM as it stands at that moment.
     */
    public void setUpDefaultScript() {
        if (webView != null && !isAboutBlank && AppPreferences.isOpenPostInNewTab()) {
            final String js = AppPreferences.getDefaultJs();
            if (!Utils.isEmpty(js)) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(js);
                    }
                }, 13);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(js);
                    }
                }, 133);
            }
        }
    }

    /**
     * Resumes the web view's work, restores the toolbar color and, when the thread is unknown,
     * checks again whether a chat thread is showing.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        if (webView != null)
            webView.onResume();

        if (isAdded() && activity != null) {
            activity.setToolbarColor(R.color.colorPrimary);
        }
        if (partnerId < 1 || Utils.isEmpty(FacebookLightApplication.currentThreadId)) {
            checkChatCurrentScreen();
        }

    }

    /**
     * Pauses the web view before the superclass call; webView is used without a check, so the view
     * must exist by now.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        isResumed = false;
        webView.onPause();

        super.onPause();
    }

    /**
     * Clears the global thread id so no other screen takes this chat as current. The web view is
     * removed from its parent before destroy(), and any failure during teardown is ignored.
     */
    @Override
    public void onDestroy() {
        partnerId = 0;
        FacebookLightApplication.currentThreadId = null;

        try {
            if (getView() != null) {
                ((ViewGroup) webView.getParent()).removeAllViews();
            }
            webView.destroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Results are forwarded so SwiftWebView sees the results of activities it started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Attaching a {@link WebviewFragmentActivity}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Remembers whether the host is the viewer. The cast below throws when the host isn't a
        // WebviewFragmentActivity.
        if (context instanceof ViewerActivity)
            openedFromViewer = true;

        activity = (WebviewFragmentActivity) context;
    }

    public void callVoice() {
    }

    /**
     * Starts a voice or video call with the current partner,
     * asking for the needed runtime permissions first.
     */
    public void call(final boolean voiceOnly) {

        // The request code tells onRequestPermissionsResult which kind of call to retry.
        int request_code = PERMISSION_REUQEST_VIDEO_CALL;

        if (voiceOnly)
            request_code = PERMISSION_REUQEST_AUDIO_CALL;

        final String[] audio_permissions = {RECORD_AUDIO, MODIFY_AUDIO_SETTINGS};
        final String[] video_permissions = {CAMERA, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS};
        // Without a partner id no call can start. The message shown depends on whether the page
        // has already reported a partner or group.
        if (partnerId == 0) {

            if (!videoCallAvailable)
                Toast.makeText(getActivity(), R.string.video_call_not_available_yet, Toast.LENGTH_LONG).show();

            else {
                if (isAdded())
                    activity.displayDialogMessage(getString(R.string.unable_video_call));
            }

        } else if ((voiceOnly && !Utils.checkVoiceCallPermission(getActivity()))
                || (!voiceOnly && !Utils.checkVideoCallPermission(getActivity()))) {

            // Below Marshmallow missing permissions can't be requested, so only a message is
            // shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(getActivity(), R.string.video_call_permission, Toast.LENGTH_LONG).show();
            } else {
                // show some explanation message to user first?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), voiceOnly ? RECORD_AUDIO :
                        CAMERA)) {
                    // A local final copy so the dialog callback can use the request code.
                    final int finalRequest_code = request_code;
                    activity.displayDialogMessageWithCallback(getString(R.string.permission_video_call_explaination),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    requestPermissions(voiceOnly ? audio_permissions : video_permissions, finalRequest_code);

                                }
                            });
                } else {
                    requestPermissions(voiceOnly ? audio_permissions : video_permissions, request_code);
                }
            }
        } else {

            // The call screen only opens while a thread is showing. It gets the partner id as
            // text, the group flag and whether the call is voice only.
            if (activity.isOnMessageScreen()) {
                if (FacebookLightApplication.isDebugging)
                    Log.e("call", "id: " + partnerId);

                Intent intent = new Intent(getActivity(), VideoCallActivity.class);
                intent.putExtra("title_key", getActivity().getTitle());
                intent.putExtra("partner_id_key", String.valueOf(partnerId));
                intent.putExtra("groupcall", groupChat);
                intent.putExtra("voiceonly", voiceOnly);

                startActivityForResult(intent, 55341);
            }

        }
    }

    /**
     * Only the first grant result is checked. For a video call that is CAMERA, so with audio
     * denied call(false) runs again, finds the permission still missing and asks once more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REUQEST_VIDEO_CALL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//permision granted
                    call(false);
                } else {
                    Toast.makeText(getActivity(), R.string.video_call_permission, Toast.LENGTH_LONG).show();
                }
                break;

            case PERMISSION_REUQEST_AUDIO_CALL:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//permision granted
                    call(true);
                } else {
                    Toast.makeText(getActivity(), R.string.video_call_permission, Toast.LENGTH_LONG).show();
                }
                break;
            // Storage permission only gets a confirmation message; the download that asked for it
            // is not restarted.
            case 2435:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//permision granted
                    Toast.makeText(getActivity(), R.string.message_write_storage_satisfy, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getActivity(), "No permission to write on storage!", Toast.LENGTH_LONG).show();

                }
                break;

        }
    }

    /**
     * Ignores empty URLs and about:blank. The URL is stored in url, so a refresh from the error
     * page reloads it. Send dialogs get the messages user agent, everything else the one for its
     * own URL.
     */
    public void loadUrl(String promoUrl) {
        if (Utils.isEmpty(promoUrl) || "about:blank".equals(promoUrl))
            return;
        try {
            backPressCount = 0;
            if (promoUrl != null && promoUrl.startsWith("https://www.facebook.com/dialog/send")) {
                Utils.setUserAgent("https://m.facebook.com/messages", webView);
            } else {
                Utils.setUserAgent(promoUrl, webView);
            }
            if (webView != null && promoUrl != null) {
                url = promoUrl;
                loadDelayedUrl(webView, url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting to the view's own queue makes the load run on the UI thread. This lets bridge
     * callbacks, which arrive on another thread, call it.
     */
    public void loadDelayedUrl(final WebView webView, final String url) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Same as loadDelayedUrl, but goes through the fragment's handler, which was created on the
     * main thread in onCreate.
     */
    public void loadDelayedUrlHandler(final WebView webView, final String url) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public boolean canGoBack() {
        return webView == null ? false : webView.canGoBack();
    }

    public void hideMessageFab() {
        if (messageFab != null && messageFab.getVisibility() == View.VISIBLE) {
            if (messageFab.isOpened()) {
                messageFab.close(true);
            }
            messageFab.setVisibility(View.GONE);
        }


    }

    /**
     * Back first closes an open chat menu. Otherwise it goes back in the web view and re-checks
     * the chat state 273 ms later. Presses 1 to 4 only count up; the fifth finds 4 in the counter,
     * shows the navigation hint when the host is MainActivity, and starts the count again.
     */
    public void goback() {
        if (downloadPhotoButton != null) {
            downloadPhotoButton.setVisibility(View.GONE);
        }

        if (messageFab.getVisibility() == View.VISIBLE && messageFab.isOpened())
            messageFab.close(true);
        else if (webView.canGoBack()) {
            if (backPressCount++ == 4) {
                if (activity instanceof MainActivity)
                    Toast.makeText(getActivity(), R.string.left_navigation_suggestion, Toast.LENGTH_LONG).show();
                backPressCount = 0;
            }
            webView.goBack();


            activity.setOnMessageScreen(false);

            // In MainActivity, going back towards the messages list forgets the partner.
            // checkChatCurrentScreen then reads the new page.
            if (getActivity() != null && getUrl() != null && getUrl().contains("https://m.facebook.com/messages") &&
                    getActivity() instanceof MainActivity) {
                partnerId = 0;
            }


            clearSubtitle();
            checkChatCurrentScreen();
        }
    }

    /**
     * Pull-to-refresh may only start when the page is scrolled to the very top.
     */
    @Override
    public boolean canSwipeRefreshChildScrollUp() {

        return webView.getScrollY() > 0;
    }

    /**
     * In a chat thread, pulling loads older messages instead of reloading, and the spinner is
     * stopped after 900 ms. On the local error page the stored URL is loaded again, because
     * reloading would reload the error page itself.
     */
    @Override
    public void onRefresh() {

        if (activity.isOnMessageScreen() && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            layTNold();
            refreshLayout.setRefreshing(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 900);
        } else {
            if (webView.getUrl() != null && webView.getUrl().contains("android_asset/error.html")) {
                loadDelayedUrl(webView, url);
            } else {
                //normal refresh
                checkRefresh();
            }

        }
    }


    /**
     * 1123 ms later, reads the partner's last-active text and name from the thread and reports
     * them through adv.onStatusChange. When the status element is missing the script throws before
     * the callback, so the subtitle stays as it is.
     */
    private void requestStatus() {
        if (!groupChat) {
            Runnable statusCheck = new Runnable() {
                @Override
                public void run() {


                    if (FacebookLightApplication.isDebugging)
                        Log.e("getStatus", "isGettingStatus: " + gettingStatus);
                    webView.loadUrl("javascript: (function() {\n" +
                            "    var statusDiv = document.querySelector('#root.acw span.fbLastActiveTimestamp');\n" +
                            "    var usernameSpan = document.querySelector('#root > div:first-child ._52jh');\n" +
                            "    var username = 'Facebook User';\n" +
                            "    if (usernameSpan)\n" +
                            "        username = usernameSpan.textContent;\n" +
                            "    adv.onStatusChange(statusDiv.innerHTML, username);\n" +
                            "})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
                }
            };
            handler.postDelayed(statusCheck, 1123);

        }
    }

    /**
     * Posts a GIF as a comment. The script takes the form around the focused element, reads the
     * post id and parent comment id from the form action and fb_dtsg from its input, and hands
     * them with the GIF to adv.commentGif. Nothing happens when focus isn't inside a form or the
     * post id is missing.
     */
    public void commentGif(String identifier) {
        String js = "javascript: " +
                "function findParentForm(el) {\n" +
                "    while ((el = el.parentElement) && !(el.tagName.toLowerCase() === 'form'));\n" +
                "    return el;\n" +
                "}\n" +
                "var gif_url = '" + identifier + "';\n" +
                "function getParameterByName(name, url) {\n" +
                "    if (!url) {\n" +
                "      url = window.location.href || window.location.hrbf;\n" +
                "    }\n" +
                "    name = name.replace(/[\\[\\]]/g, '\\\\$&');\n" +
                "    var regex = new RegExp('[?&]' + name + '(=([^&#]*)|&|#|$)'),\n" +
                "        results = regex.exec(url);\n" +
                "    if (!results) return null;\n" +
                "    if (!results[2]) return '';\n" +
                "    return decodeURIComponent(results[2].replace(/\\+/g, \" \"));\n" +
                "}\n" +
                "(function() {\n" +
                "    var textArea = document.activeElement;\n" +
                "    if(textArea){\n" +
                "        var form = findParentForm (textArea);\n" +
                "        if (form){\n" +
                "            var action = form.getAttribute('action');\n" +
                "            var com_identi = getParameterByName('ft_ent_identifier', action);\n" +
                "            var par_identi = getParameterByName('parent_comment_id', action);\n" +
                "            var fb_dtsg = '';\n" +
                "            var input = form.querySelector('input[name=fb_dtsg]');\n" +
                "            fb_dtsg = input.getAttribute('value');\n" +
                "            console.log(fb_dtsg);\n" +
                "            if(com_identi){\n" +
                "                    adv.commentGif( com_identi, par_identi, fb_dtsg, gif_url);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "\n" +
                "\n" +
                "})();";

        loadDelayedUrl(webView, js);

    }

    public void changeEmoButton() {
    }

    /**
     * Reads the partner id from the data-store of the presence icon in the thread header. It only
     * runs while the id is still unknown.
     */
    public void getPartnerId() {
        if (partnerId < 1) {
            String js = "javascript:(function() {\n" +
                    "\tvar idiv = document.querySelector('#root i.presence_icon[data-store]');\n" +
                    "\tvar user = JSON.parse(idiv.getAttribute('data-store'));\n" +
                    "\tadv.setPartnerId(user.userid.toString());\n" +
                    "})();";
            loadDelayedUrl(webView, js);
        }
    }

    /**
     * Finds the first message author link that doesn't point to the user's own profile and reports
     * that message's author id. The own username, or "profile.php" when none is stored, is what
     * excludes the user's own messages.
     */
    public void getPartnerIdFromMessage() {
        String selfUsername = "profile.php";
        if (!Utils.isEmpty(AppPreferences.getUSerName()))
            selfUsername = AppPreferences.getUSerName().trim();

        if (partnerId < 1) {
            String js = "javascript: (function() {\n" +
                    "    var aElement = document.querySelector('#root a.actor-link:not([href^=\"/" + selfUsername + "\"])');\n" +
                    "    var msgDivParent = aElement.closest('.msg');\n" +
                    "    var divData = msgDivParent.querySelector('div[data-sigil=\"message-text\"][data-store]');\n" +
                    "    var user = JSON.parse(divData.getAttribute('data-store'));\n" +
                    "    adv.setPartnerId(user.author.toString());\n" +
                    "})();";
            loadDelayedUrl(webView, js);
        }
    }

    public void reload() {
        if (webView != null)
            webView.reload();
    }

    private void clearSubtitle() {
        if (getActivity() != null && !FacebookLightApplication.isSamsung22Device)
            activity.setSubtitle("");
    }

    /**
     * Clicks the compose link whose data-store holds "mode", which starts a group conversation;
     * when no such link exists nothing happens.
     */
    public void newGroup() {
        webView.loadUrl("javascript:(function() {var event = new MouseEvent('click', {\n" +
                "'view': window,\n" +
                "'bubbles': true,\n" +
                "});\n" +
                "var target = document.querySelector('#root a._56bz._54k8._5c9u._5caa[data-store*=\"mode\"]'); if (target) target.dispatchEvent(event);})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

    }

    /**
     * Sends a mousedown to the first select element in the page 23 ms later, which opens the
     * thread's option list.
     */
    public void messageOption() {
        webView.loadUrl("javascript: setTimeout(function(){\n" +
                "\t(function(element) {\n" +
                "                var event;\n" +
                "\t\t\t\tevent = document.createEvent('MouseEvents');\n" +
                "\t\t\t\tevent.initMouseEvent('mousedown', true, true, window);\n" +
                "\t\t\t\telement.dispatchEvent(event);\n" +
                "            })(document.querySelector('#root select'));\n" +
                "\t\n" +
                "}, 23)", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

    }

    /**
     * Clicks the compose link whose data-store ends in dialog, which starts a new message.
     */
    public void newMessage() {
        webView.loadUrl("javascript:(function() {var event = new MouseEvent('click', {\n" +
                "'view': window,\n" +
                "'bubbles': true,\n" +
                "});\n" +
                "var target = document.querySelector('#root a._56bz._54k8._5c9u._5caa[data-store$=\"dialog/\"}\"]'); if (target) target.dispatchEvent(event);})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

    }

    /**
     * Clicks the page's link for older threads; onScrollChange calls this at the bottom of the
     * thread list.
     */
    public void loadMoreThread() {
        webView.loadUrl("javascript:(function() {var event = new MouseEvent('click', {\n" +
                "'view': window,\n" +
                "'bubbles': true,\n" +
                "});\n" +
                "var target = document.querySelector('#see_older_threads a'); if (target) target.dispatchEvent(event);})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
    }

    /**
     * JSONObject.quote turns the text into a JavaScript string literal, escaping quotes,
     * backslashes and line breaks. For example, She said "hi" is inserted as "She said \"hi\"".
     * The text is only put into the first textarea and focused, never submitted.
     */
    public void shareToNewsFeed(String text) {
        webView.loadUrl("javascript:(function() {var target = document.querySelector('textarea'); \n" +
                "if (target) { target.value = " + JSONObject.quote(text) + "; target.focus(); }})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

    }

    /**
     * 731 ms later, installs the listener script that reports the text of a tapped message through
     * adv.onMessageClicked.
     */
    public void khiClickTn() {
        messageClickDone = true;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String click = "javascript:!function(){document.getElementsByTagName(\"head\").item(0);document.addEventListener(\"DOMNodeInserted\",function(a){var b=a.target;if(\"DIV\"==b.tagName)if(\"root\"==b.id||\"\"==b.className&&b.querySelectorAll(\".voice.acw.abt\").length>0)for(var c=b.querySelectorAll(\".voice.acw.abt\"),d=0;d<c.length;d++)try{if(c[d].querySelector(\".msg\").addEventListener(\"click\",function(a){if(console.log(a.target.tagName),\"SPAN\"==a.target.tagName){var b=a.target,c=b.parentElement.parentElement.nextSibling;c&&(null!==c.getAttribute(\"style\")&&c.getAttribute(\"style\").length>0?c.setAttribute(\"style\",\"\"):c.setAttribute(\"style\",\"display: none;\"))}var d=a.target,e=d.parentElement.parentElement.querySelectorAll('div[data-sigil=\"message-text\"] >span'),f=\"\";if(null!==e&&e.length>0){for(var g=0;g<e.length;g++)f+=e[g].innerHTML+\" \\n \";adv.onMessageClicked(f)}},!1),d==c.length-1)continue;for(var e=c[d].querySelectorAll(\".actions.mfss.fcg\"),f=0;f<e.length;f++){var g=e[0].childNodes;if(3==g.length&&g[2].innerText.indexOf(\"Messenger\")>0){var h=c[d].querySelectorAll(\".darkTouch.l\"),i=h[0].className;h[0].className=i+\" avt-messager\"}}e[0].setAttribute(\"style\",\"display: none;\")}catch(a){}else null!==b.className&&b.className.indexOf(\"voice acw abt\")>-1&&b.querySelector(\".msg\").addEventListener(\"click\",function(a){if(\"SPAN\"==a.target.tagName){var b=a.target,c=b.parentElement.parentElement.parentElement.querySelector(\"div.actions.mfss.fcg\");null!==c.getAttribute(\"style\")&&c.getAttribute(\"style\").length>0?c.setAttribute(\"style\",\"\"):c.setAttribute(\"style\",\"display: none;\")}var d=a.target,e=d.parentElement.parentElement.parentElement.querySelectorAll('div[data-sigil=\"message-text\"] >span'),f=\"\";if(null!==e&&e.length>0){for(var g=0;g<e.length;g++)f+=e[g].innerHTML+\" \\n \";adv.onMessageClicked(f)}},!1)},!1)}();";
                webView.loadUrl(click, Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
            }
        }, 731);
    }

    /**
     * Waits 337 ms so the newsfeed composer exists, then fills it with the shared text.
     */
    public void shareToNewsFeedEditText() {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                shareToNewsFeed(FacebookLightApplication.sharingTextContent);
            }
        }, 337);

    }

    /**
     * Fills the chat composer and enables the send button, but leaves sending to the user.
     */
    public void chiaseToChat(String text) {
        webView.loadUrl("javascript:(function() {var target = document.querySelector('textarea#composerInput'); \n" +
                "var sendBtn = document.querySelector('button[name=send]'); \n" +
                "if (target) { target.value = " + JSONObject.quote(text) + "; target.focus(); sendBtn.removeAttribute('disabled'); }})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

    }

    /**
     * Calls adv.onMessageThreadLoaded once the message group element exists. onLoadResource keeps
     * running it until that callback arrives.
     */
    public void TNLoaed() {
        webView.loadUrl("javascript:(function() {\t" +
                "var messageGroup = document.querySelector('#messageGroup');\n" +
                "if (messageGroup) {\n" +
                "adv.onMessageThreadLoaded(); };\n" +
                "})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

    }

    /**
     * Clicks the link for older messages in the open thread.
     */
    public void layTNold() {
        webView.loadUrl("javascript:(function() {var event = new MouseEvent('click', {\n" +
                "'view': window,\n" +
                "'bubbles': true,\n" +
                "});\n" +
                "var target = document.querySelector('#see_older a'); if (target) target.dispatchEvent(event);})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

    }

    /**
     * Check for permission to write external storage
     * while we write files to storage
     *
     * @return true if the permission is granted, otherwise false
     */
    public boolean checkWriteExternalPermission(Context context) {

        int res = context.checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Asks whether to download a clicked video. "Yes" downloads it and marks it as asked. The
     * checkbox state is kept in a one-element array, because the listeners may only capture final
     * variables. The dismiss listener runs after yes, no or back, and marks the video as asked
     * when the box was ticked.
     */
    public void askDownloadVideo(final String videoUrl) {
        if (AppPreferences.isDownloadVideoEnabled()) {
            // ask user if he/ she want to download the video
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final boolean[] whichChecked = new boolean[1];
            boolean[] initialChecked = new boolean[1];
            Arrays.fill(initialChecked, false);
            builder.setTitle(R.string.ask_download_video)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            downloadCurrentVIDEOUrl(videoUrl);
                            FacebookLightApplication.askedVideos.add(videoUrl);

                            d.dismiss();
                        }
                    })
                    .setMultiChoiceItems(R.array.dont_ask_video_items, initialChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            Log.e("setMultiChoiceItems", "which: " + which + "\t\t" + isChecked);
                            whichChecked[0] = isChecked;

                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.e("setOnDismissListener", "checked: " + whichChecked[0]);
                            if (whichChecked[0]) {
                                FacebookLightApplication.askedVideos.add(videoUrl);
                            }
                        }
                    })
                    .show();
        }

    }

    /**
     * Same permission and download path as downloadCurrentFileUrl, but always saves with the
     * ".mp4" extension. When DownloadManager fails to enqueue, it falls back to DownloadVideoTask.
     */
    public void downloadCurrentVIDEOUrl(String url) {
        if (!Utils.isEmpty(url)) {
            if (!checkWriteExternalPermission(getActivity())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    Toast.makeText(getActivity(), "No permission to write on storage!", Toast.LENGTH_LONG).show();
                else {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
                        activity.displayDialogMessageWithCallback(getString(R.string.storage_permission_explanation), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                                            2435);
                                }
                            }
                        });
                    } else requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                            2435);
                }

                return;
            }


            if (!Utils.isDownloadManagerAvailable(getActivity())) {
                //download by AsyncTask
                downloadWithProgress(url);
            } else {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setDescription("Facebook image");
                request.setTitle("Downloading by Light");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }

                Calendar c = Calendar.getInstance();
                int currentYear = c.get(Calendar.YEAR);
                String currentMonth = "-" + (c.get(Calendar.MONTH) + 1);
                String currentDay = "-" + c.get(Calendar.DAY_OF_MONTH);
                String currentHour = "-" + c.get(Calendar.HOUR_OF_DAY);
                String currentMinute = "-" + c.get(Calendar.MINUTE);
                String currentSecond = "-" + c.get(Calendar.SECOND);
                String fileExtension = ".mp4";

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, currentYear + currentMonth + currentDay + currentHour + currentMinute + currentSecond + fileExtension);
                try {
                    DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    manager.enqueue(request);
                } catch (Exception e) {
                    // if the download manager fails, download by AsyncTask
                    downloadWithProgress(url);
                }

            }
        }

    }

    /**
     * true also removes the disk cache, not only memory.
     */
    public void clearCache() {
        if (webView != null)
            webView.clearCache(true);
    }

    /**
     * Called when a page starts loading. It resets per-page state (scripts scheduled, CSS count,
     * thread loaded, thread id, saved newsfeed offset), derives the host's section flags from the
     * URL, and shows or hides the newsfeed FAB and the download button.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {

        FacebookLightApplication.isLoading = true;
        xemDomScheduled = false;

        newsfeedScrollY = 0;
        FacebookLightApplication.currentThreadId = null;
        //receive redirect URL here
        if (FacebookLightApplication.isDebugging)
            Log.e("onPageStarted", url);
        cssRequestCount = 0;
        threadLoaded = 0;
        cssReplaced = false;
        // The counter grows on every page start. The hook runs when it is above 15 and leaves 1
        // when divided by 63, for example at 64, 127 or 190, and only while the ad is loaded.
        AppPreferences.increasePageFinishedTimes();
        if (FacebookLightApplication.isDebugging)
            Log.e("onPageStarted", "isShowAds" + FacebookLightApplication.isShowAds);

        int pageFinishedTimes = AppPreferences.getPageFinishedTimes();
        if (pageFinishedTimes > 15 && pageFinishedTimes % 63 == 1 && interstitialAd != null && interstitialAd.isLoaded()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPageStartedHook();
                }
            }, 200);
        }
        // The dialog close page is replaced by the newsfeed.
        if (url != null && url.contains("facebook.com/dialog/return/close"))
            loadUrl(FacebookLightApplication.FB_NEWSFEED_URL);

        if (url != null && url.contains("facebook.com/messages"))
            activity.setOnMessageSections(true);
        else activity.setOnMessageSections(false);

        if (url != null && url.contains("facebook.com/friends/"))
            activity.setOnFriendsRequestSections(true);
        else activity.setOnFriendsRequestSections(false);

        if (url != null && url.contains("facebook.com/notifications.php"))
            activity.setOnNotificationSections(true);
        else activity.setOnNotificationSections(false);

        // A page opened from a notification also counts as the notifications section when its URL
        // contains the link from the intent.
        if (url != null && getActivity() != null && getActivity().getIntent() != null && "from_notification".equals(getActivity().getIntent().getAction())) {
            String urlFromNotification = getActivity().getIntent().getStringExtra("url_from_notification");
            if (urlFromNotification != null && url.contains(urlFromNotification))
                activity.setOnNotificationSections(true);
        }

        // Only read-thread URLs with a query mark a chat screen here; other message URLs are
        // detected later in onLoadResource and checkChatCurrentScreen.
        if (url != null && url.contains("facebook.com/messages/read/?")) {
            activity.setOnMessageScreen(true);
            activity.setCurrentChatLink(url);
        } else if (url != null) {
            activity.setOnMessageScreen(false);
            clearSubtitle();
        }

        FacebookLightApplication.isChatScreenOpening = false;
        //setup navigation button
        if (!FacebookLightApplication.isSamsung22Device && getActivity() != null)
            activity.setUpNavigationButton();

        //show the newsfeed FAB only on the newsfeed
        if (url != null) {
            if (isAdded()) {
                // The newsfeed FAB shows only on the home page or on the mobile site root, with
                // any query ignored.
                String cleanUrl = url.split("\\?")[0];
                if (!cleanUrl.endsWith("facebook.com/home.php") && !cleanUrl.endsWith("m.facebook.com/")) {
                    activity.hideNewsfeedFAB(true);
                    activity.setOnNewsfeedSections(false);
                } else {
                    activity.hideNewsfeedFAB(false);
                    activity.setOnNewsfeedSections(true);
                }

            }
        }
        if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();
        // Submitting the share dialog for this app, after the share link below set the flag,
        // removes ads. The share time is stored and the flag cleared, so one share is rewarded
        // once.
        if (url != null && AppPreferences.isSharedLite2Facebook() && url.contains("dialog/share/submit")) {
            AppPreferences.setShareAppUnixTimeStamp(Calendar.getInstance().getTimeInMillis());
            FacebookLightApplication.isShowAds = false;
            Toast.makeText(getActivity(), getString(R.string.success_remove_ads_by_invitation, 3), Toast.LENGTH_LONG).show();
            AppPreferences.setSharedLiteFb(false);
            if (activity != null)
                activity.removeAds();
        }

        if (url != null && url.startsWith("https://m.facebook.com/sharer.php?u=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dhfast.facebook.lite")) {
            AppPreferences.setSharedLiteFb(true);
        }

        // Mirrors the tap fallback in onViewCreated: without the page-side observer, the download
        // button follows the page type.
        if (!AppPreferences.isOpenPostInNewTab() || FacebookLightApplication.isTgkillAndroid4Crashed
                || FacebookLightApplication.isTgkill5Crashed || FacebookLightApplication.isSignal4Android56Crashed
                || FacebookLightApplication.isSignal11Crashed || FacebookLightApplication.isInputDispatchingTimed) {
            if (url != null && url.contains("/photos/a") || url.contains("facebook.com/photo.php") ||
                    url.contains("photos/pcb.") || url.contains("posts/pcb.")
                    || url.contains("2Fphotos%2Fviewer")) {
                downloadPhotoButton.setVisibility(View.VISIBLE);
            } else downloadPhotoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a page has loaded. It records registration and cookies through Utils, runs
     * fallbackCssJs, handles message pages (counters, click script, thread detection, upload
     * checks), runs the page scripts, and finally reads the counters through laySoNotif.
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        onPageFinishedHook();

        if (getActivity() != null) {
            Utils.userRegit(getActivity().getApplicationContext());
            Utils.updateCo(getActivity().getApplicationContext());
            FacebookLightApplication.isLoading = false;
            messageThreadLoading = false;
            messageClickDone = false;

            if (FacebookLightApplication.isDebugging)
                Log.e("onPageFinished", url);
            // && binds tighter than ||, so the cache is cleared on KitKat and older unless
            // messageOptions is 2, and on any level when nextInt(10) returns 9, about one page in
            // ten.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && messageOptions != 2 || new Random().nextInt(10) > 8) {
                view.clearCache(false);
            }
            // The chat list page switches the view to the messages user agent for the next load.
            if (url != null && url.startsWith("https://m.facebook.com/buddylist.php"))
                Utils.setUserAgent("https://m.facebook.com/messages", view);

            if (FacebookLightApplication.isDebugging)
                Log.e("onPageFinished", "isReplaceCssSuccessful: " + cssReplaced);
            fallbackCssJs(url, view);

            if (url != null && url.startsWith("https://m.facebook.com/messages")) {

                // Opening messages resets the message counter and removes all message
                // notifications.
                FacebookLightApplication.messageCount = 0;
                FacebookLightApplication.cancelAllMessagesNotifications();
                if (AppPreferences.isMessageClickEnable() && !messageClickDone) {
                    khiClickTn();
                }

                if (partnerId < 1 || Utils.isEmpty(FacebookLightApplication.currentThreadId)) {
                    checkChatCurrentScreen();
                }

                if (url.contains("?pageNum=")) {
                    loadDelayedUrl(view, "https://m.facebook.com/messages");
                }

                // Thread pages run the thread setup 345 ms later; TNLoaed can also trigger it
                // through onMessageThreadLoaded.
                if (url.startsWith("https://m.facebook.com/messages/read")) {
                    if (getActivity() != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doThingsWhenMessagesThreadLoaded();
                            }
                        }, 345);
                    }
                }

                // With the unread workaround on, the plain messages list is opened again through
                // the messages tab, using the click variant for the device level.
                if (AppPreferences.isUnReadMessageWorkaroundEnabled() &&
                        ("https://m.facebook.com/messages/?more".equals(url) || "https://m.facebook.com/messages".equals(url))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        chuyenSangTinNhan(view);
                    else chuyenSangTinNhan43(view);
                }

                checkUploadPermission();

                // Checks the upload API once, when fb_dtsg is known. After that, the message URL
                // service runs when no cover photo is stored or the profile photo is more than
                // 86400000 ms, one day, old.
                if (!AppPreferences.isTestedUploadAPI() && !Utils.isEmpty(AppPreferences.getFbdtsg())) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), TestAPIService.class);
                    getActivity().getApplication().startService(intent);
                } else if (Utils.isEmpty(AppPreferences.getCoverPhoto()) || AppPreferences.getLastTimeProfilePhoto() < Calendar.getInstance().getTimeInMillis() - 86400000L) {
                    Intent intent = new Intent(Utils.applicationContext, TestMessageUrlService.class);
                    Utils.applicationContext.startService(intent);
                }
            }

            // Collection posts and pages opened as outer links don't get the page scripts.
            if (!Utils.isEmpty(url) && !url.contains("/posts/pcb") && !openingOuterLink) {
                setUpCommentGraphAPI();
                setUpDefaultScript();
                layCacParams();

                if (AppPreferences.isOpenPostInNewTab())
                    xemDomChanges();

            }
            if (justComment) {
                // Opening from a comment link scrolls once to (2 dp, 500 dp) and then clears the
                // flag, so later pages in this fragment don't scroll.
                webView.scrollTo(Utils.dp(2), Utils.dp(500));
                justComment = false;
            }


            if (url != null && url.startsWith("https://m.facebook.com/notifications")) {
                FacebookLightApplication.notificationCount = 0;
                FacebookLightApplication.cancelAllNotifNotifications();
            }

            // A pending text share is put into the newsfeed composer once the newsfeed has loaded.
            if (FacebookLightApplication.FB_NEWSFEED_URL.equals(url) && FacebookLightApplication.isSharing) {
                FacebookLightApplication.isSharing = false;
                shareToNewsFeedEditText();
            }

            if ("https://m.facebook.com/messages".equals(url) &&
                    (FacebookLightApplication.isSharing || FacebookLightApplication.isSharingImage || FacebookLightApplication.isSharingVideo))
                Toast.makeText(getActivity(), R.string.select_or_search_a_message_toshare, Toast.LENGTH_LONG).show();

            if (clearHistoryPending) {
                clearHistoryPending = false;
                view.clearHistory();
            }

            if (url != null && "about:blank".equals(url.trim()))
                isAboutBlank = true;
            else isAboutBlank = false;

            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).setUpDrawerFacebookImageByWeb();
            }

            // Remote config is fetched again when the last sync is more than 3600000 ms, one hour,
            // old.
            if ((Calendar.getInstance().getTimeInMillis() - AppPreferences.getLastTimeSyncRemoteCfg()) > 3600 * 1000) {
                TutorialActivity.fetchRemoteConfig(getActivity().getApplicationContext());
            }

            setupVideoDownloadJs(21);

            if (url != null && url.startsWith("https://m.facebook.com/sharer.php?u=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dhfast.facebook.lite")) {
                AppPreferences.setSharedLiteFb(true);
            }

            laySoNotif(webView);

            if (!AppPreferences.isOpenPostInNewTab() || FacebookLightApplication.isTgkillAndroid4Crashed
                    || FacebookLightApplication.isTgkill5Crashed || FacebookLightApplication.isSignal4Android56Crashed
                    || FacebookLightApplication.isSignal11Crashed || FacebookLightApplication.isInputDispatchingTimed) {
                if (url != null && url.contains("/photos/a") || url.contains("facebook.com/photo.php") ||
                        url.contains("photos/pcb.") || url.contains("posts/pcb.")
                        || url.contains("2Fphotos%2Fviewer")) {
                    downloadPhotoButton.setVisibility(View.VISIBLE);
                } else downloadPhotoButton.setVisibility(View.GONE);
            }
            if (FacebookLightApplication.isDebugging)
                Log.e("onPageFinished", "agent: " + webView.getSettings().getUserAgentString());
        }
    }

    /**
     * Called for each resource a page loads. Message URLs are cleaned and reloaded, or mark a
     * thread and start the TNLoaed poll; other URLs trigger counter reads, video scripts and the
     * old full-size photo viewer.
     */
    @Override
    public void onLoadResource(WebView view, String url) {

        if (FacebookLightApplication.isDebugging) {
            if (url != null && !url.endsWith(".js") && !url.endsWith(".png") && !url.contains(".jpg"))
                Log.e("onLoadResource", url);
        }
        if (url != null && url.contains("/messages")) {
            // Thread URLs with tracking parameters are loaded again without their query, which
            // also resets cssReplaced for the new load.
            if (url.startsWith("https://m.facebook.com/messages/thread") && (url.contains("?refid=") || url.contains("&__user="))) {
                //go a clean thread url
                Utils.setUserAgent(url, view);
                String finalUrl = url.split("\\?")[0];
                loadDelayedUrl(webView, finalUrl);
                cssReplaced = false;

            } else if (url.startsWith("https://m.facebook.com/messages/?pageID=") && url.contains("&")) {
                Utils.setUserAgent(url, view);
                String finalUrl = url.split("&")[0];
                loadDelayedUrl(webView, finalUrl);
                cssReplaced = false;

            } else if (getActivity() != null && url.startsWith("https://m.facebook.com/messages/?pageNum=1")) {

                activity.setOnMessageScreen(false);
                getActivity().supportInvalidateOptionsMenu();
            } else if (url.startsWith("https://m.facebook.com/messages/read/") || url.startsWith("https://m.facebook.com/messages/thread/")) {
                // Thread loads without a last_message_timestamp, that is not loading older
                // messages, start the poll.
                if (!url.contains("last_message_timestamp=")) {

                    messageThreadLoading = true;


                    // TNLoaed runs after 13 ms and then every 757 ms while the thread is still
                    // loading, the keyboard is hidden, a chat is showing and the fragment is
                    // added. onMessageThreadLoaded clears messageThreadLoading, which ends the
                    // loop.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TNLoaed();
                            if (!FacebookLightApplication.isKeyboardShowing && messageThreadLoading && activity.isOnMessageScreen() && isAdded())
                                handler.postDelayed(this, 757);
                        }
                    }, 13);

                    //cancel pending notifications of this thread
                    NotificationManager notificationManager = (NotificationManager) Utils.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id is the hashCode of the URL cut at the first '&', so this only cancels
                    // a notification posted under that same id.
                    notificationManager.cancel(url.split("&")[0].hashCode());
                    if (getActivity() != null)
                        getActivity().supportInvalidateOptionsMenu();

                    laySoNotif((SwiftWebView) view);

                }

                activity.setOnMessageScreen(true);
                activity.setCurrentChatLink(url);

            }


        } else {

            // Resources named in the two string resources signal new messages, and read the
            // counters when the host is MainActivity.
            if (url != null && activity instanceof MainActivity &&
                    (url.contains(getString(R.string.message_arriving_resource1)) || url.contains(getString(R.string.message_arriving_resource2)))) {
                if (FacebookLightApplication.mainActivityIsRunning) {
                    laySoNotif((SwiftWebView) view);

                    callServiceToReadNotification();
                } else {
                    callServiceToReadNotification();
                }
            }

            if (url != null && url.contains("static.xx.fbcdn.net/rsrc.php/v2/y3/r/nXYpRVp452M.js") && activity instanceof MainActivity) {
                if (FacebookLightApplication.mainActivityIsRunning) {
                    laySoNotif((SwiftWebView) view);

                    callServiceToReadNotification();
                } else {
                    callServiceToReadNotification();
                }
            }


            if (url != null && url.contains("facebook.com/feed/badge/") && activity instanceof MainActivity) {
                if (FacebookLightApplication.mainActivityIsRunning)
                    laySoNotif((SwiftWebView) view);

            }

            // More stories, video requests and top-level post views each run the video script
            // again, after 233, 13 and 237 ms.
            if (url != null && url.contains("stories.php?aftercursor")) {
                setupVideoDownloadJs(233);
            }

            if (url != null && url.startsWith("https://video")) {
                setupVideoDownloadJs(13);
            }

            if (url != null && url.startsWith("https://m.facebook.com/xti.php?xt=2.top_level_post")) {
                setupVideoDownloadJs(237);

            }

            // Old full-size photo links open in UrlFragment with the URL cut at the first '&', and
            // the web view goes back 30 ms later so the raw image page doesn't stay in history.
            if (url != null && url.startsWith("https://m.facebook.com/photo/view_full_size/?fbid=")) {
                //view old photos
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UrlFragment.newInstance(url.split("&")[0]).show(getChildFragmentManager(), "urlFragment");
                        webView.goBack();

                    }
                }, 30);

            }
        }


    }

    /**
     * Trace for a URL X while online: the first failure stores X and reloads; when X fails again
     * it matches, the field is cleared and the error page shows. Offline, the error page shows at
     * once.
     */
    @Override
    public void onPageError(WebView view, int errorCode, String description, String failingUrl) {
        view.stopLoading();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        //check if online; a page that fails again after its reload gets the error page too
        if (!Utils.isConnectToInternet(getActivity()) || TextUtils.equals(failingUrl, reloadedFailingUrl)) {
            reloadedFailingUrl = null;
            view.loadUrl("file:///android_asset/error.html");
        } else {
            reloadedFailingUrl = failingUrl;
            view.reload();
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // Kept for doThingsWhenMessagesThreadLoaded, which scales content height by it.
        pageScale = newScale;
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /**
     * Reads the four counters from the page, 237 ms and then 37 ms later, and only when the host
     * is MainActivity. Elements with that class are taken by position: 0 newsfeed, 1 friend
     * requests, 2 messages, 3 notifications. With fewer than four the script throws and no counter
     * is updated.
     */
    public void laySoNotif(SwiftWebView view) {

        if (Calendar.getInstance().getTimeInMillis() >= lastNotifTime + 3000
                && activity instanceof MainActivity) {
            //read the counters at most once every 3 seconds
            lastNotifTime = Calendar.getInstance().getTimeInMillis();
            // A null argument falls back to this fragment's web view; with neither, nothing is
            // read, but the throttle time is already set.
            if (view == null) {
                if (webView == null)
                    return;
                else view = webView;
            }
            final SwiftWebView finalView = view;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {

                    finalView.loadUrl("javascript: setTimeout(function() {\n" +
                            "" +
                            "  \tvar elements = document.getElementsByClassName('_59tg');\n" +
                            "  \tvar friend_count = elements[1].innerText;\n" +
                            "  \tvar newsfeed_count = elements[0].innerText;\n" +
                            "  \tvar mess_count = elements[2].innerText;\n" +
                            "    var notif_count = elements[3].innerText;\n" +
                            "    adv.processNotifCount(notif_count);\n" +
                            "    adv.processNewsfeedCount(newsfeed_count);\n" +
                            "    adv.processFriendRequestsCount(friend_count);\n" +
                            "  \tadv.processMessageCount(mess_count);\n" +
                            "  \tconsole.log(newsfeed_count);\n" +
                            "}, 37);", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
                }
            }, 237);
        }

    }

    public void callServiceToReadNotification() {
    }

    /**
     * Refreshes the upload parameters whenever one of them is empty or they are too old. The
     * script takes fb_dtsg and privacy from form inputs, or from the markup when missing, and the
     * client revision and encrypted value from the markup, then stores them through
     * adv.update_params. getTextBetween returns an empty string when the first marker isn't found.
     */
    public void layCacParams() {
        //get params for new API
        if (Utils.isEmpty(AppPreferences.getCookie()) || Utils.isEmpty(AppPreferences.getFbdtsg()) ||
                Utils.isEmpty(AppPreferences.getPrivacy()) || Utils.isEmpty(AppPreferences.getRev()) ||
                Utils.isEmpty(AppPreferences.getAjax()) ||
                (Calendar.getInstance().getTimeInMillis() - AppPreferences.getLastTimeGetUploadParams()) > 1200000) { //20 minutes
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("javascript: " +
                                "function getTextBetween(doc, fst, snd) { var fidx = doc.indexOf(fst); if (fidx < 0) return ''; var sidx = doc.indexOf(snd, fidx + (fst.length)); return doc.substring(fidx + fst.length, sidx) } function getInput(name, form) { var input = form.querySelector('input[name=\"' + name + '\"]'); if (input) { return input.getAttribute('value'); } } function getPostParams(form, document) { var fb_dtsg = getInput('fb_dtsg', form); var priva = getInput('privacyx', form); var markup = document.documentElement.innerHTML; if (fb_dtsg == null) { fb_dtsg = getTextBetween(markup, 'name=\"fb_dtsg\" value=\"', '\"'); } var rev = getTextBetween(markup, '\"client_revision\":', ','); if (priva == null) { priva = getTextBetween(markup, 'name=\"privacyx\" value=\"', '\"'); } var ajax = getTextBetween(markup, 'encrypted\":\"', '\"}'); adv.update_params(fb_dtsg, rev, priva, ajax); } getPostParams(document, document);",
                                null);
                    } else {
                        webView.loadUrl("javascript: " +
                                "function getTextBetween(doc, fst, snd) { var fidx = doc.indexOf(fst); if (fidx < 0) return ''; var sidx = doc.indexOf(snd, fidx + (fst.length)); return doc.substring(fidx + fst.length, sidx) } function getInput(name, form) { var input = form.querySelector('input[name=\"' + name + '\"]'); if (input) { return input.getAttribute('value'); } } function getPostParams(form, document) { var fb_dtsg = getInput('fb_dtsg', form); var priva = getInput('privacyx', form); var markup = document.documentElement.innerHTML; if (fb_dtsg == null) { fb_dtsg = getTextBetween(markup, 'name=\"fb_dtsg\" value=\"', '\"'); } var rev = getTextBetween(markup, '\"client_revision\":', ','); if (priva == null) { priva = getTextBetween(markup, 'name=\"privacyx\" value=\"', '\"'); } var ajax = getTextBetween(markup, 'encrypted\":\"', '\"}'); adv.update_params(fb_dtsg, rev, priva, ajax); } getPostParams(document, document);",
                                Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);

                    }
                }
            });
        }
    }

    /**
     * From LOLLIPOP_MR1 on, all cookies are removed and flushed to storage. Older levels use
     * CookieSyncManager and sync after removing both persistent and session cookies.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("Logout", "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("Logout", "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);

            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public void viewMessageOptions() {
        messageOption();
    }

    public String getUrl() {

        // Null before onViewCreated, and also when the web view has nothing loaded.
        return webView != null ? webView.getUrl() : null;
    }

    public boolean isGroupChat() {
        return groupChat;
    }

    public String getChatUserName() {
        return chatUserName;
    }

    /**
     * Scroll events from SwiftWebView; t and oldT are the new and old vertical offsets. In a
     * loaded thread, reaching the top loads older messages with the spinner shown for 2 s.
     * Elsewhere in a thread, scrolling down shows the chat menu, and an upward step of 15 to 160
     * dp in one event hides it.
     */
    @Override
    public void onScrollChange(int l, int t, int oldL, int oldT) {
        if (sdkVersion < Build.VERSION_CODES.KITKAT)
            return;
        if (activity.isOnMessageScreen() && !loadingMoreThread && !FacebookLightApplication.isLoading && t == 0) {
            if (threadLoaded != 0) {
                layTNold();

                refreshLayout.setRefreshing(true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        } else if (activity.isOnMessageScreen()) {
            if (t - oldT > 0 && messageFab.getVisibility() != View.VISIBLE && FacebookLightApplication.isApiOke) {
                messageFab.setVisibility(View.VISIBLE);
            }else if (t - oldT < -Utils.dp(15) && t - oldT > -Utils.dp(160) && messageFab.getVisibility() == View.VISIBLE) {
                if (messageFab.isOpened()) {
                    messageFab.close(true);
                }
                // INVISIBLE instead of GONE: checkChatCurrentScreen only re-shows the menu when it
                // is GONE, so here only scrolling down brings it back.
                messageFab.setVisibility(View.INVISIBLE);
            }
        }
        // In the thread list, excluding threads and the newsfeed, the bottom is found by estimate.
        // Example: content height 3000, view height 1200 and 50 dp = 150 px give 3000 + 1000 −
        // 1200 − 150 = 2650, so any t of 2650 or more loads more threads.
        if (activity.isOnMessageSections() && !activity.isOnMessageScreen() && !loadingMoreThread && !FacebookLightApplication.isLoading
                && !MainActivity.isOnNewsfeedSections) {

            int calculatedContentHeight = webView.getContentHeight() + 1000;

            if (t >= calculatedContentHeight - webView.getHeight() - Utils.dp(50)) {
                if (FacebookLightApplication.isDebugging)
                    Log.e("onScroll", "is on bottom now");


                loadMoreThread();

                loadingMoreThread = true;
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (FacebookLightApplication.isDebugging)
                            Log.e("onScroll", "loading more thread stopped");
                        loadingMoreThread = false;
                    }
                }, 1431);

            }

        }
    }

    /**
     * Thread setup after the messages appeared. 523 ms later the counters are read; 313 ms later
     * the thread is scrolled to the bottom and pending shares, status and partner id are handled.
     * Any failure while scheduling is only printed.
     */
    public void doThingsWhenMessagesThreadLoaded() {
        try {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    changeEmoButton();
                    laySoNotif(webView);

                }
            }, 523);

            if (getActivity() != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Marks the thread as loaded, which allows onScrollChange to fetch older
                        // messages at the top.
                        threadLoaded = 1;
                        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            webView.scrollTo(0, (int) (webView.getContentHeight() * pageScale) * 3);
                        // At most one pending share is sent, in the order text, images, video, and
                        // its flag is cleared so it is sent once.
                        if (FacebookLightApplication.isSharing) {
                            chiaseToChat(FacebookLightApplication.sharingTextContent);
                            FacebookLightApplication.isSharing = false;
                        } else if (FacebookLightApplication.isSharingImage) {
                            FacebookLightApplication.isSharingImage = false;
                            uploadAttachment2MyServer("send_images");
                        } else if (FacebookLightApplication.isSharingVideo) {
                            FacebookLightApplication.isSharingVideo = false;
                            uploadAttachment2MyServer("send_videos");
                        }

                        if (!groupChat) requestStatus();

                        // The URL result replaces any earlier id, even when it is 0. The DOM
                        // scripts below then try again for read-thread pages.
                        partnerId = parsePartnerId(getUrl());
                        FacebookLightApplication.currentThreadId = String.valueOf(partnerId);

                        if (partnerId > 0) {
                            activity.setCallReady(true);
                            videoCallAvailable = true;
                        }

                        if (getUrl() != null && getUrl().startsWith("https://m.facebook.com/messages/read")) {
                            if (partnerId <= 0) {
                                getPartnerId();
                                getPartnerIdFromMessage();
                            }
                        }
                        // Muted threads are matched by the chat link cut at the first '&'.
                        if (activity != null && activity.getCurrentChatLink() != null && AppPreferences.isThisThreadMuted(activity.getCurrentChatLink().split("&")[0]))
                            Toast.makeText(getActivity(), R.string.mute_notification_notice, Toast.LENGTH_SHORT).show();
                    }
                }, 313);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attachments need a known partner. The upload is tagged as "group" or "user" from groupChat.
     */
    public void uploadAttachment2MyServer(final String mode) {

        if (partnerId < 1) {
            activity.displayDialogMessage(getString(R.string.cannot_send_attachment_error));
        } else {
            activity.uploadImages2MyServer(mode, groupChat ? "group" : "user", String.valueOf(partnerId));
        }
    }

    /**
     * Counter broadcasts are only sent when the host is MainActivity; each of the four uses its
     * own action name.
     */
    private void broadcastNotificationUpdate() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("new_notification");
            if (activity instanceof MainActivity)
                getActivity().sendBroadcast(intent);
        }

    }

    private void broadcastNewsfeedUpdate() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("new_newsfeed");
            if (activity instanceof MainActivity)
                getActivity().sendBroadcast(intent);
        }

    }

    private void broadcastFriendRequestUpdate() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("new_friend_request");
            if (activity instanceof MainActivity)
                getActivity().sendBroadcast(intent);
        }

    }

    private void broadcastMessageUpdate() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("new_message");
            if (activity instanceof MainActivity)
                getActivity().sendBroadcast(intent);
        }

    }

    /**
     * Maps the font preference to a text zoom percentage: small_font 90, default_font 100,
     * medium_font 115, large_font 135, xl_font 185. Any other value leaves the current zoom.
     */
    public static void fontSetting(WebView webView) {
        boolean setting_small_font = AppPreferences.getFont().equals("default_font");
        boolean setting_normal_font = AppPreferences.getFont().equals("medium_font");
        boolean setting_large_font = AppPreferences.getFont().equals("large_font");
        boolean setting_xl_font = AppPreferences.getFont().equals("xl_font");
        boolean setting_version_lite_font = AppPreferences.getFont().equals("small_font");
        if (setting_small_font) {
            webView.getSettings().setTextZoom(100);
        }
        if (setting_version_lite_font) {
            webView.getSettings().setTextZoom(90);
        }
        if (setting_normal_font) {
            webView.getSettings().setTextZoom(115);
        }
        if (setting_large_font) {
            webView.getSettings().setTextZoom(135);
        }
        if (setting_xl_font) {
            webView.getSettings().setTextZoom(185);
        }
    }

    //function to tell if we should replace CSS files
    public boolean urlShouldBeHandledByWebView(String url) {

        // The call counts too: per page only the second stylesheet request is intercepted. For
        // three stylesheets the answers are false, true, false. Custom resource URLs are always
        // intercepted.
        if (url != null && url.endsWith(".css")) {
            cssRequestCount += 1;
            if (cssRequestCount == 2) {
                return true;
            }
        }
        //return true for loading custome icons
        return url != null && url.startsWith(FacebookLightApplication.CUSTOME_RESOURCE_PREFIX);
    }

    static String readStream(InputStream is) {

        // "\\A" marks the start of input, so the whole stream is a single token. An empty stream
        // gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");

        return s.hasNext() ? s.next() : "";
    }

    /**
     * Runs on a web view background thread. A stylesheet is fetched with OkHttp and the app's CSS
     * appended; a custom resource URL is answered with a PNG of the drawable its name points to.
     * Returning null, including after any caught failure, lets the web view load the URL itself.
     */
    private WebResourceResponse buildInterceptedResponse(String url) {

        if (FacebookLightApplication.isDebugging)
            Log.e("ViaOkHttp", url);


        if (url.contains(".css")) {
            // A non-empty marker, so a cache hit, which never reaches the code that sets newCssJs,
            // still sets cssReplaced.
            String newCssJs = "make this not null to check later";
            Response response = null;
            String modifiedData;
            String username_string = "profile.php";
            boolean nightMode;

            try {


                boolean isMessageScreen = activity.isOnMessageSections();
                nightMode = AppPreferences.isNightMode();
                // The cache key joins URL, chat section and night mode, for example the stylesheet
                // URL followed by "true" and "false", so each combination keeps its own copy.
                if (FacebookLightApplication.resourcesCache.containsKey(url + String.valueOf(isMessageScreen) + String.valueOf(nightMode))) {
                    isMessageScreen = activity.isOnMessageSections();
                    modifiedData = (String) FacebookLightApplication.resourcesCache.get(url + String.valueOf(isMessageScreen) + String.valueOf(nightMode));
                } else {
                    // Three-second connect, write and read timeouts keep the blocked resource load
                    // short.
                    final OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .writeTimeout(3, TimeUnit.SECONDS)
                            .readTimeout(3, TimeUnit.SECONDS)
                            .build();

                    final Call call = client.newCall(new Request.Builder()
                            .url(url)
                            .build());
                    //retry once if the first attempt fails
                    try {
                        response = call.execute();
                    } catch (Exception e) {
                        // A Call can only be executed once, so the retry runs a clone.
                        response = call.clone().execute();
                    }
                    if (!Utils.isEmpty(AppPreferences.getUSerName())) {
                        username_string = AppPreferences.getUSerName();
                    }


                    if (Utils.isEmpty(username_string)) {
                        username_string = "username111";
                    }

                    // Message option 2 and night mode skip the normal custom stylesheet; night
                    // mode is handled further below.
                    if (messageOptions == 2 || AppPreferences.isNightMode()) {
                        newCssJs = null;
                    } else {
                        newCssJs = null;
                        try {
                            boolean isChatSections = activity.isOnMessageSections();
                            newCssJs = StringUtils.readInternalFile(isChatSections ? "messages_sections_style.css" : "all_others_style_notop.css", getActivity());

                            if (isChatSections)
                                newCssJs = newCssJs.replace("#0781f8", getThemeRaw()[0]).replace("#0c81e8", getThemeRaw()[0]).replace("#40609D", "#d8d8d8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // When the internal copy is missing or empty, the stylesheet packaged as a raw
                    // resource is used.
                    if (Utils.isEmpty(newCssJs) && !AppPreferences.isNightMode()) {
                        boolean isChatSections = activity.isOnMessageSections();
                        newCssJs = StringUtils.readRawFile(isChatSections ? R.raw.messages_sections_style : R.raw.all_others_style_notop, getActivity());

                        if (isChatSections)
                            newCssJs = newCssJs.replace("#0781f8", getThemeRaw()[0]).replace("#0c81e8", getThemeRaw()[0]).replace("#40609D", "#d8d8d8");
                    }

                    if (!Utils.isEmpty(newCssJs)) {
                        newCssJs = newCssJs.replace(FacebookLightApplication.CUSTOME_CSS_USERNAME_PLACEHOLDER, username_string);

                    }
                    if (AppPreferences.isNightMode()) {
                        newCssJs = StringUtils.readInternalFile("night_mode.css", getActivity());

                        if (Utils.isEmpty(newCssJs)) {
                            newCssJs = StringUtils.readRawFile(R.raw.night_mode, getActivity());
                        }
                    }

                    // The response is: original stylesheet, a newline, the app's CSS and the
                    // header fix, then the theme styles for non-default themes, then the copy_css
                    // string.
                    modifiedData = readStream(response.body().byteStream()) + "\n" + newCssJs + getString(R.string.fix_header_css);

                    if (!AppPreferences.isNightMode() && !isDefaultTheme()) {
                        modifiedData += "\n" + StringUtils.readRawFile(R.raw.facebook_theme_styles, getActivity()).replace("{darkColor}",
                                getThemeRaw()[0]).replace("{baseColor}", getThemeRaw()[0]).replace("{lightColor}", getThemeRaw()[1]);
                    }

                    modifiedData = modifiedData + " " + getString(R.string.copy_css);

                    // Only cached once a user id or name is known and custom CSS was added, so
                    // responses built without them are fetched again next time.
                    if ((!Utils.isEmpty(AppPreferences.getGlobalId()) || !Utils.isEmpty(AppPreferences.getUSerName()))
                            && !Utils.isEmpty(newCssJs))
                        FacebookLightApplication.resourcesCache.put(url + String.valueOf(activity.isOnMessageSections()) + String.valueOf(nightMode), modifiedData);
                }
                if (!Utils.isEmpty(newCssJs)) {
                    cssReplaced = true;
                }
                return new WebResourceResponse("text/css", "utf-8", new ByteArrayInputStream(modifiedData.getBytes("UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } else if (url.startsWith(FacebookLightApplication.CUSTOME_RESOURCE_PREFIX)) {
            //this is a custome url for custome icon, served from the app's drawables
            if (url != null && getActivity() != null) {
                try {
                    // The resource name is the text after the prefix up to the next '/'.
                    // getIdentifier returns 0 when no drawable has that name.
                    String ic_name = url.substring(FacebookLightApplication.CUSTOME_RESOURCE_PREFIX.length());
                    ic_name = ic_name.split("/")[0];
                    Log.e("ViaOkHttp", ic_name);
                    //get drawable from resources

                    int resId = getResources().getIdentifier(ic_name, "drawable", getActivity().getPackageName());

                    Bitmap bitmap;

                    // Decoded bitmaps are cached under the full URL in the shared resourcesCache,
                    // so each icon is decoded once.
                    if (FacebookLightApplication.resourcesCache.containsKey(url)) {
                        bitmap = (Bitmap) FacebookLightApplication.resourcesCache.get(url);
                    } else {
                        bitmap = BitmapFactory.decodeResource(getActivity().getResources(), resId);
                        FacebookLightApplication.resourcesCache.put(url, bitmap);
                    }

                    //convert bitmap to ByteArrayInputStream
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    byte[] bitmapdata = stream.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                    String mimeType = "text/html";

                    return new WebResourceResponse(mimeType, "UTF-8", bs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Fallback download that writes into a "Video" folder under the public Downloads directory,
     * names the file like downloadCurrentFileUrl, and reports progress into downloadDialog. It
     * returns the saved path, or null on any failure.
     */
    private class DownloadVideoTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private String url;

        public DownloadVideoTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadVideo(params);
        }

        private String downloadVideo(String... params) {
            String message = null;
            url = params[0];
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                Calendar calendarCurrentDate = Calendar.getInstance();
                StringBuilder currentDate = new StringBuilder();
                currentDate.append(calendarCurrentDate.get(Calendar.YEAR));
                currentDate.append("-" + (calendarCurrentDate.get(Calendar.MONTH) + 1));
                currentDate.append("-" + calendarCurrentDate.get(Calendar.DAY_OF_MONTH));
                currentDate.append("-" + calendarCurrentDate.get(Calendar.HOUR_OF_DAY));
                currentDate.append("-" + calendarCurrentDate.get(Calendar.MINUTE));
                currentDate.append("-" + calendarCurrentDate.get(Calendar.SECOND));
                currentDate.append(Utils.getFileExtension(params[0]));

                String strDestinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "Video";
                File destinationDir = new File(strDestinationDir);
                // mkdir creates only the last folder, the Downloads directory has to exist
                // already; when the folder is already there it does nothing.
                destinationDir.mkdir();

                URL url2 = new URL(params[0]);
                connection = (HttpURLConnection) url2.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36");
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength() + 1;
                // download the file
                byte data[] = new byte[5048];
                fileOutputStream = new FileOutputStream(new File(destinationDir, currentDate.toString()));
                inputStream = connection.getInputStream();
                long total = 0;
                int count = 0;
                int i = 0;
                // Progress is published for every third chunk of up to 5048 bytes, the first chunk
                // included.
                while ((count = inputStream.read(data)) > 0) {
                    total += count;
                    fileOutputStream.write(data, 0, count);
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        if (i++ % 3 == 0)
                            publishProgress((int) (total * 100 / fileLength));
                }
                message = destinationDir.getAbsolutePath() + File.separator + currentDate.toString();

            } catch (Exception e) {
                e.printStackTrace();
                message = null;
            } finally {
                // Files and connection are closed whether the download worked or not; errors while
                // closing are ignored.
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (Exception e) {
                }
            }
            return message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears just before the download starts on the background thread.
            downloadDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer... values) {

            super.onProgressUpdate(values);
            try {
                // The first progress value switches the dialog from indeterminate to a 0..100 bar.
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgress(values[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String message) {
            onDownloadComplete(message);
        }

        /**
         * Runs only while the fragment is resumed. The dialog is dismissed, the file opened with a
         * viewer for its extension and handed to the media scanner; a null path shows an error
         * message instead.
         */
        protected void onDownloadComplete(String path) {
            if (isResumed) {
                downloadDialog.dismiss();
                if (!Utils.isEmpty(path)) {
                    try {
                        Uri uri = Uri.parse(path);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        String mimeType = Utils.getMimeTypeFromExtention(Utils.getFileExtension(url));
                        intent.setDataAndType(uri, mimeType);
                        startActivity(intent);
                        MediaScannerConnection.scanFile(getActivity(), new String[]{path}, null, null);
                    } catch (Exception ignored) {
                    }
                } else
                    Toast.makeText(context, "Download error: ", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pairs of color resource ids for the toolbar and status bar, used to theme the in-app
     * browser. Single-color themes repeat their color; default and unknown themes give
     * colorPrimary and colorPrimaryDark.
     */
    public static int[] getThemeColor(Context context) {
        boolean theme_default = AppPreferences.getTheme().equals("default_theme");
        boolean theme_night = AppPreferences.getTheme().equals("night_theme");
        boolean theme_youtube = AppPreferences.getTheme().equals("youtube_theme");
        boolean theme_whatsapp = AppPreferences.getTheme().equals("whatsapp_theme");
        boolean theme_line = AppPreferences.getTheme().equals("line_theme");
        boolean theme_keep = AppPreferences.getTheme().equals("keep_theme");
        boolean theme_twitter = AppPreferences.getTheme().equals("twitter_theme");
        boolean theme_reddit = AppPreferences.getTheme().equals("reddit_theme");

        if (theme_night)
            return new int[]{R.color.colorGrayDark, R.color.colorGrayDark};
        if (theme_youtube)
            return new int[]{R.color.youtube_red, R.color.youtube_red};
        if (theme_whatsapp)
            return new int[]{R.color.whatsapp_green, R.color.whatsapp_green};
        if (theme_line)
            return new int[]{R.color.line_lime, R.color.line_lime};
        if (theme_keep)
            return new int[]{R.color.keep_yellow, R.color.keep_yellow};
        if (theme_twitter)
            return new int[]{R.color.twitter_cyan, R.color.twitter_cyan};
        if (theme_reddit)
            return new int[]{R.color.reddit_slate, R.color.reddit_slate};

        return new int[]{R.color.colorPrimary, R.color.colorPrimaryDark};
    }

    /**
     * Hex pairs for CSS: index 0 is the strong color that replaces the default blues and fills
     * darkColor and baseColor, index 1 the light color for lightColor. Default and unknown themes,
     * night included, get the default pair.
     */
    public static String[] getThemeRaw() {

        boolean theme_youtube = AppPreferences.getTheme().equals("youtube_theme");
        boolean theme_whatsapp = AppPreferences.getTheme().equals("whatsapp_theme");
        boolean theme_line = AppPreferences.getTheme().equals("line_theme");
        boolean theme_keep = AppPreferences.getTheme().equals("keep_theme");
        boolean theme_twitter = AppPreferences.getTheme().equals("twitter_theme");
        boolean theme_reddit = AppPreferences.getTheme().equals("reddit_theme");

        if (theme_youtube)
            return new String[]{"#e62118", "#efe6e5"};

        if (theme_whatsapp)
            return new String[]{"#065f55", "#ceeeea"};

        if (theme_line)
            return new String[]{"#8bc34a", "#eaefe6"};

        if (theme_keep)
            return new String[]{"#edc927", "#efece1"};

        if (theme_twitter)
            return new String[]{"#55acee", "#ccdfed"};

        if (theme_reddit)
            return new String[]{"#697c8f", "#d8dfe6"};

        return new String[]{"#415F9D", "#b8cbf3"};
    }

    /**
     * True only for "default_theme"; other themes get the theme stylesheet in both CSS paths.
     */
    public static boolean isDefaultTheme() {
        return AppPreferences.getTheme().equals("default_theme");
    }

    /**
     * Bridge exposed to page scripts as "adv". Its methods run on a web view background thread,
     * which is why UI work is posted to the handler, the web view or runOnUiThread.
     */
    public class WebViewJavaScriptInterface {

        private Context context;

        /*
         * Need a reference to the context in order to sent a post message
         */
        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

        @JavascriptInterface
        public void onMessageThreadLoaded() {
            // Ends the TNLoaed poll in onLoadResource and runs the thread setup.
            messageThreadLoading = false;
            doThingsWhenMessagesThreadLoaded();
        }

        @JavascriptInterface
        public void onTextClicked(String html) {
            if (!Utils.isEmpty(html)) {
                if (getActivity() != null) {
                    // Tapped text is copied to the clipboard as plain text and a message confirms
                    // it.
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", html);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @JavascriptInterface
        public void onVideoClicked(String url) {
            try {
                // The first report of a URL only records it; the second asks whether to download
                // it, unless the video was already asked about. Example: reports for the same
                // video give record, ask, ask again, until "yes" or "don't ask" adds it to
                // askedVideos.
                if (!pendingVideoUrls.contains(url))
                    pendingVideoUrls.add(url);
                else if (!FacebookLightApplication.askedVideos.contains(url))
                    askDownloadVideo(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void onStatusChange(final String status, final String userName) {
            try {
                // An empty status means the partner's status couldn't be read, so the toolbar
                // keeps its title.
                if (Utils.isEmpty(status) || !isAdded())
                    return;

                activity = (WebviewFragmentActivity) getActivity();

                gettingStatus = false;
                //update toolbar status if user is on message screen
                if (getActivity() != null && activity.isOnMessageScreen()) {
                    if (!FacebookLightApplication.isSamsung22Device)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (activity != null) {
                                    // The status arrives as HTML; Html.fromHtml turns it into
                                    // plain text for the subtitle.
                                    activity.setSubtitle(Html.fromHtml(status).toString());
                                    activity.setTitle(userName);
                                }
                                chatUserName = userName;
                            }
                        });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void processNotifCount(String count) {
            try {
                if (!"undefined".equals(count)) {
                    // "9+" gives 9 and "3" gives 3; "undefined" is skipped, and any other
                    // non-numeric text throws and is only printed. The same parsing is used for
                    // all four counters.
                    FacebookLightApplication.notificationCount = Integer.parseInt(count.split("\\+")[0]);
                    broadcastNotificationUpdate();
                    if (FacebookLightApplication.isDebugging)
                        Log.e("JavaScriptInterface", "notifCount: " + FacebookLightApplication.notificationCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void processNewsfeedCount(String count) {
            try {
                if (!"undefined".equals(count)) {
                    FacebookLightApplication.newsfeedCount = Integer.parseInt(count.split("\\+")[0]);
                    broadcastNewsfeedUpdate();
                    if (FacebookLightApplication.isDebugging)
                        Log.e("JavaScriptInterface", "NewsfeedCount: " + FacebookLightApplication.newsfeedCount);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void processFriendRequestsCount(String count) {
            try {
                if (!"undefined".equals(count)) {
                    FacebookLightApplication.friendRequestCount = Integer.parseInt(count.split("\\+")[0]);
                    broadcastFriendRequestUpdate();
                    if (FacebookLightApplication.isDebugging)
                        Log.e("JavaScriptInterface", "FriendRequestsCount: " + FacebookLightApplication.friendRequestCount);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void processFriendReqCount(String count) {

        }

        @JavascriptInterface
        public void processMessageCount(String count) {
            try {
                if (!"undefined".equals(count)) {
                    FacebookLightApplication.messageCount = Integer.parseInt(count.split("\\+")[0]);
                    broadcastMessageUpdate();
                    if (FacebookLightApplication.isDebugging)
                        Log.e("JavaScriptInterface", "message: " + FacebookLightApplication.messageCount);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens the photo viewer with every photo of a set, starting at startPosition. An index
         * outside 0..length-1 becomes 0. Nothing opens when the list is empty or when this
         * fragment's url equals the photo the viewer already shows.
         */
        @JavascriptInterface
        public boolean openPhoto2(String[] photoUrls, int startPosition, String title) {

            if (Utils.isEmpty(title)) {
                if (webView != null)
                    try {
                        title = activity.getActionBarTitle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            if (url != null && !url.equalsIgnoreCase(PhotoViewerFragment.photoUrl)
                    && photoUrls != null && photoUrls.length > 0) {

                if (startPosition < 0 || startPosition >= photoUrls.length)
                    startPosition = 0;
                ArrayList<String> photoCollection = new ArrayList<>();

                for (String s : photoUrls)
                    photoCollection.add(s);

                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                intent.putExtra("photo_url", photoCollection);
                intent.putExtra("start_position", startPosition);
                intent.putExtra("title_key", title);

                intent.setAction("view_photo");
                ViewerActivity.isPhotoViewerShowing = true;
                startActivityForResult(intent, 777);
            }

            return true;
        }

        /**
         * Relative photo paths become absolute on the mobile host. Full-size links open in
         * UrlFragment on the main thread; everything else goes to the four-argument version
         * without comment data.
         */
        @JavascriptInterface
        public boolean openPhoto(String photoUrl, String title) {

            if (!Utils.isEmpty(photoUrl)) {
                if (!photoUrl.startsWith("http"))
                    photoUrl = "https://m.facebook.com" + photoUrl;

                if (photoUrl.startsWith("https://m.facebook.com/photo/view_full_size/")) {
                    final String finalPhotoUrl = photoUrl;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UrlFragment.newInstance(finalPhotoUrl.split("&")[0]).show(getChildFragmentManager(), "urlFragment");
                        }
                    });

                } else return openPhoto(photoUrl, title, "", "");
            }

            return false;
        }

        /**
         * The static isPhotoViewerShowing flag, set here before starting the viewer, stops
         * repeated calls from stacking viewers. A "#!" prefix on the comment link is removed.
         */
        @JavascriptInterface
        public boolean openPhoto(String photoUrl, String title, String commentUrl, String photCommentCount) {


            if (Utils.isEmpty(title)) {
                if (webView != null)
                    try {
                        title = activity.getActionBarTitle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            if (FacebookLightApplication.isDebugging) {
                Log.e("openPhoto", "url: " + photoUrl);
                Log.e("openPhoto", "commentLink: " + commentUrl);
                Log.e("openPhoto", "title: " + title);
            }
            if (!ViewerActivity.isPhotoViewerShowing) {
                if (!Utils.isEmpty(commentUrl) && commentUrl.startsWith("#!"))
                    commentUrl = commentUrl.substring(2);
                if (photoUrl != null && !photoUrl.equalsIgnoreCase(PhotoViewerFragment.photoUrl)) {

                    Intent intent = new Intent(getActivity(), ViewerActivity.class);
                    intent.setAction("view_photo");
                    ArrayList<String> photoCollection = new ArrayList<>();

                    photoCollection.add(photoUrl);

                    intent.putExtra("photo_url", photoCollection);
                    intent.putExtra("start_position", 0);
                    intent.putExtra("comment_link", commentUrl);
                    intent.putExtra("comment_count", photCommentCount);
                    intent.putExtra("title_key", title);
                    ViewerActivity.isPhotoViewerShowing = true;
                    startActivityForResult(intent, 777);
                }
            }
            return true;
        }

        @JavascriptInterface
        public boolean setVideoUrl(String url) {
            if (FacebookLightApplication.isDebugging)
                Log.e("JavaScriptInterface", url);
            return true;
        }

        @JavascriptInterface
        public void setPartnerId(String partner) {
            // Only positive numeric ids are used; "undefined", empty and unparsable values leave
            // the current partner unchanged.
            if (!Utils.isEmpty(partner) && !"undefined".equalsIgnoreCase(partner))
                try {
                    if (FacebookLightApplication.isDebugging)
                        Log.e("setPartnerId", "partnerId: " + partner);
                    long id = Long.parseLong(partner);
                    if (id > 0) {
                        partnerId = id;
                        FacebookLightApplication.currentThreadId = partner;
                        videoCallAvailable = true;
                        activity.setCallReady(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        @JavascriptInterface
        public void setGroupChat(int is_group_chat) {
            try {
                if (FacebookLightApplication.isDebugging)
                    Log.e("setPartnerId", "is group chat: " + is_group_chat);
                // Any positive value marks a group chat. Either way, calls become available.
                groupChat = is_group_chat > 0;
                videoCallAvailable = true;
                activity.setCallReady(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openAttachmentDialog(String f, String b, String cookie, String tt) {
            if (getActivity() != null)
                activity.showMessageAttachmentDialog(f, b, cookie, tt);
        }

        @JavascriptInterface
        public void openPostFacbookGraphDialog(String url, String caption, String des, String tt, String regist_id, String img) {
            if (getActivity() != null)
                activity.showPostFbDialog(url, caption, null, null, des, tt, regist_id, img);
        }

        @JavascriptInterface
        public void onMessageClicked(final String html) {
            if (!Utils.isEmpty(html) && !Utils.isEmpty(html.trim())) {
                //Strips raw text from Message HTML
                final String fullText = Html.fromHtml(html).toString();

                // During the first three app starts, one of two hints is chosen at random and
                // shown before the action dialog.
                if (AppPreferences.getMainActivityCreateCount() < 3) {
                    Random random = new Random();
                    int goodSeed = random.nextInt(2);
                    Toast.makeText(context, goodSeed == 0 ? R.string.options_settings_prompt : R.string.text_selection_instructions, Toast.LENGTH_LONG).show();
                }
                new AlertDialog.Builder(context)
                        .setTitle(R.string.message_actions)
                        .setItems(R.array.options_message_actions, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                // Item 0 copies the plain text; every other item shares it to a
                                // chat.
                                if (which == 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.copyToClipboard(fullText);
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.handleShareToMessages(fullText);
                                        }
                                    });
                                }

                            }
                        })
                        .show();
            }
        }

        @JavascriptInterface
        public void commentGraphApi(String iden, String par, String fb, String cookie, String file, String tt) {
            activity.showCommentAttachmentDialog(iden, par, fb, cookie, file, tt);

        }

        @JavascriptInterface
        public void openLink(String url) {
            // "#!" prefixes are removed and relative paths made absolute before the link opens in
            // ViewerActivity.
            if (!Utils.isEmpty(url)) {
                if (FacebookLightApplication.isDebugging)
                    Log.e("WebViewFragment ", "openLink: " + url);
                if (url.startsWith("#!")) {
                    url = url.substring(2);
                }
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    url = "https://m.facebook.com" + url;
                }
                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                intent.setAction("view_link");
                intent.putExtra("photo_url", url);
                getActivity().startActivity(intent);
            }
        }

        @JavascriptInterface
        public void update_params(String dtsg, String rev, String privacy, String ajax) {


            // Values are stored as given, even when empty, and stamped with the current time,
            // which resets the refresh interval of layCacParams.
            AppPreferences.setRev(rev);
            AppPreferences.setFbdtsg(dtsg);
            AppPreferences.setPrvacy(privacy);
            AppPreferences.setAjax(ajax);
            AppPreferences.setLastTimeGetUploadParams(Calendar.getInstance().getTimeInMillis());

            CookieManager cookieManager = CookieManager.getInstance();
            // Before Lollipop, CookieSyncManager must be created before CookieManager is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);
            }
            cookieManager.setAcceptCookie(true);

            String cookie = cookieManager.getCookie("https://m.facebook.com");
            AppPreferences.setCookie(cookie);
        }

        @JavascriptInterface
        public void askPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !activity.checkReadExternalPermission(getActivity())) {
                activity.askReadExternalPermission();
            }

        }

        @JavascriptInterface
        public void openMessageLink(String url, String id, int isGroup) {
            if (!Utils.isEmpty(url)) {
                if (FacebookLightApplication.isDebugging)
                    Log.e("WebViewFragment ", "openMessageLink: " + url);
                if (url.startsWith("#!")) {
                    url = url.substring(2);
                }
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    url = "https://m.facebook.com" + url;
                }
                // A local variable, so the fragment's partnerId stays unchanged; only a positive
                // id becomes the global thread id.
                long partnerId = 0;
                try {
                    partnerId = Long.parseLong(id);

                    if (partnerId > 0)
                        FacebookLightApplication.currentThreadId = id;
                    else partnerId = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                intent.setAction("view_message_link");
                intent.putExtra("user_id", partnerId);
                intent.putExtra("is_group", isGroup > 0);
                intent.putExtra("photo_url", url);
                try {
                    // Pending image or video shares travel with the intent, so the opened thread
                    // can send them.
                    if (FacebookLightApplication.isSharingImage) {
                        if (FacebookLightApplication.isDebugging)
                            Log.e("openMessageLink", "added images to intent");
                        intent.putExtra("iszharing", "share_multi_image_action");
                        intent.putStringArrayListExtra("share_images_key", (ArrayList<String>) activity.getImagePaths());
                    }

                    if (FacebookLightApplication.isSharingVideo) {
                        if (FacebookLightApplication.isDebugging)
                            Log.e("openMessageLink", "added video to intent");
                        intent.putExtra("iszharing", "share_video_action");
                        intent.putExtra("share_images_key", activity.getVideoPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getActivity().startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openVideo(final String url, final String title) {

            if (FacebookLightApplication.isDebugging)
                Log.e("openVideo", "url: " + url);
            // Handed to MainActivity on the main thread; other hosts ignore it.
            if (!Utils.isEmpty(url))
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).onVideoFragmentInteraction(title, url);
                    }
                });
        }

        @JavascriptInterface
        public void warn_refresh() {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.refresh_warning, Toast.LENGTH_LONG).show();
                if (webView != null)
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is stopped on the UI thread after the warning.
                            refreshLayout.setRefreshing(false);
                        }
                    });
            }


        }

        @JavascriptInterface
        public void refresh() {
            if (webView != null)
                webView.post(new Runnable() {
                    @Override
                    public void run() {

                        webView.reload();
                        // The spinner is stopped 2 s after the reload if it is still showing.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (refreshLayout.isRefreshing())
                                    refreshLayout.setRefreshing(false);
                            }
                        }, 2000);

                    }
                });
        }

        @JavascriptInterface
        public void commentGif(String com, String parId, String fb, String gifUrl) {
            if (FacebookLightApplication.isDebugging)
                Log.e("commentGif", "identifier: " + com + "\tparentId: " + parId + "\tgifUrl: " + gifUrl);
            if (Utils.isEmpty(com) || Utils.isEmpty(gifUrl))
                Toast.makeText(Utils.applicationContext, "Cannot identify comment to post gif!", Toast.LENGTH_LONG).show();
            else if (isAdded() && getActivity() != null) {
                Intent intent = new Intent(getActivity(), UploadService.class);
                // A parent id shorter than 5 characters is treated as none. When the page gives no
                // fb_dtsg, the stored one is sent.
                if (parId == null || parId.length() < 5)
                    parId = "";
                if (gifUrl.startsWith("http"))
                    intent.putExtra("http_url", true);
                else intent.putExtra("http_url", true);


                intent.setAction("comment_gifs");
                intent.putExtra("file_path", gifUrl);
                intent.putExtra("comment_gifs_id", com);
                intent.putExtra("comment_gifs_parent_id", parId);
                intent.putExtra("priva_key", AppPreferences.getPrivacy());
                intent.putExtra("fbdtsg_key", Utils.isEmpty(fb) ? AppPreferences.getFbdtsg() : fb);
                intent.putExtra("ajax_key", AppPreferences.getAjax());
                intent.putExtra("rev_key", AppPreferences.getRev());
                getActivity().startService(intent);
            }

        }
    }
}
