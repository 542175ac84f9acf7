/*
 * Hosts the app's web pages in a WebView and connects them to native features: contact picking,
 * barcode scanning, a date picker, location checks and file uploads. onCreate clears cookies, sets
 * up the toolbar and the optional bottom menu, then either loads the start URL (wrapped for
 * auto-login when enabled) or sends a foreign URL to an external app. Every navigation passes
 * through handleUrl. It keeps app and trusted hosts in the WebView, may start a native screen
 * instead, and sends other links outside. Native results come back through one activity-result
 * launcher keyed by pendingAction. Values reach the page through javascript: URLs that set the
 * element whose id is in pendingInputId and then fire a change event.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.journeyapps.barcodescanner.BarcodeResult;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vmd.vandopulsa.R;

import app.model.ConfigStore;

import androidx.activity.result.contract.ActivityResultContracts;

import app.checkout.DialogBuilder;
import app.checkout.SessionErrorDialog;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import scanner.BarcodeScannerView;

import util.JavascriptBridgeBase;
import util.BottomMenuHelper;
import util.MenuHelper;
import utils.ToastHelper;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class WebViewActivity extends BaseActivity implements BarcodeScannerView.BarcodeResultListener {
    /**
     * Read from the "autologin" intent extra, which defaults to true. When false, the bottom menu
     * is hidden and the start URL is not rewritten for auto-login.
     */
    boolean autoLogin = false;
    /**
     * One launcher is shared by location settings, the contact picker and the file chooser.
     * handleActivityResult tells them apart only by pendingAction, so each launch sets
     * pendingAction right before calling launch.
     */
    ActivityResultLauncher activityLauncher;

    /**
     * These codes serve as permission request codes and as pendingAction values. Camera results
     * arrive only through onRequestPermissionsResult and file-chooser results only through
     * handleActivityResult, so each of the two value-3 codes is read in a different callback.
     */
    final int requestLocation = 1;
    final int requestContacts = 2;
    final int requestCamera = 3;
    final int requestFileChooser = 3;

    /**
     * Holds the last launch that handleActivityResult should answer. It starts at 0, which matches
     * no branch, and is never reset after a result.
     */
    int pendingAction = 0;
    WebView webView;
    ProgressBar progressBar;
    LinearLayout errorLayout;
    Toolbar toolbar;
    BottomNavigationView bottomNav;
    /**
     * These are the bottom menu's original colour lists, captured in onCreate. handleUrl restores
     * them when a page matches a menu entry and flattens them to their default colour when it does
     * not.
     */
    ColorStateList itemTextColors;
    ColorStateList itemIconTints;

    /**
     * Parsed from the "custom_bottom_menu" preference. It stays null when the preference is absent
     * or its JSON fails to parse, and handleUrl then skips menu highlighting.
     */
    JSONObject customMenu;

    /**
     * barcodeView is non-null only while the scanner sheet is open. onResume and onPause use that
     * to decide whether to restart or stop the camera.
     */
    BottomSheetDialog barcodeSheet;
    BarcodeScannerView barcodeView;

    /**
     * DOM id of the page element that the next contact, barcode or date result is written into.
     * Each JsBridge call overwrites it.
     */
    String pendingInputId;
    String homeHost;
    /**
     * Set by onReceivedError and cleared by onPageStarted. onPageFinished reads it to choose
     * between the page and the error layout.
     */
    boolean pageError;

    /**
     * File-input callback from the page. It is held until handleActivityResult or a newer chooser
     * answers it, then set to null so it is answered only once.
     */
    ValueCallback filePathCallback;

    /**
     * Builds a bottom sheet holding a new BarcodeScannerView. The camera starts only once the
     * sheet is shown, and dismissing the sheet stops the camera and releases the view. Scan
     * results arrive in onBarcodeResult.
     */
    public void showBarcodeScanner() {
        View bottomSheetView = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = bottomSheetView.findViewById(R.id.content_frame);
        barcodeView = new BarcodeScannerView(context);

        contentFrame.addView(barcodeView);

        barcodeSheet = new BottomSheetDialog(context);
        barcodeSheet.setContentView(bottomSheetView);
        barcodeSheet.setOnShowListener((d) -> {
            FrameLayout bottomSheet = ((BottomSheetDialog)d).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet == null) return;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);

            // Using the full display height as the peek height makes the sheet open fully
            // expanded. On a display 2400 pixels tall, for example, the peek is 2400 pixels.
            behavior.setPeekHeight(displayMetrics.heightPixels);

            barcodeView.setResultHandler(this);
            barcodeView.startCamera();
        });
        // Setting barcodeView to null here keeps onResume from restarting the camera after the
        // sheet has closed.
        barcodeSheet.setOnDismissListener((d) -> {

            if (barcodeView != null) {
                barcodeView.stopCamera();
                barcodeView = null;
            }
        });
        barcodeSheet.show();
    }

    /**
     * Configures the WebView and loads the URL. onCreate calls this only for app or trusted hosts.
     * PageClient routes navigation, ChromeClient handles permission prompts and file choosers, and
     * JsBridge is exposed to page scripts as the global object "w38s".
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(String url) {

        webView.setWebViewClient(new PageClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // This replaces the whole user-agent string with "WebView" rather than appending to the
        // default one.
        webSettings.setUserAgentString("WebView");
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        JsBridge jsBridge = new JsBridge(this);
        webView.addJavascriptInterface(jsBridge, "w38s");

        // Downloads are not saved here; onDownloadStart hands the URL to another app instead.
        webView.setDownloadListener(this::onDownloadStart);

        // Dark rendering follows the system night mode when the feature exists. An undefined mode
        // is treated as light.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_OFF);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON);
                    break;
            }
        }

        webView.setWebChromeClient(new ChromeClient());
        webView.loadUrl(url);

        // The refresh listener is attached only here, so the button has no action on screens where
        // no page was set up.
        View refreshButton = findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(this::onRefreshClick);
    }

    /**
     * Walks back through WebView history before leaving the activity. Many paths call this to
     * close the screen. When it is called before any page has loaded, canGoBack is false, so the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order: toolbar, result launcher, cookies, bottom menu, then the
     * WebView and the start URL. The WebView is looked up before the URL is checked, so
     * onBackPressed can be called safely on every path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MenuItem item;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registration happens in onCreate because the Activity Result API requires launchers to
        // be registered before the activity is started.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

        appConfig.requestLocation();

        progressBar = findViewById(R.id.progressBar);

        String appHost = appConfig.getHost();
        homeHost = appHost;

        // Cookies are removed asynchronously on each creation. onCookieRemoved ignores whether
        // anything was actually removed.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(WebViewActivity::onCookieRemoved);

        cookieManager.setAcceptCookie(true);

        bottomNav = findViewById(R.id.navigation_bottom);
        itemTextColors = bottomNav.getItemTextColor();
        itemIconTints = bottomNav.getItemIconTintList();

        autoLogin = getIntent().getBooleanExtra("autologin", true);
        Boolean hideBottomMenu = (Boolean)appConfig.getConfig("hide_bottom_menu", false);

        // With the menu hidden, the toolbar's navigation icon acts as back and the up arrow is
        // turned off, so the only way out is back navigation.
        if (hideBottomMenu || !autoLogin) {
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            bottomNav.setVisibility(View.GONE);
        } else {
            Menu menu = bottomNav.getMenu();
            item = menu.findItem(R.id.navb_home);
            item.setChecked(true);

            // The preference is read once to test whether it exists and again to parse it. On a
            // JSON error the assignment never completes, so customMenu stays null and the default
            // menu remains.
            String customMenuJson = appConfig.getPrefs().getString("custom_bottom_menu", null);
            if (customMenuJson != null) {
                try {
                    customMenu = new JSONObject(appConfig.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomMenuHelper.buildMenu(context, bottomNav, customMenu);
                }  catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Styling runs over every item in the menu, including any entries added from the
            // custom menu JSON.
            for (int i = 0; i < menu.size(); i += 1) {
                item = menu.getItem(i);
                styleMenuItem(item);
            }
        }

        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // With no URL there is no history yet, so onBackPressed finishes the activity.
        if (url == null) {
            onBackPressed();
        } else {

            boolean openDirectly = false;
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null) {
                String host = uri.getHost().toLowerCase().replaceFirst("^www\\.", "");

                if (!host.equals(appHost) && !Arrays.asList(ConfigStore.trustedHosts).contains(host)) {
                    openExternalUri(uri);
                } else {
                    // The URL is wrapped for auto-login only when auto-login is on and the path
                    // does not already contain "/api/v2/autologin", matched case-insensitively.
                    if (autoLogin && (uri.getPath() == null || !uri.getPath().toLowerCase().contains("/api/v2/autologin"))) {
                        url = appConfig.buildAutoLoginUrl(url);
                    }
                    setupWebView(url);
                }
            } else {
                // A URI without a host, such as "tel:123", always goes to an external app.
                openDirectly = true;
            }
            if (openDirectly) {
                openExternalUri(uri);
            }
        }
    }

    public void menuClickListener(MenuItem item) {
        MenuHelper.handleMenuItem(this, item);
    }

    /**
     * Restarts the camera only while the scanner sheet is open. This pairs with onPause, which
     * stops it when the activity leaves the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView != null) {
            barcodeView.setResultHandler(this);
            barcodeView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.stopCamera();
        }
    }

    /**
     * Each code resumes the action that asked for the permission. Denying location shows an error
     * toast and goes back. Denying contacts or camera does nothing, so the page input is left
     * unchanged. The scanner is posted to the UI thread.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == requestLocation) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationService();
            } else {
                ToastHelper.makeText(context, "Akses lokasi tidak diijinkan", Toast.LENGTH_SHORT,ToastHelper.ERROR).show();
                onBackPressed();
            }
        } else if (requestCode == requestContacts) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchContactPicker();
            }
        } else if (requestCode == requestCamera) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(this::showBarcodeScanner);
            }
        }
    }

    /**
     * If the GPS provider is off, shows a non-cancellable dialog that offers location settings or
     * cancel. Otherwise it calls appConfig.requestLocation. When the location service is
     * unavailable, nothing happens.
     */
    private void checkLocationService() {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );

        if ( manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {

            new DialogBuilder(context)
                    .setIcon(R.drawable.ic_location_on_black_24dp)
                    .setTitle("Layanan Lokasi")
                    .setMessage("Untuk melanjutkan silakan aktifkan layanan lokasi.")
                    .setPositiveButton("Aktifkan", this::onLocationSettingsClick)
                    .setNegativeButton(R.string.cancel, this::onLocationCancelClick)
                    .setCancelable(false)
                    .create()
                    .show();

        } else if (manager != null) {
            appConfig.requestLocation();
        }
    }

    /**
     * handleActivityResult reloads the page only when the settings screen returns RESULT_OK.
     */
    private void onLocationSettingsClick(DialogInterface d, int i) {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        pendingAction = requestLocation;
        activityLauncher.launch(settingsIntent);
    }

    /**
     * Cancelling shows an error toast and then steps back, or finishes the activity when there is
     * no history.
     */
    private void onLocationCancelClick(DialogInterface d, int i) {
        ToastHelper.makeText(context,"Layanan lokasi tidak diaktifkan", Toast.LENGTH_SHORT,ToastHelper.ERROR).show();
        onBackPressed();
    }

    /**
     * The picker lists phone-number rows, so the returned Uri ends in a Phone row id.
     * handleActivityResult looks up exactly that id by Phone._ID.
     */
    private void launchContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        pendingAction = requestContacts;
        activityLauncher.launch(intent);
    }

    /**
     * Picks a branch by pendingAction, which records the last launch. Each branch quietly drops
     * results it cannot use.
     */
    private void handleActivityResult(ActivityResult result) {
        if (pendingAction == requestLocation) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                webView.reload();
            }
        } else if (pendingAction == requestContacts) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // A result is written only when there is both a target element and returned data.
                if (pendingInputId == null || result.getData() == null) return;

                Uri contactData = result.getData().getData();
                if (contactData == null) return;

                String contactId = contactData.getLastPathSegment();
                String[] selectionArgs = {contactId};

                Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone._ID + "=?", selectionArgs, null);

                if (c != null) {
                    // Only the first matching row is used, and the cursor is closed whether or not
                    // it had rows.
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        phoneNumber = normalizePhone(phoneNumber);
                        // After normalizePhone the number holds only digits and dots, so it cannot
                        // break the quoted JavaScript string.
                        String method = "javascript:(function(){var e = document.getElementById('" + pendingInputId + "'); e.value = '" + phoneNumber + "';e.dispatchEvent(new Event('change'));})()";
                        webView.loadUrl(method);
                    }
                    c.close();
                }
            }
        } else if (pendingAction == requestFileChooser) {
            // A cancelled or empty result passes null, which the WebView treats as a cancelled
            // chooser. The callback is then cleared so it is answered only once.
            if (filePathCallback == null) return;
            Uri fileUri = null;

            if (result.getData() != null && result.getResultCode() == Activity.RESULT_OK)
                fileUri = result.getData().getData();

            filePathCallback.onReceiveValue(fileUri == null ? null : new Uri[] { fileUri });
            filePathCallback = null;
        }
    }

    private static void onCookieRemoved(Boolean aBoolean) {
        // The outcome of clearing cookies is not used.
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * Keeps only digits and dots, then rewrites a leading "628" as "08". For example, "+62
     * 812-345" becomes "62812345" and then "0812345". An empty string is returned unchanged.
     */
    public String normalizePhone(String phone) {
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 3 && phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    /**
     * An indeterminate progress bar marks a navigation in progress. shouldOverrideUrlLoading sets
     * it and hideProgressBar clears it. While it is set, refresh only shows a please-wait toast.
     */
    private void onRefreshClick(View v) {

        if (progressBar.isIndeterminate()) {
            ToastHelper.makeText(context,getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        } else {
            webView.reload();
        }
    }

    /**
     * Nothing is downloaded here. The progress bar is hidden, the screen steps back or finishes,
     * and the URL is opened with ACTION_VIEW in another app.
     */
    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        hideProgressBar();
        onBackPressed();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Clearing the indeterminate flag as well as hiding the bar is what lets onRefreshClick reload
     * again.
     */
    private void hideProgressBar() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * When an app accepts the URI, this screen steps back or finishes. When none does, an error
     * dialog is shown and the screen stays.
     */
    private void openExternalUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(intent);
            onBackPressed();
        } catch (ActivityNotFoundException e) {
            SessionErrorDialog.showErrorDialog(context, "No Activity found to handle Intent " + uri, false);
        }
    }

    /**
     * Returns true when the WebView must not load the URI itself, and false to let it load.
     * Hostless URIs and foreign hosts go outside. App and trusted hosts either start the location
     * flow, open a native screen, or load normally.
     */
    private boolean handleUrl(Uri uri) {

        // Highlight the bottom menu entry that matches the URL
        if (customMenu != null) {
            try {
                // findMenuIndex returns -1 when no entry matches. A match restores the original
                // colours and checks that entry. Otherwise both colour lists are flattened to
                // their default colour, so the home item is checked without looking highlighted.
                int index = BottomMenuHelper.findMenuIndex(context, WebViewActivity.class.getName(), uri.toString(), customMenu.getJSONArray("menu"));
                if (index > -1) {
                    bottomNav.setItemIconTintList(itemIconTints);
                    bottomNav.setItemTextColor(itemTextColors);
                    bottomNav.getMenu().getItem(index).setChecked(true);
                } else {
                    if (itemIconTints != null) {
                        bottomNav.setItemIconTintList(ColorStateList.valueOf(itemIconTints.getDefaultColor()));
                    }
                    if (itemTextColors != null) {
                        bottomNav.setItemTextColor(ColorStateList.valueOf(itemTextColors.getDefaultColor()));
                    }
                    MenuItem item = bottomNav.getMenu().findItem(R.id.navb_home);
                    item.setChecked(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String host = uri.getHost();
        if (host == null) {
            openExternalUri(uri);
            return true;
        }

        String host_no_www = host.toLowerCase().replaceFirst("^www\\.", "");

        if (host_no_www.equals(homeHost) || Arrays.asList(ConfigStore.trustedHosts).contains(host_no_www)) {
            String path = uri.getPath();
            // A missing path steps back and opens HomeActivity, and the WebView does not load the
            // URI.
            if (path == null) {
                onBackPressed();
                Intent intent = new Intent(context, HomeActivity.class);
                startActivity(intent);
                return true;
            }

            // A location request is detected by "access-fine-location" in the path or query,
            // ignoring case. The method returns false, so the page still loads while the
            // permission or settings flow runs.
            boolean wantsLocation = path.toLowerCase().contains("access-fine-location")
                    || (uri.getQuery() != null
                    && uri.getQuery().toLowerCase().contains("access-fine-location"));

            if (wantsLocation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestLocation);
                    } else {
                        checkLocationService();
                    }
                } else
                    checkLocationService();

                return false;
            } else {
                // Some app pages are opened as native screens instead of in the web view
                Intent intent = appConfig.resolveIntent(uri.toString(), path.toLowerCase());
                if (intent != null) {
                    context.startActivity(intent);
                    finish();
                    return true;
                }
            }

            return false;
        }

        openExternalUri(uri);
        return true;
    }

    /**
     * Applies the same host rule as handleUrl. A null Uri or one without a host is rejected.
     */
    private boolean isAppHost(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase().replaceFirst("^www\\.", "");
        return host.equals(homeHost) || Arrays.asList(ConfigStore.trustedHosts).contains(host);
    }

    /**
     * Only the newer shouldOverrideUrlLoading overload shows the progress bar and closes the
     * scanner. The deprecated String overload only routes the URL through handleUrl.
     */
    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The progress bar is set to indeterminate before routing. onRefreshClick reads that
            // flag to block reloads during navigation.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            if (barcodeSheet != null) {
                barcodeSheet.dismiss();
            }
            return handleUrl(request.getUrl());
        }

        @Deprecated
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
        }

        /**
         * On error it swaps to the error layout with the app name as title. After a clean load it
         * shows the page title and, if the error layout is still visible from an earlier failure,
         * swaps back to the WebView.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (pageError) {
                toolbar.setTitle(getString(R.string.app_name));
                webView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                toolbar.setTitle(view.getTitle());
            }

            hideProgressBar();
            if (!pageError && (errorLayout.getVisibility() == View.VISIBLE || webView.getVisibility() == View.GONE)) {
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The flag is cleared at each page start so an error from an earlier page does not
            // affect the next one.
            pageError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // matches requires the whole description to equal "net::ERR_FAILED". Only that exact
            // text is ignored, and any other description shows the error layout.
            if (!description.matches("net::ERR_FAILED")) {
                pageError = true;
                TextView message = findViewById(R.id.message);
                message.setText(description);
                hideProgressBar();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            boolean allowed = origin != null && isAppHost(Uri.parse(origin));
            callback.invoke(origin, allowed, false);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            if (isAppHost(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        /**
         * Only one chooser can be pending, so an unanswered earlier callback is cancelled with
         * null first. If no app can handle the intent, the callback is dropped and false is
         * returned, which tells the WebView the callback will not be invoked.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }

            filePathCallback = valueCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                pendingAction = requestFileChooser;
                activityLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                return false;
            }

            return true;
        }
    }

    /**
     * Page scripts call these methods on a WebView thread, not the UI thread. That is why the
     * dialog and scanner work is posted with runOnUiThread.
     */
    private class JsBridge extends JavascriptBridgeBase {
        JsBridge(Activity activity) {
            super(activity);
        }

        /**
         * Records the target element, then asks for READ_CONTACTS when it is missing on API 23 and
         * above. A grant resumes in onRequestPermissionsResult.
         */
        @JavascriptInterface
        public void pickContact(String id) {
            pendingInputId = id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, requestContacts);
                } else {
                    launchContactPicker();
                }
            } else
                launchContactPicker();
        }

        /**
         * Records the target element and opens the scanner. Without camera permission on API 23
         * and above, it requests the permission first and the grant opens the scanner.
         */
        @JavascriptInterface
        public void scanBarcode(String id) {
            pendingInputId = id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, requestCamera);
                } else {
                    runOnUiThread(WebViewActivity.this::showBarcodeScanner);
                }
            } else {
                runOnUiThread(WebViewActivity.this::showBarcodeScanner);
            }
        }

        @JavascriptInterface
        public void showCalendar(String id) {
            pendingInputId = id;
            runOnUiThread(this::showDatePicker);
        }

        /**
         * The date listener is attached in the show listener, so it receives the DialogInterface
         * it dismisses after a selection.
         */
        private void showDatePicker() {
            CalendarView calendarView = new CalendarView(WebViewActivity.this.context);
            Dialog alert = new DialogBuilder(WebViewActivity.this.context)
                    .setView(calendarView)
                    .create();
            alert.setOnShowListener((d) -> setDateListener(calendarView, d));
            alert.show();
        }

        private void setDateListener(CalendarView calendarView, DialogInterface d) {
            calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> onDateSelected(d, view, year, month, dayOfMonth));
        }

        /**
         * CalendarView months are zero-based, so one is added, and day and month are zero-padded.
         * Day 5 with month index 1 gives "05-02-" followed by the year.
         */
        private void onDateSelected(DialogInterface d, CalendarView view, int year, int month, int dayOfMonth) {
            String dayText = String.valueOf(dayOfMonth);
            String monthText = String.valueOf(month + 1);
            String yearText = String.valueOf(year);

            if (dayText.length() == 1) dayText = "0" + dayText;
            if (monthText.length() == 1) monthText = "0" + monthText;

            String date = dayText + "-" + monthText + "-" + yearText;

            String method = "javascript:(function(){var e = document.getElementById('" + pendingInputId + "'); e.value = '" + date + "';e.dispatchEvent(new Event('change'));})()";
            webView.loadUrl(method);
            d.dismiss();
        }
    }

    /**
     * The scanned text is escaped before it goes into the script. Dismissing the sheet afterwards
     * also stops the camera through its dismiss listener.
     */
    @Override
    public void onBarcodeResult(BarcodeResult result) {
        String barcode = escapeJs(result.getText());
        String method = "javascript:(function(){var e = document.getElementById('" + pendingInputId + "'); e.value = '" + barcode + "';e.dispatchEvent(new Event('change'));})()";
        webView.loadUrl(method);

        if (barcodeSheet != null) {
            barcodeSheet.dismiss();
        }
    }

    // Escapes text for use inside a JavaScript string literal of a javascript: URL
    private static String escapeJs(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }
}
