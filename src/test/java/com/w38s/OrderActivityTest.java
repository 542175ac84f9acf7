/*
 * Robolectric tests that drive OrderActivity through the AppDriver rule: each test signs in, opens
 * the order screen (mostly from an in-app link), and then works its views and checkout dialogs by
 * id. Checks cover toasts, the balance that app.server holds for the user, and the intent started
 * for the next screen. Screens and server replies settle asynchronously, so every helper that
 * reads the UI polls with app.waitFor rather than reading once. Checkout steps run in stacked
 * dialogs, which is why most lookups go through inDialog instead of the activity.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.vmd.vandopulsa.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.model.ConfigStore;
import app.model.Voucher;

/** The order screen and its checkout against the backend stand-in: provider, vouchers, order, choices, favourites, addresses. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own
     * AppDriver and never shares one.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    /** Opens the order screen the way an in-app order-page link does, and waits for its vouchers. */
    private OrderActivity openOrderPage(String query) throws Exception {
        // The link goes through ConfigStore's URL building and intent resolution, so the query
        // string reaches the screen the same way an in-app link's would.
        ConfigStore config = ConfigStore.getInstance(app.current);
        String link = config.toAbsoluteUrl("/in-app/order-page?" + query);
        OrderActivity order = app.launch(OrderActivity.class, config.resolveIntent(link, "/in-app/order-page"));
        // The wait is on providerAdapter, so a caller sees the provider list filled before it
        // reads vouchers or types a number.
        assertTrue(app.waitFor(() -> order.providerAdapter.getCount() > 0));
        return order;
    }

    /** The view with that id in the newest showing dialog that has one. */
    private static View inDialog(int id) {
        // ShadowDialog keeps every dialog shown during the test, including dismissed ones, so the
        // loop walks from newest to oldest and skips any that is no longer showing. With a payment
        // list open over the checkout dialog, both holding recyclerView, the payment list is
        // returned.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) return view;
        }
        return null;
    }

    /**
     * Throws ClassCastException if the view is not a TextView; EditText and Button pass because
     * they extend it.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Clicks the row of the list that shows this text, scrolling through the list until it shows it. */
    private void clickRow(RecyclerView list, String label) throws Exception {
        // Single-element arrays let the lambda update the found row and the scroll position, since
        // it can only capture effectively final locals.
        View[] row = new View[1];
        int[] next = {0};
        assertTrue(label, app.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // contains compares whole strings, so a row matches only when one of its TextViews
                // shows exactly the label; if several rows match, the last child wins.
                if (texts(list.getChildAt(i)).contains(label)) row[0] = list.getChildAt(i);
            }
            // Each failed poll scrolls one position further, wrapping with the modulo: with 4
            // items the polls scroll to 0, 1, 2, 3, 0, and so on. An empty adapter is never
            // scrolled, and a timeout fails with the label as the message.
            if (row[0] == null && list.getAdapter().getItemCount() > 0) list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            return row[0] != null;
        }));
        row[0].performClick();
    }

    /**
     * Depth-first, a parent's text before its children's, gathering the text of every TextView in
     * the subtree.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(text(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * The lambda's lookup is thrown away, so the view is looked up again once the wait succeeds.
     */
    private View inDialogOnceShown(int id) throws Exception {
        assertTrue(app.waitFor(() -> inDialog(id) != null));
        return inDialog(id);
    }

    /**
     * The buy button opens the PIN dialog; only the PIN text is set here, and callers then expect
     * the full PIN to place the order.
     */
    private void buyWithPin(String pin) throws Exception {
        inDialog(R.id.buttonBuy).performClick();
        assertTrue(app.waitFor(() -> inDialog(R.id.otp_view) != null));
        ((TextView) inDialog(R.id.otp_view)).setText(pin);
    }

    /** Picks a dropdown entry as a tap on the open list does. */
    private static void pick(AutoCompleteTextView dropdown, int position) {
        // Passing false to setText keeps the dropdown from filtering and popping up its list.
        dropdown.setText(dropdown.getAdapter().getItem(position).toString(), false);
        // The listener gets null for the parent and the row view, and the position doubles as the
        // id, so only listeners that use the position work with this.
        dropdown.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    private long balance(String username) throws Exception {
        // Read from the server's user record, not from the screen, so it shows what was actually
        // charged.
        return app.server.user(username).getLong("balance");
    }

    private Intent startedActivity(Class<? extends Activity> type) throws Exception {
        Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the intent; getNextStartedActivity removes it
        // from the shadow's queue, so a later call returns a later start.
        assertTrue(app.waitFor(() -> (next[0] = shadowOf(app.current).getNextStartedActivity()) != null));
        // Fails if the next started activity is of another class, not just absent.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void phoneNumberDetectsProviderAndListsItsVouchers() throws Exception {
        app.signIn("budi", "rahasia");
        // A plain launch with product_id voucher-game must finish at once, while the link-opened
        // screens below stay open.
        assertTrue(app.launch(OrderActivity.class, new Intent().putExtra("product_id", "voucher-game")).isFinishing());
        // A phone number in the link detects the provider on opening, just as typing it into the
        // field does further down.
        OrderActivity linked = openOrderPage("product=data&phone=081234567890");
        assertTrue(app.waitFor(() -> linked.productAdapter.getItemCount() == 3));
        assertEquals("Telkomsel", text(linked.findViewById(R.id.provider)));

        OrderActivity order = openOrderPage("product=data");
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 3));
        assertEquals("Telkomsel", text(order.findViewById(R.id.provider)));
        assertEquals("Cek Paket Spesial", order.productAdapter.getProduct(0).getVoucherName());
        assertEquals("Telkomsel Data 5 GB 30 Hari", order.productAdapter.getProduct(1).getVoucherName());

        // Sorting by name moves "Kartu Perdana Telkomsel 50 GB" ahead of the data package that
        // held row 1.
        order.findViewById(R.id.sort).performClick();
        assertEquals("Urut nama", ShadowToast.getTextOfLatestToast());
        assertEquals("Kartu Perdana Telkomsel 50 GB", order.productAdapter.getProduct(1).getVoucherName());

        order.findViewById(R.id.showHideImage).performClick();
        assertEquals("Gambar disembunyikan", ShadowToast.getTextOfLatestToast());
        // The image toggle is kept in ConfigStore, not only on the screen.
        assertFalse(ConfigStore.getInstance(order).showProductImage());

        assertEquals(View.VISIBLE, order.findViewById(R.id.btnSearch).getVisibility());
        order.findViewById(R.id.btnSearch).performClick();
        ((TextView) order.findViewById(R.id.search)).setText("kartu");
        // The search "kartu" leaves 1 of the 3 vouchers.
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 1));

        ((TextView) order.findViewById(R.id.phoneNumber)).setText("085711112222");
        // A number whose provider is not detected empties the list and the provider label, even
        // with a search still typed.
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 0));
        assertEquals("", text(order.findViewById(R.id.provider)));
    }

    @Test
    public void onTheNarrowingDomainAnUnknownNumberBringsEveryProviderBack() throws Exception {
        app.signIn("budi", "rahasia");
        // cachedHost is private, so reflection with setAccessible sets it to make ConfigStore
        // report a reseller host, on which the provider list narrows to the detected provider.
        Field host = ConfigStore.class.getDeclaredField("cachedHost");
        host.setAccessible(true);
        host.set(ConfigStore.getInstance(app.current), "reseller-one.example");
        OrderActivity order = openOrderPage("product=data");
        // The full provider count is taken before any number is typed, so it can be compared once
        // an undetected number restores the list.
        int providers = order.providerAdapter.getCount();
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 3));
        // On this host a detected number leaves exactly one provider to choose.
        assertEquals(1, order.providerAdapter.getCount());
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("085711112222");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 0));
        assertEquals(providers, order.providerAdapter.getCount());
    }

    @Test
    public void searchesAcrossProviderChangesListEachVoucherOnce() throws Exception {
        app.signIn("budi", "rahasia");
        OrderActivity order = openOrderPage("product=pulsa");
        TextView phone = order.findViewById(R.id.phoneNumber), search = order.findViewById(R.id.search);
        phone.setText("081234567890");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 2));
        order.findViewById(R.id.btnSearch).performClick();
        search.setText("zzz");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 0));
        // The provider changes while the search shows nothing: the Telkomsel vouchers must go too.
        phone.setText("085711112222");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 2));
        order.findViewById(R.id.btnSearch).performClick();
        // Of the two vouchers of the provider now detected, only one carries "10.000".
        search.setText("10.000");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 1));

        // With the search cleared, the next provider's vouchers are listed once each.
        search.setText("");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 2));
        phone.setText("081234567890");
        assertTrue(app.waitFor(() -> "Telkomsel".equals(text(order.findViewById(R.id.provider)))));
        // Checked right after the provider label changes: a list that kept old vouchers or added
        // the new ones twice would show 4, not 2.
        assertEquals(2, order.productAdapter.getItemCount());
    }

    @Test
    public void removingUnderASearchAndInsertingKeepEachCardOnItsVoucher() throws Exception {
        app.signIn("budi", "rahasia");
        // provider_id and phone in the link select Telkomsel before anything is typed; the wait is
        // for two laid-out cards, not just adapter items.
        OrderActivity order = openOrderPage("product=pulsa&provider_id=1&phone=081234567890");
        assertTrue(app.waitFor(() -> order.recyclerView.getChildCount() == 2));
        order.findViewById(R.id.btnSearch).performClick();
        TextView search = order.findViewById(R.id.search);
        search.setText("25.000");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 1));
        // The screen does not remove or insert yet; its adapter offers both.
        Voucher removed = order.productAdapter.getProduct(0);
        // Removing row 0 under the "25.000" search must remove that voucher from the full list, so
        // clearing the search shows only "Telkomsel 10.000".
        order.productAdapter.removeProduct(0);
        search.setText("");
        assertTrue(app.waitFor(() -> order.productAdapter.getItemCount() == 1));
        assertEquals("Telkomsel 10.000", order.productAdapter.getProduct(0).getVoucherName());

        // Inserting it back at 0 shifts "Telkomsel 10.000" to row 1; tapping that card must still
        // open the 10.000 voucher, not the one now in its old slot.
        order.productAdapter.insertProduct(0, removed);
        assertTrue(app.waitFor(() -> order.recyclerView.getChildCount() == 2));
        clickRow(order.recyclerView, "Telkomsel 10.000");
        assertEquals("Telkomsel 10.000", text(inDialogOnceShown(R.id.voucher)));
    }

    @Test
    public void orderAsksPinPaysFromBalanceAndOpensTheTransaction() throws Exception {
        app.signIn("budi", "rahasia");
        // provider_id 3 with customer_id lets the checker look up the customer, whose name "Andi
        // Wijaya" shows in the result view.
        OrderActivity order = openOrderPage("product=pln&provider_id=3&customer_id=12345678901");
        clickRow(order.recyclerView, "Token PLN 50.000");
        assertTrue(app.waitFor(() -> inDialog(R.id.checkerResultView) != null && texts(inDialog(R.id.checkerResultView)).contains("Andi Wijaya")));

        inDialog(R.id.selectedPaymentLayout).performClick();
        RecyclerView payments = (RecyclerView) inDialog(R.id.recyclerView);
        // Tapping "Transfer Bank" leaves the list open, so it does not select a payment; QRIS is
        // then chosen and shown as the selected name.
        clickRow(payments, "Transfer Bank");
        assertTrue(payments.isShown());
        clickRow(payments, "QRIS");
        assertEquals("QRIS", text(inDialog(R.id.selectedPaymentName)));
        inDialog(R.id.selectedPaymentLayout).performClick();
        // Payment is switched back to "Saldo" so the order is paid from the balance checked below.
        clickRow((RecyclerView) inDialog(R.id.recyclerView), "Saldo");

        inDialog(R.id.buttonBuy).performClick();
        assertTrue(app.waitFor(() -> inDialog(R.id.otp_view) != null));
        assertEquals("Masukkan PIN kamu", text(inDialog(R.id.message)));
        // Closing the PIN dialog must place no order: after the wait the balance is still the full
        // 150000.
        inDialog(R.id.close).performClick();
        Thread.sleep(1000);
        app.waitFor(() -> inDialog(R.id.otp_view) == null);
        assertEquals(150000, balance("budi"));

        buyWithPin("1234");
        // Done on the full PIN must not send the order a second time.
        ((TextView) inDialog(R.id.otp_view)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent details = startedActivity(TransactionDetailsActivity.class);
        // The "data" extra carries the server's reply as JSON; its transaction id must match the
        // int "id" extra.
        JSONObject transaction = new JSONObject(details.getStringExtra("data")).getJSONObject("transaction_details").getJSONObject("results");
        assertEquals(transaction.getInt("id"), details.getIntExtra("id", 0));
        assertEquals("Token PLN 50.000", transaction.getJSONObject("voucher").getString("name"));
        assertEquals("12345678901", transaction.getString("customer_id"));
        // The token order of 50.000 debits 50500 from the balance.
        assertEquals(150000 - 50500, balance("budi"));
        // A token that comes after the order is placed sends nothing again.
        order.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").putExtra("token", "t").setPackage(order.getPackageName()));
        app.awaitRequests();
        assertEquals(150000 - 50500, balance("budi"));
        assertTrue(order.isFinishing());
        // The same intent opened directly must show the voucher name on the details screen.
        assertTrue(AppDriver.visibleTexts(app.launch(TransactionDetailsActivity.class, details)).contains("Token PLN 50.000"));
    }

    @Test
    public void orderBeyondTheBalanceIsRefused() throws Exception {
        // sari's balance is 0, so the 10.000 voucher cannot be paid.
        app.signIn("sari", "sari123");
        OrderActivity order = openOrderPage("product=pulsa");
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("085711112222");
        clickRow(order.recyclerView, "Indosat 10.000");
        inDialog(R.id.buttonBuy).performClick();
        assertTrue(app.waitFor(() -> inDialog(android.R.id.message) != null));
        // The refusal comes as an alert's message, and no screen is opened afterwards.
        assertEquals("Saldo tidak mencukupi", text(inDialog(android.R.id.message)));
        assertEquals(0, balance("sari"));
        assertNull(shadowOf(order).getNextStartedActivity());
    }

    @Test
    public void emptyCustomerIdOrPhoneIsAskedFor() throws Exception {
        app.signIn("budi", "rahasia");
        OrderActivity pln = openOrderPage("product=pln&provider_id=3");
        clickRow(pln.recyclerView, "Token PLN 20.000");
        inDialog(R.id.next).performClick();
        // The error sits on the TextInputLayout, the field's grandparent, and names the product's
        // label: "Nomor Meter" for PLN, "Nomor HP" for pulsa.
        assertEquals("Nomor Meter harus diisi", ((TextInputLayout) inDialog(R.id.customerId).getParent().getParent()).getError().toString());

        OrderActivity pulsa = openOrderPage("product=pulsa&provider_id=1");
        clickRow(pulsa.recyclerView, "Telkomsel 10.000");
        inDialog(R.id.next).performClick();
        assertEquals("Nomor HP harus diisi", ((TextInputLayout) inDialog(R.id.phoneNumber).getParent().getParent()).getError().toString());
        ((TextView) inDialog(R.id.phoneNumber)).setText("081234567890");
        // Once a number is filled in, Next moves on to the buy step with the number kept.
        inDialog(R.id.next).performClick();
        assertEquals("081234567890", text(inDialog(R.id.phoneNumber)));
        assertNotNull(inDialog(R.id.buttonBuy));
    }

    @Test
    public void productChoiceIsPostedAndOpensItsTransaction() throws Exception {
        app.signIn("budi", "rahasia");
        OrderActivity order = openOrderPage("product=data&provider_id=1&phone=081234567890");
        // "Cek Paket Spesial" is paid first and then asks for a choice among returned packages.
        clickRow(order.recyclerView, "Cek Paket Spesial");
        buyWithPin("1234");
        // Confirming with nothing picked only shows a toast; nothing is charged or opened.
        inDialogOnceShown(R.id.sButton1).performClick();
        assertEquals("Silakan pilih item terlebih dahulu!", ShadowToast.getTextOfLatestToast());

        clickRow((RecyclerView) inDialog(R.id.recyclerView), "Telkomsel Data 5 GB 30 Hari");
        inDialog(R.id.sButton1).performClick();
        Intent details = startedActivity(TransactionDetailsActivity.class);
        assertTrue(details.getIntExtra("id", 0) > 0);
        // The chosen package costs 55000, taken from the 150000 balance.
        assertEquals(150000 - 55000, balance("budi"));
    }

    @Test
    public void longPressAndFavouriteButtonAddAndRemoveAFavourite() throws Exception {
        app.signIn("budi", "rahasia");
        OrderActivity order = openOrderPage("product=pulsa&provider_id=1");
        ConfigStore config = ConfigStore.getInstance(order);
        assertTrue(app.waitFor(() -> order.recyclerView.getChildCount() == 2));
        View card = order.recyclerView.getChildAt(0);
        // Long press on the first card toggles the favourite for voucher id 1, and the card then
        // shows its favourite button, which toggles it back.
        card.performLongClick();
        assertEquals("Ditambahkan ke favorit", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFavorite(1));
        assertTrue(card.findViewById(R.id.buttonFavorite).isShown());

        card.findViewById(R.id.buttonFavorite).performClick();
        assertEquals("Dihapus dari favorit", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFavorite(1));
    }

    @Test
    public void savedShippingAddressIsOfferedAtCheckoutWithItsCouriers() throws Exception {
        app.signIn("budi", "rahasia");
        OrderActivity order = openOrderPage("product=data&provider_id=1&phone=081234567890");
        clickRow(order.recyclerView, "Kartu Perdana Telkomsel 50 GB");
        // With no saved address, the dialog's button opens ShippingAddressActivity with "add" set,
        // which shows its form dialog at once.
        inDialog(R.id.button).performClick();
        Intent add = startedActivity(ShippingAddressActivity.class);
        assertTrue(add.getBooleanExtra("add", false));
        ShippingAddressActivity addresses = app.launch(ShippingAddressActivity.class, add);
        TextView name = (TextView) inDialog(R.id.name);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Saving the empty form keeps it open and marks the recipient's name.
        assertEquals("Nama Penerima harus diisi", ((TextInputLayout) name.getParent().getParent()).getError().toString());
        name.setText("Budi Santoso");
        ((TextView) inDialog(R.id.phone)).setText("081234567890");
        pick((AutoCompleteTextView) inDialog(R.id.province), 1);
        // Index 1 picks a province and then one of its cities; the postal code 40111 is filled
        // from the chosen city.
        pick((AutoCompleteTextView) inDialog(R.id.city), 1);
        assertEquals("Bandung", text(inDialog(R.id.city)));
        assertEquals("40111", text(inDialog(R.id.postalCode)));
        ((TextView) inDialog(R.id.address)).setText("Jl. Merdeka 10");
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(form.isShowing());
        // A complete form closes and leaves exactly one saved address.
        assertEquals(1, addresses.addresses.size());

        clickRow(order.recyclerView, "Kartu Perdana Telkomsel 50 GB");
        ((TextView) inDialog(R.id.quantity)).setText("9");
        inDialog(R.id.next).performClick();
        // Quantity must be within 1 to 5, so 9 is refused and 2 is accepted.
        assertEquals("Jumlah minimal 1 dan maksimal 5", ((TextInputLayout) inDialog(R.id.quantity).getParent().getParent()).getError().toString());
        ((TextView) inDialog(R.id.quantity)).setText("2");
        inDialog(R.id.next).performClick();
        clickRow((RecyclerView) inDialog(R.id.recyclerView), "Budi Santoso");
        assertTrue(app.waitFor(() -> inDialog(R.id.cost) != null));
        // The saved address is picked first, then a courier from the cost list that follows.
        clickRow((RecyclerView) inDialog(R.id.recyclerView), "JNE Reguler");
        assertTrue(app.waitFor(() -> inDialog(R.id.courierName) != null));
        assertEquals("Jl. Merdeka 10 Bandung - Jawa Barat 40111", text(inDialog(R.id.shippingAddress)));
        // The amount covers 2 cards plus the JNE Reguler cost.
        assertEquals("Rp129.000", text(inDialog(R.id.paymentAmount)));
    }

    @Test
    public void checkedBillOpensItsPaymentWithTheBillingDetailsAndChargesTheBill() throws Exception {
        app.signIn("budi", "rahasia");
        // provider_id 5 with an unknown customer id gets a "not found" alert after the PIN instead
        // of a bill.
        OrderActivity unknown = openOrderPage("product=pln&provider_id=5&customer_id=77700000001");
        clickRow(unknown.recyclerView, "Cek Tagihan PLN");
        buyWithPin("1234");
        assertTrue(app.waitFor(() -> inDialog(android.R.id.message) != null));
        assertEquals("ID pelanggan tidak ditemukan", text(inDialog(android.R.id.message)));

        OrderActivity order = openOrderPage("product=pln&provider_id=5&customer_id=12345678901");
        clickRow(order.recyclerView, "Cek Tagihan PLN");
        buyWithPin("1234");
        // For a known customer, the checked bill turns the dialog into the payment voucher "Bayar
        // Tagihan PLN".
        assertTrue(app.waitFor(() -> inDialog(R.id.voucher) != null && text(inDialog(R.id.voucher)).equals("Bayar Tagihan PLN")));
        assertTrue(texts(inDialog(R.id.checkerResultView)).contains("Rp125.000"));
        // The bill shows Rp125.000 while the amount to pay is Rp127.500, 2500 more.
        assertEquals("Rp127.500", text(inDialog(R.id.paymentAmount)));

        // A second PIN pays the bill and opens its transaction.
        buyWithPin("1234");
        Intent details = startedActivity(TransactionDetailsActivity.class);
        JSONObject transaction = new JSONObject(details.getStringExtra("data")).getJSONObject("transaction_details").getJSONObject("results");
        // Row 2 of the transaction's details is a [label, value] pair holding the meter number.
        assertEquals("[\"Nomor Meter\",\"12345678901\"]", transaction.getJSONArray("details").getJSONArray(2).toString());
        assertEquals(150000 - 127500, balance("budi"));
    }
}
