/*
 * Tests the home dashboard that is built from the seeded main-page sections: six stacked sections,
 * a top navigation with badge and balance, a drawer, a bottom navigation and a web section. setUp
 * signs in through the login form and waits for the last product strip, which fills only after the
 * other sections, so each test starts from a fully rendered home. Started activities are cleared
 * there, so each test sees only the intents it causes. The tests follow section indexes into the
 * pages container, so a change in the seed's section order moves them.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.vmd.vandopulsa.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import app.adapter.HorizontalProductAdapter;
import app.adapter.ProductListAdapter;
import app.checkout.BottomSheetMenuDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private HomeActivity home;
    private LinearLayout pages;

    @Before
    public void setUp() throws Exception {
        // app.home signs in with the password and returns the home screen it reaches.
        home = app.home("budi", "rahasia");
        pages = home.findViewById(R.id.pages);
        // The last strip is filled from vouchers_by_id once the rest has rendered.
        assertTrue(app.waitFor(() -> AppDriver.visibleTexts(home).contains("Telkomsel Data 5 GB 30 Hari")));
        // Clears intents started during loading so later getNextStartedActivity calls return only
        // what the test triggered.
        shadowOf(home).clearNextStartedActivities();
    }

    @Test
    public void dashboardRendersSeedSectionsAndAccountData() throws Exception {
        // Six sections come from the seed: carousel, categories, two product strips, the
        // all-products strip and the web section, in that index order as the tests below use them.
        assertEquals(6, pages.getChildCount());
        assertTrue(AppDriver.visibleTexts(home).containsAll(List.of("Kategori", "Paket Data",
                "Promo diskon pulsa setiap hari", "Produk Terlaris", "Semua Produk", "Indosat 10.000", "Lihat semua semua produk")));
        assertTrue(pages.getChildAt(0).findViewById(R.id.carouselView).findViewById(R.id.imageView) != null);
        // The web section loads through the auto-login endpoint rather than the page path itself.
        assertTrue(shadowOf((WebView) pages.getChildAt(5).findViewById(R.id.webView)).getLastLoadedUrl().contains("/api/v2/autologin?"));

        BottomNavigationView topNav = home.findViewById(R.id.navigation_top);
        assertTrue(app.waitFor(() -> topNav.getBadge(R.id.navt_notifikasi) != null));
        // The notification badge appears only after its request returns, hence the wait, and
        // counts the seeded unread notifications.
        assertEquals(2, topNav.getBadge(R.id.navt_notifikasi).getNumber());
        assertEquals("Budi Santoso", home.navHeaderName.getText().toString());
        assertEquals("Rp150.000", home.topNavMenu.findItem(R.id.navt_saldo).getTitle().toString());
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Bantuan", drawer.getItem(drawer.size() - 1).getTitle().toString());

        // AppDriver.click taps the item carrying that text inside the given view.
        AppDriver.click(home.findViewById(R.id.navigation_bottom), "Transaksi");
        assertEquals(TransactionsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        AppDriver.click(home.findViewById(R.id.topMenuMenu), "Token PLN");
        Intent order = shadowOf(home).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // The top menu's item starts the order screen with the product_id taken from the menu
        // entry.
        assertEquals("pln", order.getStringExtra("product_id"));
    }

    @Test
    public void withoutTopMenuOrCategoryTheSectionsRenderAndHomeStays() throws Exception {
        // Removing top_menu from the seed and custom_top_menu from the prefs leaves no top menu,
        // and the saved main page keeps only a marquee, so no category section exists either.
        app.seed().remove("top_menu");
        app.seed().getJSONObject("config").put("xproducts", new JSONObject().put("show", true));
        home.appConfig.getPrefs().edit().remove("custom_top_menu").commit();
        home.appConfig.saveMainPage(new JSONArray("[{id: text_marquee, text: 'Promo hari ini'}]"));
        HomeActivity plain = app.launch(HomeActivity.class, new Intent());
        assertTrue(app.waitFor(() -> AppDriver.visibleTexts(plain).contains("Promo hari ini")));
        // Waits for every outstanding request before checking, so a late failure that finished the
        // screen would be seen.
        app.awaitRequests();
        assertFalse(plain.isFinishing());
    }

    @Test
    public void webSectionGivesTheSessionOnlyToItsOwnHostAndHidesOnlyWhenItsPageFails() throws Exception {
        View section = pages.getChildAt(5);
        WebView view = section.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // authRecorder writes what the handler was told into this array; the first call fills
        // index 0, the second index 1.
        String[] answer = new String[2];
        client.onReceivedHttpAuthRequest(view, AppDriver.authRecorder(answer), "127.0.0.1", "akun");
        client.onReceivedHttpAuthRequest(view, AppDriver.authRecorder(answer), "example.org", "akun");
        assertEquals("budi:" + app.server.user("budi").getString("token"), answer[0]);
        // A foreign host gets no credentials; its request is cancelled.
        assertEquals("cancelled", answer[1]);

        // Failures of sub-resources such as images leave the section shown.
        client.onReceivedHttpError(view, request(false), null);
        client.onReceivedError(view, request(false), null);
        assertEquals(View.VISIBLE, section.getVisibility());
        // Only an HTTP error of the page itself hides the section.
        client.onReceivedHttpError(view, request(true), null);
        assertEquals(View.GONE, section.getVisibility());
    }

    /** A request of the page itself, or of one of its images. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every method called on the proxy answers with mainFrame, which is what isForMainFrame
        // reports.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void categoryLongPressOpensQuickMenuSheetWhoseItemRunsItsAction() throws Exception {
        RecyclerView grid = pages.getChildAt(1).findViewById(R.id.recyclerView);
        // A long press on the first category opens a quick-menu sheet rather than the category
        // itself.
        grid.getChildAt(0).performLongClick();
        BottomSheetMenuDialog sheet = (BottomSheetMenuDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = sheet.findViewById(R.id.recyclerView);
        // The sheet's items load after it opens; the seed gives this category three.
        assertTrue(app.waitFor(() -> items.getChildCount() == 3));

        AppDriver.click(items, "Paket Data");
        // Tapping an item closes the sheet before running its action.
        assertFalse(sheet.isShowing());
        Intent order = shadowOf(home).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("data", order.getStringExtra("product_id"));
    }

    @Test
    public void imageToggleStoresChoiceAndViewMoreOpensTheFullList() {
        View strip = pages.getChildAt(4);
        strip.findViewById(R.id.showHideImage).performClick();
        // The toggle stores show_product_image as false in the prefs and confirms by toast.
        assertFalse(home.appConfig.getPrefs().getBoolean("show_product_image", true));
        assertEquals("Gambar disembunyikan", ShadowToast.getTextOfLatestToast());

        strip.findViewById(R.id.viewMore).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductChoicesActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("Semua Produk", more.getStringExtra("title"));
        // View more passes the strip's title and its product ids as a list string to the full
        // list.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]", more.getStringExtra("product"));
    }

    @Test
    public void aRecycledStripCardShowsOnlyTheBlockOfItsNewSlot() throws Exception {
        RecyclerView strip = pages.getChildAt(3).findViewById(R.id.recyclerView);
        HorizontalProductAdapter adapter = (HorizontalProductAdapter) strip.getAdapter();
        assertTrue(app.waitFor(() -> adapter.getItemCount() == 4));
        // Four vouchers with a threshold of two put the view-more button on slot 1.
        adapter.setThreshold(2);
        // A single holder is bound to different slots in turn, as happens when RecyclerView
        // recycles a card.
        ProductListAdapter.ProductViewHolder card = adapter.onCreateViewHolder(strip, 0);
        adapter.onBindViewHolder(card, 1);
        // After slot 1 the holder is bound to slot 0, whose right block must be hidden again, so
        // state left from the previous slot must not show.
        adapter.onBindViewHolder(card, 0);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.rightLayout).getVisibility());
        // Binding slot 1 again must hide the left block that slot 0 showed.
        adapter.onBindViewHolder(card, 1);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.leftLayout).getVisibility());
    }

    @Test
    public void backClosesDrawerFirstThenExitsOnlyOnSecondPressWithinTwoSeconds() {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it, so no exit toast appears.
        home.onBackPressed();
        // The drawer takes the press (its closing slide needs frames Robolectric does not draw).
        assertNull(ShadowToast.getLatestToast());
        drawer.closeDrawer(GravityCompat.START, false);

        home.onBackPressed();
        // The first back press on home only warns.
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        // 2.100 ms passes, which is past the two-second window, so the next press counts as a
        // first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        // That press warns again and starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onBackPressed();
        // A second press within the window starts ExitActivity.
        assertEquals(ExitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
