/*
 * Shows a web page inside a home section. load installs a WebViewClient, lets prefs configure the
 * WebView, and then loads the auto-login form of the section URL. The client keeps navigation to
 * the section's own URL inside the view and hands other URLs to openLink. It answers HTTP auth
 * only for the section's host and hides the root view on any main-frame error.
 */
package app.home.sections;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import apk.joytronik.com.R;

import app.adapter.SectionHost;

/**
 * Section WebView (halaman web dalam aplikasi).
 *
 * - ProgressBar disembunyikan setelah halaman selesai dimuat.
 * - Permintaan autentikasi HTTP dari host halaman section dijawab dengan kredensial akun dari prefs.
 * - Section disembunyikan (root GONE) jika terjadi error atau error HTTP pada frame utama.
 * - Navigasi ke URL selain halaman section dibuka lewat openLink.
 */
public class WebViewSection {

    public final SectionHost host;
    public final WebViewData data;
    public final View root;

    private final ProgressBar progress;
    private final WebView webView;

    public WebViewSection(SectionHost host, WebViewData data) {
        this.host = host;
        this.data = data;
        this.root = View.inflate(host.context, R.layout.main_content_web_view, null);
        progress = root.findViewById(R.id.progressBar);
        webView = root.findViewById(R.id.webView);
    }

    /** Data yang dibutuhkan untuk Section WebView. */
    public static class WebViewData {
        /** Alamat web yang ditampilkan di dalam WebView. */
        public String url;
    }

    public WebViewSection load() {
        // The client is installed before loadUrl, so callbacks for the first page already go
        // through it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Errors on subresources such as images or scripts are ignored; only a main-frame
                // error hides the section.
                if (request.isForMainFrame()) root.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The parameter named host shadows the section's host field, hence
                // WebViewSection.this.host. Credentials go only to a host that matches the
                // resolved section URL, compared ignoring case; a URL without a host falls back to
                // the default handling.
                String sectionHost = Uri.parse(WebViewSection.this.host.prefs.resolveUrl(data.url)).getHost();
                if (sectionHost != null && sectionHost.equalsIgnoreCase(host)) {
                    handler.proceed(WebViewSection.this.host.prefs.getUsername(), WebViewSection.this.host.prefs.getToken());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) root.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both URLs get one trailing slash and are compared ignoring case, so ".../Promo"
                // and ".../promo/" count as the same page and stay in the WebView. Any other URL
                // goes to openLink and returns true.
                String requestedUrl = WebViewSection.this.host.prefs.resolveUrl(data.url).toLowerCase();
                if (!requestedUrl.endsWith("/")) {
                    requestedUrl = requestedUrl + "/";
                }
                if (!url.endsWith("/")) {
                    url = url + "/";
                }
                if (url.toLowerCase().equals(requestedUrl)) {
                    return false;
                }
                WebViewSection.this.host.prefs.openLink(url);
                return true;
            }
        });

        host.prefs.configureWebView(host.context, webView);
        webView.loadUrl(host.prefs.buildAutoLoginUrl(data.url));
        return this;
    }
}
