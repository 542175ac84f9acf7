/*
 * Robolectric tests for WebViewActivity and the help sheet, run against the local backend that the
 * AppDriver rule provides. setUp logs the user "budi" in through ConfigStore with the token the
 * server currently holds and sets a three-item bottom menu. Each test then opens a page through
 * the activity's "url" extra and calls the WebView's shadowed clients, download listener or
 * JavaScript bridge directly. It checks the effects through started intents, toasts, dialogs, view
 * state and whether the activity finishes. The autologin test also sends real HTTP requests to the
 * backend to follow its redirect and session cookie.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vmd.vandopulsa.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;

import app.checkout.UrlOpener;
import app.model.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Supplies the launched activities, the running backend (server) and waitFor, which the tests
     * below use to wait on a condition.
     */
    @Rule
    public final AppDriver app = new AppDriver();
    private String base;
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The base address is read per test because the server reports its own address, so no URL
        // below may be hard-coded.
        base = app.server.baseUrl();
        ConfigStore config = ConfigStore.getInstance(context);
        config.saveUsername("budi");
        // The stored token must equal the one the server holds for budi, or the autologin address
        // built from it would be refused.
        config.saveToken(app.server.user("budi").getString("token"));
        // Menu order matters: item index 1 is Transaksi (/akun/riwayat-transaksi), which
        // nativeRouteMarksMenuOpensScreenAndCloses expects to be checked.
        config.getPrefs().edit().putString("custom_bottom_menu", "{menu:[{label:Beranda,url:'/'},"
                + "{label:Transaksi,url:'/akun/riwayat-transaksi'},{label:Akun,url:'/akun/profil'}]}").apply();
    }

    private WebViewActivity open(String url) {
        return app.launch(WebViewActivity.class, new Intent().putExtra("url", url));
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Redirects are not followed so the tests can read the 302 status and the Location header
     * themselves; the request is only sent when a response method such as getResponseCode is first
     * called.
     */
    private static HttpURLConnection get(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    @Test
    public void autologinOpensSessionAndRedirectsToPage() throws Exception {
        String page = base + "/bantuan";
        String loaded = shadowOf(webView(open(page))).getLastLoadedUrl();
        // The activity does not load the page itself but the autologin endpoint, carrying the user
        // name, the stored token and the page as the redirect parameter.
        assertTrue(loaded.startsWith(base + "/api/v2/autologin?auth_username=budi&auth_token=" + app.server.user("budi").getString("token") + "&redirect="));

        // A valid address as it is: no line break in the redirect.
        URI.create(loaded);
        // Calling autologin with no cookie must answer 302 back to the requested page and set a
        // session cookie.
        HttpURLConnection autologin = get(loaded, null);
        assertEquals(302, autologin.getResponseCode());
        assertEquals(page, autologin.getHeaderField("Location"));
        // Only the name=value part before the first ';' of Set-Cookie is sent back, dropping
        // attributes such as path.
        String cookie = autologin.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection shown = get(page, cookie);
        assertEquals(200, shown.getResponseCode());
        try (InputStream body = shown.getInputStream()) {
            assertTrue(new String(body.readAllBytes(), StandardCharsets.UTF_8).contains("Pusat Bantuan"));
        }
        // The same page without the session cookie redirects to the login page, which proves that
        // the cookie is what granted access.
        assertEquals("/user/login", get(page, null).getHeaderField("Location"));
        // Prefixing the token with "x" makes it wrong, so autologin must refuse it and redirect to
        // login instead of opening a session.
        assertEquals("/user/login", get(loaded.replace("auth_token=", "auth_token=x"), null).getHeaderField("Location"));
    }

    @Test
    public void withoutUrlCloses() {
        // With no "url" extra the activity has nothing to show and must finish at once.
        assertTrue(app.launch(WebViewActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void nativeRouteMarksMenuOpensScreenAndCloses() {
        WebViewActivity web = open(base + "/bantuan");
        WebView view = webView(web);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The page already shown stays inside the WebView (not overridden) and leaves the activity
        // open.
        assertFalse(client.shouldOverrideUrlLoading(view, base + "/bantuan"));
        assertFalse(web.isFinishing());
        // A path the app handles natively is taken over: the matching bottom menu item is checked,
        // the native screen is started and this activity finishes.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/akun/riwayat-transaksi"));
        assertTrue(((BottomNavigationView) web.findViewById(R.id.navigation_bottom)).getMenu().getItem(1).isChecked());
        // The start is read from the application shadow rather than the activity's.
        assertEquals(TransactionsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void foreignHostsAndDownloadsGoToOtherAppsAndGetNoLocation() {
        WebViewActivity web = open(base + "/bantuan");
        WebView view = webView(web);
        boolean[] allowed = new boolean[2];
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Geolocation is granted only to the backend's own origin; a foreign origin is denied. The
        // arrays let the lambdas record their answers.
        chrome.onGeolocationPermissionsShowPrompt(base, (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);

        // A download is handed to another app as the file's URL, not fetched inside the WebView.
        shadowOf(view).getDownloadListener().onDownloadStart(base + "/struk.pdf", "WebView", "", "application/pdf", 10);
        assertEquals(Uri.parse(base + "/struk.pdf"), shadowOf(web).getNextStartedActivity().getData());
        // A link to a foreign host is overridden and opened as ACTION_VIEW, and the activity then
        // finishes.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/promo"));
        Intent external = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://example.org/promo"), external.getData());
        assertTrue(web.isFinishing());
    }

    @Test
    public void locationPageNeedsPermissionAndGps() throws Exception {
        // GPS is switched off first so that, once permission is granted, the second half reaches
        // the location-services dialog.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The "access-fine-location" query marks a page that needs location before it may load.
        String page = base + "/absen?access-fine-location";
        WebViewActivity denied = open(base + "/bantuan");
        // Without the permission the URL is not overridden, and a location permission request is
        // made with request code 1.
        assertFalse(shadowOf(webView(denied)).getWebViewClient().shouldOverrideUrlLoading(webView(denied), page));
        assertEquals(1, shadowOf(denied).getLastRequestedPermission().requestCode);
        // Denying the request must show the refusal toast and close the activity.
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Akses lokasi tidak diijinkan", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WebViewActivity web = open(base + "/bantuan");
        // With the permission granted but GPS still off, loading the page shows the "Layanan
        // Lokasi" dialog.
        assertFalse(shadowOf(webView(web)).getWebViewClient().shouldOverrideUrlLoading(webView(web), page));
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Layanan Lokasi", ((TextView) gps.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        gps.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Refusing the dialog closes the activity, possibly not at once, so the test waits for
        // isFinishing before checking the toast.
        app.waitFor(() -> web.isFinishing());
        assertEquals("Layanan lokasi tidak diaktifkan", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }

    @Test
    public void pageErrorShowsMessageAndRefreshWaitsForLoading() {
        WebViewActivity web = open(base + "/bantuan");
        WebView view = webView(web);
        // Refresh while the first page is still loading only shows the please-wait toast and does
        // not reload.
        web.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(web.getString(R.string.please_wait_), ShadowToast.getTextOfLatestToast());

        // An error followed by page-finished must leave the error layout visible with the error
        // description as its message.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", base + "/bantuan");
        shadowOf(view).getWebViewClient().onPageFinished(view, base + "/bantuan");
        assertEquals(View.VISIBLE, web.findViewById(R.id.errorLayout).getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) web.findViewById(R.id.message)).getText().toString());
        web.findViewById(R.id.buttonRefresh).performClick();
        // Once loading is over, refresh reloads the WebView exactly once.
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void bridgePickContactWritesNumberIntoPage() throws Exception {
        // A test contacts provider is registered under the real contacts authority; add returns
        // the phone row's id, which is later sent back as the picked contact.
        Robolectric.setupContentProvider(OrderFieldsTest.Contacts.class, ContactsContract.AUTHORITY);
        long phone = OrderFieldsTest.Contacts.add(context, "Wati", "+62 813-1111-2222");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        WebViewActivity web = open(base + "/bantuan");
        // The bridge is the object exposed to page scripts as "w38s"; pickContact is called by
        // reflection, with access forced, so the test does not depend on the bridge's class being
        // visible here.
        Object bridge = shadowOf(webView(web)).getJavascriptInterface("w38s");
        Method pickContact = bridge.getClass().getMethod("pickContact", String.class);
        pickContact.setAccessible(true);
        pickContact.invoke(bridge, "tujuan");

        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result points at the added phone row.
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone)));
        // The number "+62 813-1111-2222" comes back as "081311112222": spaces and dashes are
        // dropped and +62 becomes 0. The page's element "tujuan" is then filled and gets a change
        // event.
        assertEquals("javascript:(function(){var e = document.getElementById('tujuan'); e.value = '081311112222';e.dispatchEvent(new Event('change'));})()",
                shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void cancelledFileChooserHandsThePageNoFile() {
        WebViewActivity web = open(base + "/bantuan");
        // The placeholder value proves the callback really ran: it only becomes null if the page
        // is handed a null result.
        Object[] chosen = {"nothing yet"};
        shadowOf(webView(web)).getWebChromeClient().onShowFileChooser(webView(web), files -> chosen[0] = files, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        });
        // Cancelling the chooser must call the page's callback with null rather than leave it
        // waiting.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void helpSheetKeepsStartPageHandsOnLinksAndAnswersOwnHostAuth() throws Exception {
        UrlOpener sheet = new UrlOpener(app.launch(FaqActivity.class, new Intent()));
        // A relative path is given; the sheet is expected to load it through autologin for budi,
        // like the activity does.
        sheet.showUrl("bantuan");
        app.waitFor(() -> true);
        WebView view = sheet.findViewById(R.id.webView);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(base + "/api/v2/autologin?auth_username=budi&"));
        WebViewClient client = shadowOf(view).getWebViewClient();

        String[] answer = new String[2];
        HttpAuthHandler handler = AppDriver.authRecorder(answer);
        client.onReceivedHttpAuthRequest(view, handler, "127.0.0.1", "bantuan");
        client.onReceivedHttpAuthRequest(view, handler, "example.org", "bantuan");
        assertEquals("budi:" + app.server.user("budi").getString("token"), answer[0]);
        assertEquals("cancelled", answer[1]);

        // The start page with a trailing slash still counts as the same page, so the sheet keeps
        // it and stays open.
        assertFalse(client.shouldOverrideUrlLoading(view, base + "/bantuan/"));
        assertTrue(sheet.isShowing());
        // A native route closes the sheet and starts its screen.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/akun/contact-us"));
        assertFalse(sheet.isShowing());
        assertEquals(ContactUsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // Any other address under the site is handed on: a new activity is started with the
        // address as its "url" extra.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/bantuan/struk.pdf?id=101"));
        assertEquals(base + "/bantuan/struk.pdf?id=101", shadowOf(context).getNextStartedActivity().getStringExtra("url"));
    }
}
