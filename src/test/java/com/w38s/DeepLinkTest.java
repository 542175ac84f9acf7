/*
 * Checks that StartupActivity, once it has loaded, sends each launch extra on to its screen.
 * app.follow() returns the activity that was reached, so each test asserts both where it lands and
 * what it shows: deposit details for deposit_id, an info popup on home for popup, and a web sheet
 * with an auto-login URL for popup_webview.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.vmd.vandopulsa.R;
import com.w38s.services.W38sService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.checkout.UrlOpener;
import app.model.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void launchExtrasOpenTheirScreensAfterLoading() throws Exception {
        app.signIn("sari");
        app.launch(StartupActivity.class, new Intent().putExtra("deposit_id", "7"));
        assertTrue(app.follow() instanceof DepositDetailsActivity);
        // The extra arrives as the string "7" and reaches deposit details as the int id 7.
        assertEquals(7, app.current.getIntent().getIntExtra("id", 0));
        // Startup also starts the W38sService background service, read from the application's
        // shadow.
        assertEquals(W38sService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void popupExtraShowsTheInfoPopupOnHome() throws Exception {
        app.signIn("sari");
        // The popup extra is a JSON string giving an icon, title, message and button; only its
        // message is checked on screen.
        app.launch(StartupActivity.class, new Intent().putExtra("popup", "{\"icon\":\"\",\"title\":\"Promo\",\"message\":\"Diskon pulsa\",\"button\":{\"text\":\"Lihat\",\"url\":\"\"}}"));
        assertTrue(app.follow() instanceof HomeActivity);
        assertTrue(app.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> AppDriver.visibleTexts(d).contains("Diskon pulsa"))));
    }

    @Test
    public void popupWebviewExtraShowsThePageInASheetOnHome() throws Exception {
        ConfigStore config = app.signIn("sari");
        app.launch(StartupActivity.class, new Intent().putExtra("popup_webview", "/faq"));
        assertTrue(app.follow() instanceof HomeActivity);
        // The sheet must be a UrlOpener whose WebView last loaded exactly the auto-login URL that
        // ConfigStore builds for the path.
        assertTrue(app.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UrlOpener
                && config.buildAutoLoginUrl("/faq").equals(shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl()))));
    }
}
