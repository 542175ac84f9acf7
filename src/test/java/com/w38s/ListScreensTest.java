/*
 * Opens the list screens by their in-app paths and checks what rows they show, where their rows
 * lead and how their adapters behave. Each screen is a BaseListActivity whose list and header
 * layout the helpers reach directly; rows load in the background, so every check first waits for
 * the texts it expects. Further tests drive adapters straight away: inserting rows and watching
 * where the insert is reported, rebinding one holder from a guest row to a registered author's
 * row, and filtering and marking favourites on the product choices screen.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vmd.vandopulsa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.PageListAdapter;
import app.adapter.ProductChoicesAdapter;
import app.adapter.TestimonialListAdapter;
import app.adapter.TransactionListAdapter;
import app.adapter.TransactionsAdapter;
import app.model.ConfigStore;
import app.model.Page;
import app.model.Testimonial;
import app.model.Transaction;
import app.model.UserTransaction;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private ConfigStore config;

    @Before
    public void setUp() throws Exception {
        // Every test runs signed in; the ConfigStore is kept to check favourites.
        config = app.signIn("budi");
    }

    private void waitForTexts(Activity activity, String... texts) throws InterruptedException {
        List<String> wanted = Arrays.asList(texts);
        // On failure the message lists the texts that were visible, which shows what actually
        // loaded.
        assertTrue(AppDriver.visibleTexts(activity).toString(), app.waitFor(() -> AppDriver.visibleTexts(activity).containsAll(wanted)));
    }

    private static RecyclerView list(Activity activity) {
        return ((BaseListActivity) activity).list;
    }

    private Intent tapRow(Activity activity, int position) {
        list(activity).getChildAt(position).performClick();
        // Read from the application's shadow, which records activity starts made from any context,
        // not only from the list screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void transactionsShowTheUsersOwnWithBadgesAndOpenDetails() throws Exception {
        // app.open routes the path to its native screen, the same way an in-app link would be
        // opened.
        Activity screen = app.open("/akun/riwayat-transaksi");
        waitForTexts(screen, "Token PLN 20.000", "12345678901", "Rp20.500", "Menunggu", "Telkomsel 10.000", "081234567890", "Sukses");
        Intent details = tapRow(screen, 0);
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The first row maps to seeded transaction 102 and passes that id as an int.
        assertEquals(102, details.getIntExtra("id", 0));
    }

    @Test
    public void depositsShowTheUsersOwnAndOpenDetails() throws Exception {
        Activity screen = app.open("/akun/deposit");
        waitForTexts(screen, "Rp50.000", "Menunggu", "Rp100.000", "Sukses", "Transfer Bank");
        Intent details = tapRow(screen, 1);
        assertEquals(DepositDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(201, details.getIntExtra("id", 0));
    }

    @Test
    public void testimonialsShowUnregisteredAuthorsAsGuest() throws Exception {
        Activity screen = app.open("/testimonial");
        // A testimonial without a registered author shows the guest label with its phone number
        // instead of a name.
        waitForTexts(screen, "Tamu", "081398765432", "Harga murah dan cepat.", "Budi Santoso", "Pulsa langsung masuk, mantap.");
    }

    @Test
    public void productDetailsShowTheProductAndItsRecentBuyers() throws Exception {
        Activity screen = app.open("/produk/pulsa/telkomsel/telkomsel-10000-1");
        // The product's name and price share one text view, split by a newline.
        waitForTexts(screen, "Telkomsel 10.000\nRp10.500", "Budi Santoso", "081234567890", "2026-12-01 09:15");
    }

    @Test
    public void menuListPageShowsItsPagesAndOpensTheirLinks() throws Exception {
        Activity screen = app.open("/in-app/menu-list-page/layanan");
        waitForTexts(screen, "Riwayat Transaksi", "Semua transaksi kamu", "Bantuan");
        assertEquals(TransactionsActivity.class.getName(), tapRow(screen, 0).getComponent().getClassName());
    }

    /**
     * Opens the path, waits for a text that proves the rows are in, then returns that screen's
     * list.
     */
    private RecyclerView loaded(String path, String text) throws Exception {
        Activity screen = app.open(path);
        waitForTexts(screen, text);
        return list(screen);
    }

    @Test
    public void appendedRowsAreReportedWhereTheyLand() throws Exception {
        TransactionsAdapter transactions = (TransactionsAdapter) loaded("/akun/riwayat-transaksi", "Sukses").getAdapter();
        TestimonialListAdapter testimonials = (TestimonialListAdapter) loaded("/testimonial", "Tamu").getAdapter();
        TransactionListAdapter buyers = (TransactionListAdapter) loaded("/produk/pulsa/telkomsel/telkomsel-10000-1", "Budi Santoso").getAdapter();
        PageListAdapter pages = (PageListAdapter) loaded("/in-app/menu-list-page/layanan", "Bantuan").getAdapter();
        List<Boolean> atEnd = new ArrayList<>();
        // One recorder list is shared by all four adapters, so atEnd keeps the order of the calls
        // below.
        for (RecyclerView.Adapter<?> adapter : Arrays.asList(transactions, testimonials, buyers, pages)) AppDriver.recordInserts(adapter, atEnd);
        // Each addItem gets a model built from an empty JSON object; only where the insert is
        // reported is checked.
        transactions.addItem(UserTransaction.fromJson(new JSONObject()));
        testimonials.addItem(Testimonial.fromJson(new JSONObject()));
        buyers.addItem(Transaction.fromJson(new JSONObject()));
        pages.addItem(Page.fromJson(new JSONObject()));
        // One true per adapter: each appended row was reported at the end of its list.
        assertEquals(Arrays.asList(true, true, true, true), atEnd);
    }

    /** Binds row 0's holder to the guest, then to the registered author, as recycling does. */
    private static void assertRebindDropsTheGuestLook(RecyclerView list, int guest, int registered) {
        // Works on row 0's holder, so that row must already be laid out.
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, guest);
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, registered);
        // After rebinding, the tint and icon that mark a guest must be gone from the holder.
        assertNull(row.itemView.findViewById(R.id.left).getBackgroundTintList());
        assertNull(((ImageView) row.itemView.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void recycledGuestRowsShowRegisteredAuthorsPlain() throws Exception {
        assertRebindDropsTheGuestLook(loaded("/testimonial", "Tamu"), 0, 1);
        RecyclerView buyers = loaded("/produk/pulsa/telkomsel/telkomsel-10000-1", "Budi Santoso");
        ((TransactionListAdapter) buyers.getAdapter()).addItem(Transaction.fromJson(new JSONObject()));
        assertRebindDropsTheGuestLook(buyers, 1, 0);
    }

    @Test
    public void aSectionFailureShowsItsMessage() throws Exception {
        app.open("/in-app/menu-list-page/tidak-ada");
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        // An unknown menu-list page ends in a dialog that shows the server's message.
        assertEquals("Halaman tidak ditemukan", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private Activity productChoices() throws Exception {
        // Four product ids are passed as a list string, the same form the home strip's view-more
        // sends.
        Activity screen = app.launch(ProductChoicesActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class)
                .putExtra("title", "Produk Terlaris").putExtra("product", "[1, 3, 4, 6]"));
        waitForTexts(screen, "Telkomsel 10.000", "Indosat 10.000", "Indosat 25.000", "Gangguan", "Telkomsel Data 5 GB 30 Hari");
        return screen;
    }

    @Test
    public void productChoicesFilterToggleFavouriteAndOpenCheckout() throws Exception {
        Activity screen = productChoices();
        ((EditText) ((BaseListActivity) screen).layout.getChildAt(0)).setText("indosat");
        assertTrue(app.waitFor(() -> list(screen).getAdapter().getItemCount() == 2));
        waitForTexts(screen, "Indosat 10.000", "Indosat 25.000");
        assertFalse(AppDriver.visibleTexts(screen).contains("Telkomsel 10.000"));

        // After filtering, row 0 is product 3; a long press marks it as favourite and a second
        // long press unmarks it.
        list(screen).getChildAt(0).performLongClick();
        assertTrue(config.isFavorite(3));
        list(screen).getChildAt(0).performLongClick();
        assertFalse(config.isFavorite(3));

        // Tapping a row opens checkout as a dialog on the same screen.
        list(screen).getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With the search cleared all four show again, and a voucher added then shows once.
        ((EditText) ((BaseListActivity) screen).layout.getChildAt(0)).setText("");
        ProductChoicesAdapter adapter = (ProductChoicesAdapter) list(screen).getAdapter();
        assertTrue(app.waitFor(() -> adapter.getItemCount() == 4));
        // Adding an existing product again raises the count from four to five.
        adapter.addProduct(adapter.getProduct(0));
        assertEquals(5, adapter.getItemCount());
    }

    @Test
    public void favouritesShowTheSavedVouchersAndOpenCheckout() throws Exception {
        // Row 1 of the unfiltered list is product 3, which becomes the only favourite.
        list(productChoices()).getChildAt(1).performLongClick();
        Activity screen = app.open("/in-app/favorites");
        waitForTexts(screen, "Indosat 10.000");
        assertEquals(1, list(screen).getAdapter().getItemCount());
        list(screen).getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
