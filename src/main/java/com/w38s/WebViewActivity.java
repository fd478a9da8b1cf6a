/*
 * Shows a web page inside the app, taking its address from the "url" extra. The page loads through
 * the app's auto-login address or its resolved address. When a page finishes, the progress bar
 * hides and the toolbar takes the page's title.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import apk.joytronik.com.R;

/** Shows the page at "url", signed in through the auto-login address when "autologin" is set. */
public class WebViewActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setupToolbar(getString(R.string.activity_web_view));

        String url = getIntent().getStringExtra("url");
        View progress = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.webView);
        app.configureWebView(this, webView);
        // onPageFinished runs for each finished load, including pages reached through links, so
        // the title follows the user's navigation.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                progress.setVisibility(View.GONE);
                getSupportActionBar().setTitle(view.getTitle());
            }
        });
        // A missing "autologin" extra reads as false, so the plain resolved address is used.
        webView.loadUrl(getIntent().getBooleanExtra("autologin", false)
                ? app.buildAutoLoginUrl(url) : app.resolveUrl(url));
    }
}
