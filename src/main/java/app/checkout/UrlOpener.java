/*
 * Shows a page from the config store in a bottom-sheet web view. showUrl inflates the layout, sets
 * it as content, registers a show listener and then shows the sheet. Only after the sheet appears
 * does onHelpShown set the resize input mode, install HelpWebViewClient, let the config store
 * configure the web view and load the auto-login URL.
 */
package app.checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vmd.vandopulsa.R;

import app.model.ConfigStore;

public class UrlOpener extends BottomSheetDialog {

    Activity activity;

    public UrlOpener(Activity activity){
        super(activity);
        this.activity = activity;
    }

    private void onHelpShown(WebView webView, ConfigStore configStore, String relativeUrl, ProgressBar bar, DialogInterface dialog) {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        webView.setWebViewClient(new HelpWebViewClient(this,configStore,relativeUrl,bar,webView));

        configStore.configureWebView(activity,webView);

        // The web view client is installed before the load, so that its error and link handling
        // already covers the first page.
        webView.loadUrl(configStore.buildAutoLoginUrl(relativeUrl));
    }

    public void showUrl(String relativeUrl)
    {
        final ConfigStore configStore = ConfigStore.getInstance(activity);
        View customLayout = View.inflate(activity, R.layout.custom_help_dialog, null);
        ProgressBar bar = customLayout.findViewById(R.id.progressBar);
        WebView webView = customLayout.findViewById(R.id.webView);

        // The content and the show listener must be set before show(), since the listener is what
        // starts loading.
        this.setContentView(customLayout);

        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onHelpShown(webView,configStore,relativeUrl,bar, dialog);
            }
        });
        this.show();
    }
}
