/*
 * Covers the transaction details screen against seeded transactions 101 and 102: showing rows,
 * deleting, syncing status, buying again, printing to a Bluetooth printer and discovering
 * printers. open launches by id and waits for a known text, choose clicks an options-menu item by
 * index and returns the dialog it shows, and dialogShows checks the latest dialog's text. As the
 * tests' outcomes show, index 1 prints, 2 syncs, 3 deletes and 4 buys again. The printing tests
 * read the bytes written to the shadow Bluetooth socket.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.model.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signIn("budi");
    }

    private TransactionDetailsActivity open(int id, String shown) throws Exception {
        TransactionDetailsActivity activity = app.launch(TransactionDetailsActivity.class, new Intent().putExtra("id", id));
        // The details appear only after loading, so the test waits for a text known to be in them.
        assertTrue(app.waitFor(() -> AppDriver.visibleTexts(activity).contains(shown)));
        return activity;
    }

    private AlertDialog choose(TransactionDetailsActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // Idling the main looper lets the menu action show its dialog before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean dialogShows(String text) {
        // Returns false when no dialog has been shown yet, instead of looking up texts on null.
        return ShadowDialog.getLatestDialog() != null && AppDriver.visibleTexts(ShadowDialog.getLatestDialog()).contains(text);
    }

    @Test
    public void showsTheRowsOfATransaction() throws Exception {
        TransactionDetailsActivity activity = open(101, "Telkomsel 10.000");
        assertTrue(AppDriver.visibleTexts(activity).containsAll(List.of("#101", "081234567890", "SN-0001", "Sukses", "Rp10.500")));
    }

    @Test
    public void deleteRemovesTheTransactionAndOpensTheList() throws Exception {
        TransactionDetailsActivity activity = open(101, "Telkomsel 10.000");
        // Confirming the delete finishes this screen, opens the transactions list and shows a
        // toast. Reopening id 101 afterwards must report it as not found.
        choose(activity, 3).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow() instanceof TransactionsActivity);
        assertEquals("Transaksi #101 dihapus", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        app.launch(TransactionDetailsActivity.class, new Intent().putExtra("id", 101));
        assertTrue(app.waitFor(() -> dialogShows("Transaksi tidak ditemukan")));
    }

    @Test
    public void syncStoresTheTimeAndKeepsItsDialogForARetryOnFailure() throws Exception {
        TransactionDetailsActivity activity = open(102, "12345678901");
        AlertDialog confirm = choose(activity, 2);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> !confirm.isShowing()));
        assertEquals("Status transaksi #102: Menunggu", ShadowToast.getTextOfLatestToast());
        // last_sync_time is stored as a string of seconds since the epoch, and the check allows up
        // to 60 seconds of difference from now.
        long stored = Long.parseLong(ConfigStore.getInstance(activity).getPrefs().getString("last_sync_time", "0"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stored) < 60);

        // Another screen deletes it; syncing it now fails and leaves the confirmation open.
        TransactionDetailsActivity other = open(102, "12345678901");
        choose(other, 3).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(other::isFinishing));
        // This first screen still holds the deleted transaction. After the not-found error, its
        // confirmation stays showing for another try.
        AlertDialog retry = choose(activity, 2);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> dialogShows("Transaksi tidak ditemukan")));
        assertTrue(retry.isShowing());
    }

    @Test
    public void buyAgainOpensCheckoutPrefilledFromTheTransaction() throws Exception {
        ConfigStore config = ConfigStore.getInstance(RuntimeEnvironment.getApplication());
        // Startup loads the product list before the details open, so buy-again has products to
        // prefill from.
        app.launch(StartupActivity.class, new Intent());
        assertTrue(app.waitFor(() -> !config.getProducts().isEmpty()));
        TransactionDetailsActivity activity = open(101, "Telkomsel 10.000");
        shadowOf(activity).clickMenuItem(4);
        // The checkout dialog must show the phone number, product name and price of transaction
        // 101.
        assertTrue(app.waitFor(() -> dialogShows("081234567890") && dialogShows("Telkomsel 10.000") && dialogShows("Rp10.500")));
    }

    /**
     * Collects every TextInputEditText under view, a parent before its children and children in
     * layout order. The print test relies on that order being price, header, footer.
     */
    private static void inputs(View view, List<TextInputEditText> found) {
        if (view instanceof TextInputEditText) found.add((TextInputEditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) inputs(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * Grants the Bluetooth permissions and names the shadow device "Printer 58", the label the
     * device picker is expected to show.
     */
    private static BluetoothDevice printer(String address) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Printer 58");
        return device;
    }

    @Test
    public void printWritesHeaderRowsPriceAndFooterToThePrinter() throws Exception {
        // Registers the printer as already bonded, so it is offered without a scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer("00:11:22:33:44:55")));
        TransactionDetailsActivity activity = open(101, "Telkomsel 10.000");
        AlertDialog dialog = choose(activity, 1);
        Button print = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Print stays disabled until a device is chosen. The item click at position 0 picks the
        // only bonded printer.
        assertFalse(print.isEnabled());
        ((AutoCompleteTextView) activity.deviceLayout).getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(app.waitFor(print::isEnabled));

        List<TextInputEditText> fields = new ArrayList<>();
        inputs(dialog.getWindow().getDecorView(), fields);
        // The header is 200 characters (10 plus 190) and the footer 403 (13 plus 390). Both the
        // receipt and the saved preferences keep only the first 180 and 360 of them.
        String header = "Toko Budi " + "=".repeat(190);
        String footer = "Terima kasih " + "~".repeat(390);
        fields.get(0).setText("12000");
        fields.get(1).setText(header);
        fields.get(2).setText(footer);
        print.performClick();

        InputStream sink = shadowOf(activity.printerSocket).getOutputStreamSink();
        String receipt = new String(sink.readNBytes(sink.available()), StandardCharsets.UTF_8);
        assertTrue(receipt.startsWith(header.substring(0, 180) + "\n"));
        assertTrue(receipt.contains("\n" + footer.substring(0, 360) + "\n"));
        // Row values are padded to a fixed column: "Produk" (6) plus 10 spaces puts the product at
        // column 16, and "Harga" (5) plus 19 spaces puts the price at column 24.
        assertTrue(receipt.contains("\nProduk" + " ".repeat(10) + "Telkomsel 10.000\n"));
        // The typed "12000" replaces the transaction's Rp10.500 and is printed as "Rp12.000".
        assertTrue(receipt.contains("\nHarga" + " ".repeat(19) + "Rp12.000\n"));
        assertFalse(receipt.contains("Rp10.500"));
        assertEquals(180, ConfigStore.getInstance(activity).getPrefs().getString("print_header", "").length());
        assertEquals(360, ConfigStore.getInstance(activity).getPrefs().getString("print_footer", "").length());

        // With the form asked for again, a price with no digit in it keeps the price as it was.
        ConfigStore.getInstance(activity).getPrefs().edit().putBoolean("print_show_form", true).commit();
        AlertDialog again = choose(activity, 1);
        // This is a new dialog, so its fields are collected afresh.
        fields.clear();
        inputs(again.getWindow().getDecorView(), fields);
        fields.get(0).setText("gratis");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sink already gave up the first receipt, so this read returns only the bytes from the
        // second print.
        receipt = new String(sink.readNBytes(sink.available()), StandardCharsets.UTF_8);
        assertTrue(receipt.contains("\nHarga" + " ".repeat(19) + "Rp12.000\n"));
    }

    @Test
    public void discoveryListsAFoundPrinterOnce() throws Exception {
        BluetoothDevice found = printer("00:11:22:33:44:66");
        TransactionDetailsActivity activity = open(101, "Telkomsel 10.000");
        // The print dialog's neutral button starts discovery.
        Button scan = choose(activity, 1).getButton(AlertDialog.BUTTON_NEUTRAL);
        scan.performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Discovery broadcasts are sent by hand. Started disables scan and shows the progress, and
        // finished enables scan again and hides the progress.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertTrue(app.waitFor(() -> !scan.isEnabled() && activity.scanProgress.getVisibility() == View.VISIBLE));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The same device is reported twice, yet the list must hold it once.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(app.waitFor(() -> scan.isEnabled() && activity.scanProgress.getVisibility() == View.GONE));

        AutoCompleteTextView devices = (AutoCompleteTextView) activity.deviceLayout;
        assertTrue(devices.isEnabled());
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("Printer 58", devices.getAdapter().getItem(0));
    }
}
