package app.checkout;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.model.ConfigStore;

/**
 * Keeps only the start page inside the WebView and hands every other link to the config store. Any
 * error closes the sheet.
 */
class HelpWebViewClient extends WebViewClient {

    final UrlOpener urlOpener;
    final ConfigStore config;
    final String relativeUrl;
    final ProgressBar bar;
    final WebView webView;

    HelpWebViewClient(UrlOpener urlOpener, ConfigStore configStore, String relativeUrl, ProgressBar bar, WebView webView) {
        super();
        this.urlOpener = urlOpener;
        this.config = configStore;
        this.relativeUrl = relativeUrl;
        this.bar = bar;
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The progress bar is swapped for the page only when loading finishes.
        bar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A failed subresource (an image, a script) leaves the sheet open.
        if (request.isForMainFrame()) urlOpener.dismiss();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        // Credentials are sent only when the challenge host matches the configured server host,
        // ignoring case. Other hosts get the default handling, which cancels.
        String serverHost = Uri.parse(config.toAbsoluteUrl(relativeUrl)).getHost();
        if (serverHost != null && serverHost.equalsIgnoreCase(host)) {
            handler.proceed(config.getUsername(), config.getToken());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // An HTTP error status of the page itself closes the sheet.
        if (request.isForMainFrame()) urlOpener.dismiss();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Both URLs get a trailing slash, so ".../help" and ".../help/" compare equal. Only the
        // comparison ignores case.
        String startUrl = config.toAbsoluteUrl(relativeUrl).toLowerCase();
        if (!startUrl.endsWith("/"))
            startUrl += "/";
        String comparedUrl = url;
        if (!comparedUrl.endsWith("/"))
            comparedUrl += "/";

        // The start page itself stays in the web view.
        if (comparedUrl.toLowerCase().equals(startUrl))
            return false;

        // Any other link closes the dialog and is handed to the config store
        urlOpener.dismiss();
        // The link is passed on as it was, without the slash added for the comparison.
        config.openLink(url);
        // Prevents the web view from loading this url.
        return true;
    }
}
