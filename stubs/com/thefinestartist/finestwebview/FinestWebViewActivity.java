/*
 * Stand-in for the in-app browser library's screen: a coloured bar with the page's title over a web view that loads the url.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the library's screen, this one has no menu and no back, forward or share buttons: only a
 * title bar, a divider and the page.
 */
public class FinestWebViewActivity extends Activity {

    private int[] anims;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        anims = getIntent().getIntArrayExtra("anims");
        if (anims != null)
            overridePendingTransition(anims[0], anims[1]);
        getWindow().setStatusBarColor(getIntent().getIntExtra("status_bar_color", 0xFF000000));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(this);
        title.setPadding(24, 24, 24, 24);
        title.setBackgroundColor(getIntent().getIntExtra("bar_color", 0xFF415F9D));
        if (getIntent().hasExtra("title_color_res"))
            title.setTextColor(getResources().getColor(getIntent().getIntExtra("title_color_res", 0)));
        View divider = new View(this);
        if (getIntent().hasExtra("divider_color_res"))
            divider.setBackgroundColor(getResources().getColor(getIntent().getIntExtra("divider_color_res", 0)));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String text) {
                title.setText(text);
            }
        });
        layout.addView(title);
        layout.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, getIntent().getIntExtra("divider_height", 0));
        layout.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(layout);

        String url = getIntent().getStringExtra("url");
        title.setText(url);
        webView.loadUrl(url);
    }

    @Override
    public void finish() {
        super.finish();
        if (anims != null)
            overridePendingTransition(anims[2], anims[3]);
    }
}
