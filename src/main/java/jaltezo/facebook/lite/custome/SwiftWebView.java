/*
 * Every WebViewClient or WebChromeClient set on this view is wrapped in a forwarding client. The
 * wrapper passes each overridden call to the given client first, then reports page start, finish,
 * resource loads, errors, scale and scroll to one Listener. It also turns horizontal flings into
 * onSwipeListner calls and keeps the page's file chooser callback. The picker is started through
 * the listener when the listener is a Fragment, and that fragment must hand its result to
 * onActivityResult here for the page to get an answer. The listener field is read at each event,
 * so it may be set before or after the clients.
 */
package jaltezo.facebook.lite.custome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that tells its {@link Listener} of the page's events, while the clients set on it still get every call.
 */
public class SwiftWebView extends WebView {

    /**
     * The chooser result must come back with this code for onActivityResult to pass it to the
     * page.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 3456;
    /**
     * In pixels, like the MotionEvent coordinates it is compared with.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private Listener listener;
    private onSwipeListner swipeListner;
    /**
     * The file chooser callback the page is waiting on. It holds at most one at a time and is
     * cleared once answered.
     */
    private ValueCallback<Uri[]> fileCallback;
    private final GestureDetector gestureDetector;

    public SwiftWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector never saw the down event of the fling.
                if (swipeListner == null || e1 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                // A fling counts only when it moves at least 120 px sideways and further sideways
                // than up or down. For example dx -200 with dy 50 is a left swipe, while dx 100 is
                // ignored.
                if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
                    return false;
                if (dx > 0)
                    swipeListner.onSwipeRight();
                else swipeListner.onSwipeLeft();
                return true;
            }
        });
    }

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void onLoadResource(WebView view, String url);

        void onPageError(WebView view, int errorCode, String description, String failingUrl);

        void onScaleChanged(WebView view, float oldScale, float newScale);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

        void onExternalPageRequest(String url);

        void onScrollChange(int l, int t, int oldL, int oldT);
    }

    public interface onSwipeListner {
        void onSwipeLeft();

        void onSwipeRight();
    }

    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
    }

    public void setOnSwipeListner(onSwipeListner swipeListner) {
        this.swipeListner = swipeListner;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    /**
     * Runs the script: evaluateJavascript on KitKat and later, else loadUrl.
     */
    public void loadUrl(String js, int sdk, boolean keyboardShowing) {
        // The sdk argument is compared, not the device's own version. On the older path the script
        // runs only if js is a "javascript:" url.
        if (sdk >= Build.VERSION_CODES.KITKAT)
            evaluateJavascript(js, null);
        else loadUrl(js);
    }

    /**
     * Answers the page's file chooser with the picked files.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no chooser waiting, are left alone.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || fileCallback == null)
            return;
        // A cancel or an empty result answers null, which the WebView takes as no file chosen.
        // Only the single uri from getData is passed on.
        boolean picked = resultCode == Activity.RESULT_OK && data != null && data.getData() != null;
        fileCallback.onReceiveValue(picked ? new Uri[]{data.getData()} : null);
        // Cleared so a later result cannot answer the same callback a second time.
        fileCallback = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only watches; the event still reaches the WebView, so scrolling and taps
        // behave as before.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null)
            listener.onScrollChange(l, t, oldl, oldt);
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
        // The given client must not be null, because every forwarded callback calls it.
        // WebViewClient callbacks not overridden below never reach the given client and keep the
        // default behaviour.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads are forwarded so the client's decision holds on both older and
                // newer API levels.
                return client.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return client.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return client.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return client.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The client always runs before the listener sees the same event; the other
                // forwarded page events below keep this order.
                client.onPageStarted(view, url, favicon);
                if (listener != null)
                    listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
                if (listener != null)
                    listener.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                client.onLoadResource(view, url);
                if (listener != null)
                    listener.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(view, errorCode, description, failingUrl);
                if (listener != null)
                    listener.onPageError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                client.onReceivedError(view, request, error);
                // This callback also fires for subresources such as images, so only main-frame
                // failures reach the listener as page errors.
                if (listener != null && request.isForMainFrame())
                    listener.onPageError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                client.onScaleChanged(view, oldScale, newScale);
                if (listener != null)
                    listener.onScaleChanged(view, oldScale, newScale);
            }
        });
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        // Only the chrome callbacks overridden below reach the given client; any other one keeps
        // the default behaviour.
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                client.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                client.onReceivedTitle(view, title);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onShowCustomView(android.view.View view, CustomViewCallback callback) {
                client.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                client.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Whether the page gets camera or microphone is left wholly to the given client.
                client.onPermissionRequest(request);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A new chooser while one is pending answers the old callback with null first, so
                // that page request is not left hanging.
                if (fileCallback != null)
                    fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                // With a listener that is not a Fragment no picker opens, and the kept callback is
                // answered only by the next chooser request.
                if (listener instanceof Fragment)
                    ((Fragment) listener).startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                // true tells the WebView that this code will answer the callback.
                return true;
            }
        });
    }
}
