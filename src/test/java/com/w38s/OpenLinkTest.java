/*
 * Tests how ConfigStore turns a link into a screen: a known path opens a native activity, an
 * absolute URL goes to an external viewer, and any other path opens WebViewActivity on the
 * server's base URL with auto-login. A second test resolves every native route and asks the
 * package manager for each intent, so any route naming an activity missing from the manifest fails
 * with its link as the message. No user is signed in for these tests.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private FaqActivity screen;
    private ConfigStore config;

    @Before
    public void setUp() throws Exception {
        screen = app.launch(FaqActivity.class, new Intent());
        // ConfigStore is obtained from the screen's context, and links opened through it start
        // from that screen.
        config = ConfigStore.getInstance(screen);
    }

    @Test
    public void opensNativeScreenExternalAppOrWebView() {
        config.openLink("/akun/notifikasi");
        assertEquals(NotificationsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // An absolute URL on another host leaves the app through ACTION_VIEW with the URL as its
        // data.
        config.openLink("https://example.org/promo");
        Intent external = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/promo", external.getDataString());

        config.openLink("/halaman/promo");
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // A relative path without a native route is prefixed with the server's base URL and opened
        // with auto-login.
        assertEquals(app.server.baseUrl() + "/halaman/promo", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("autologin", false));

        // A product path without its numeric id is no product link: the page opens as it is.
        config.openLink("/produk/pulsa/telkomsel/");
        assertEquals(app.server.baseUrl() + "/produk/pulsa/telkomsel/", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void everyNativeRouteTargetsAnActivityInTheManifest() {
        String[] links = {"/in-app/edit-profile", "/in-app/order-page?product=pulsa&provider_id=1", "/in-app/favorites",
                "/in-app/settings/change-password", "/in-app/settings/pin-app", "/in-app/settings", "/in-app/menu-list-page/promo",
                "/user/login", "/user/forgot-password", "/faq", "/akun/verifikasi", "/akun/profil", "/akun/riwayat-saldo",
                "/akun/notifikasi", "/akun/transfer-saldo", "/akun/deposit", "/akun/riwayat-transaksi", "/akun/pengaturan",
                "/akun/contact-us", "/testimonial", "/blog", "/blog/tips-hemat", "/", "/produk/pulsa/telkomsel/pulsa-10-1"};
        for (String link : links) {
            // The second argument is the link without its query string: splitting on "?" keeps
            // only the part before it, so "/in-app/order-page?product=pulsa&provider_id=1" is
            // matched as "/in-app/order-page".
            Intent intent = config.resolveIntent(link, link.split("\\?")[0]);
            assertNotNull(link, intent);
            // resolveActivity returns null when the intent's target is not declared in the
            // manifest, so this fails for any route that names an undeclared activity.
            assertNotNull(link, screen.getPackageManager().resolveActivity(intent, 0));
        }
    }
}
