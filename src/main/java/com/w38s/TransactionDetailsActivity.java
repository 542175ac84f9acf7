/*
 * Shows one transaction's detail rows and offers print, sync, delete and buy-again actions from
 * the menu. The details come either from the data extra or from a request. showDetails parses them
 * into rows, a price and the Details wrapper, then has the menu rebuilt. Printing goes to a paired
 * Bluetooth printer: the print dialog picks a device, connect opens an RFCOMM socket on a worker
 * thread and keeps it in printerSocket, and printReceipt lays the rows out as fixed-width text and
 * writes it to that socket. onDestroy closes the socket.
 */
package com.w38s;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.vmd.vandopulsa.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.TransactionDetailsAdapter;
import app.checkout.DialogBuilder;
import app.checkout.OrderCheckout;
import app.checkout.SessionErrorDialog;
import app.model.ConfigStore;
import app.model.Voucher;
import loading.LoadingDialog;
import util.ApiClient;

public class TransactionDetailsActivity extends BaseActivity {
    /**
     * The same object as config, under another name.
     */
    ConfigStore helper;
    /**
     * Null until the details load; while it is null the menu stays empty.
     */
    Details transaction;
    /**
     * The price from the details, or null when absent. When set, it replaces the {HARGA} value on
     * the receipt.
     */
    String customPrice;
    Button printButton;
    /**
     * Open connection to the chosen printer. It is set on the UI thread once connect succeeds and
     * is null until then.
     */
    BluetoothSocket printerSocket;
    final Printer printer = new Printer();
    /**
     * Set each time the print dialog is built.
     */
    View scanProgress;
    View deviceLayout;
    RecyclerView list;
    /**
     * Label and value pairs in the order the server sends them, shared by the details adapter and
     * the receipt.
     */
    final ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Transaction id from the intent, 0 when absent, used by every request on this screen.
     */
    int id;

    /**
     * Read-only view of the results object; each getter returns an empty string when its key is
     * absent.
     */
    static class Details {
        final JSONObject json;

        Details(JSONObject json) {
            this.json = json;
        }

        String getCustomerId() {
            return json.optString("customer_id");
        }

        String getPhone() {
            return json.optString("phone");
        }
    }

    /**
     * Wraps the default adapter lookup, which gives null on devices without Bluetooth.
     */
    static class Printer {
        BluetoothAdapter getBluetoothAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = config;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        layout.addView(toolbar);
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        layout.addView(list);
        setContentView(layout);
        setSupportActionBar(toolbar);
        setTitle(R.string.order_details);
        id = getIntent().getIntExtra("id", 0);
        // The data extra must hold a full response of the same shape the request returns; when
        // present, no request is made.
        if (getIntent().hasExtra("data")) showDetails(getIntent().getStringExtra("data"));
        else {
            // Both callbacks close this loading dialog before doing anything else.
            LoadingDialog loadingDialog = newLoadingDialog();
            helper.requestTransactionDetails(new ApiClient(this), id, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();
                    showDetails(response);
                }

                @Override
                public void onError(String message) {
                    loadingDialog.dismiss();
                    SessionErrorDialog.showErrorDialog(context, message, false);
                }
            });
        }
    }

    LoadingDialog newLoadingDialog() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * Reads transaction_details.results: "details" is a list of [label, value] rows, "phone" and
     * "customer_id" fill the re-buy fields, "voucher" is the product to buy again and "price" fills
     * the {HARGA} row until a custom price is printed.
     */
    void showDetails(String response) {
        try {
            // Expects {"transaction_details": {"success": ..., "results": {...}}}. If success is
            // false, the server's message is shown and nothing is set.
            JSONObject details = new JSONObject(response).getJSONObject("transaction_details");
            if (!details.getBoolean("success")) {
                SessionErrorDialog.showErrorDialog(context, details.getString("message"), false);
                return;
            }
            transaction = new Details(details.getJSONObject("results"));
            // The null fallback keeps customPrice null when price is missing, so the {HARGA} text
            // stays as sent.
            customPrice = transaction.json.optString("price", null);
            JSONArray items = transaction.json.getJSONArray("details");
            // Each entry in details must be an array whose first two items are the label and the
            // value; any other shape ends in the error dialog.
            for (int i = 0; i < items.length(); i++) rows.add(new String[]{items.getJSONArray(i).getString(0), items.getJSONArray(i).getString(1)});
            list.setAdapter(new TransactionDetailsAdapter(rows, customPrice));
            // Rebuilds the menu now that transaction is set, so its items appear.
            invalidateOptionsMenu();
        } catch (JSONException e) {
            SessionErrorDialog.showErrorDialog(context, e.getMessage(), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the details arrive, no items are added.
        if (transaction == null) return true;
        menu.add(0, 1, 0, R.string.print_receipt);
        menu.add(0, 2, 0, "Sinkronkan");
        menu.add(0, 3, 0, "Hapus");
        // Buy again is offered only when the results carry a voucher.
        if (transaction.json.has("voucher")) menu.add(0, 4, 0, R.string.buy);
        // On devices below API 28, styleMenuItem leaves the titles unchanged.
        for (int i = 0; i < menu.size(); i++) styleMenuItem(menu.getItem(i));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // With a printer already connected, the receipt prints at once, unless the
            // print_show_form preference asks for the dialog every time.
            if (printerSocket != null && !helper.getPrefs().getBoolean("print_show_form", false)) printReceipt();
            else showPrintDialog();
        } else if (item.getItemId() == 2) {
            AlertDialog dialog = new DialogBuilder(this).setMessage("Sinkronkan transaksi ini?").setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).show();
            // The positive listener is set after show, so the confirm dialog stays open while the
            // sync request runs. SyncCallback receives both that dialog and a fresh loading
            // dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> new ApiClient(this).request(helper.buildApiUrl("get"), requestParams("sync"), new SyncCallback(this, newLoadingDialog(), dialog)));
        } else if (item.getItemId() == 3) {
            // Here the positive listener goes to the builder, so the confirm dialog closes on tap
            // before the delete request starts.
            new DialogBuilder(this).setMessage("Hapus transaksi ini?").setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, (d, w) -> new ApiClient(this).request(helper.buildApiUrl("get"), requestParams("delete"), new DeleteCallback(this, newLoadingDialog()))).show();
        } else if (item.getItemId() == 4) {
            // Prefills checkout with the voucher, phone number and customer id from this
            // transaction.
            OrderCheckout checkout = new OrderCheckout(this);
            checkout.setVoucher(Voucher.fromJson(this, transaction.json.optJSONObject("voucher")));
            checkout.setPhoneNumber(transaction.getPhone());
            checkout.setCustomerId(transaction.getCustomerId());
            checkout.setActionListener(new EditorCallback(this));
            checkout.show();
        }
        // Every item still passes through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the action and this id under transaction_details to the base parameters. For action
     * "sync" and id 42 it adds requests[transaction_details][action]=sync and
     * requests[transaction_details][id]=42. Sync and delete both post these to the get action.
     */
    Map<String, String> requestParams(String action) {
        Map<String, String> params = helper.buildRequestParams();
        params.put("requests[transaction_details][action]", action);
        params.put("requests[transaction_details][id]", String.valueOf(id));
        return params;
    }

    void showPrintDialog() {
        // From Android 12, scan and connect are runtime permissions. Without them, the permissions
        // are requested and no dialog opens on this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !helper.hasPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
            return;
        }
        // Only paired devices are listed. devices and deviceNames share one index order, so a
        // picked position maps to its device.
        ArrayList devices = new ArrayList(printer.getBluetoothAdapter().getBondedDevices());
        ArrayList<String> deviceNames = new ArrayList<>();
        // A device without a name is shown by its hardware address.
        for (Object device : devices) deviceNames.add(((BluetoothDevice) device).getName() != null ? ((BluetoothDevice) device).getName() : ((BluetoothDevice) device).getAddress());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels: at density 2.0 this is 48 on the sides, 24 at the top and none at the
        // bottom.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        // Stored in a field so that code outside this method can reach the bar, which starts
        // hidden.
        scanProgress = progressBar;
        layout.addView(progressBar);
        AutoCompleteTextView deviceSpinner = new AutoCompleteTextView(this);
        deviceSpinner.setHint("Printer");
        // With no key listener the field cannot be typed in and works as a pick list. It is
        // disabled when nothing is paired.
        deviceSpinner.setKeyListener(null);
        deviceSpinner.setEnabled(!devices.isEmpty());
        deviceSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        deviceSpinner.setOnClickListener(v -> deviceSpinner.showDropDown());
        // Picking a device starts the connection to it right away.
        deviceSpinner.setOnItemClickListener((parent, view, position, rowId) -> connect((BluetoothDevice) devices.get(position)));
        deviceLayout = deviceSpinner;
        layout.addView(deviceSpinner);
        AutoCompleteTextView sizeInput = new AutoCompleteTextView(this);
        sizeInput.setKeyListener(null);
        sizeInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, helper.getPaperSizes()));
        // Shows the saved paper size, or 58mm when none is saved, without filtering the list.
        sizeInput.setText(helper.getPrefs().getString("print_size", "58mm"), false);
        sizeInput.setOnClickListener(v -> sizeInput.showDropDown());
        layout.addView(sizeInput);
        TextInputEditText priceInput = new TextInputEditText(this);
        priceInput.setHint("Harga");
        // The price field starts empty and takes digits only.
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(priceInput);
        TextInputEditText headerInput = new TextInputEditText(this);
        headerInput.setHint(R.string.header);
        // Header and footer start from their saved preferences.
        headerInput.setText(helper.getPrefs().getString("print_header", ""));
        layout.addView(headerInput);
        TextInputEditText footerInput = new TextInputEditText(this);
        footerInput.setHint(R.string.footer);
        footerInput.setText(helper.getPrefs().getString("print_footer", ""));
        layout.addView(footerInput);
        AlertDialog dialog = new DialogBuilder(this).setTitle(R.string.print_receipt).setView(layout)
                .setPositiveButton(R.string.print_receipt, null).setNeutralButton("Pindai", null).setNegativeButton(R.string.cancel, null).create();
        dialog.setOnShowListener(new PrintSettingsShowListener(this, deviceNames, deviceSpinner, list, dialog, devices, priceInput, sizeInput, headerInput, footerInput));
        dialog.show();
    }

    void connect(BluetoothDevice device) {
        // Discovery is stopped first, because a running scan slows a socket connect.
        printer.getBluetoothAdapter().cancelDiscovery();
        // socket.connect blocks, so it runs on a new thread, and its results go back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                // The standard Serial Port Profile service UUID.
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                socket.connect();
                runOnUiThread(() -> {
                    // The socket is published on the UI thread, where printReceipt and onDestroy
                    // read it.
                    printerSocket = socket;
                    printButton.setEnabled(true);
                });
            } catch (IOException e) {
                // A failed connect shows the error and leaves printerSocket at its previous value.
                runOnUiThread(() -> SessionErrorDialog.showErrorDialog(context, e.getMessage(), false));
            }
        }).start();
    }

    /**
     * Linear scan comparing hardware addresses; returns false for an empty list.
     */
    boolean hasDeviceAddress(ArrayList devices, String address) {
        for (Object device : devices) if (((BluetoothDevice) device).getAddress().equals(address)) return true;
        return false;
    }

    /**
     * Lays the receipt out for 58 mm paper, 32 characters a line: each row's value is set to the
     * right of its label, or on the next line when both do not fit.
     */
    void printReceipt() {
        // Rebinding also shows the current customPrice on screen.
        list.setAdapter(new TransactionDetailsAdapter(rows, customPrice));
        // Thirty-two dashes: the line width, and the source of the padding spaces.
        String line = "--------------------------------";
        // The header and footer are read from saved preferences, not from the dialog fields.
        StringBuilder receipt = new StringBuilder(helper.getPrefs().getString("print_header", "")).append("\n").append(line).append("\n");
        for (String[] row : rows) {
            // The {HARGA} placeholder takes customPrice when one is set.
            String value = row[1].equals("{HARGA}") && customPrice != null ? customPrice : row[1];
            // Strictly less than the width keeps at least one space between label and value.
            boolean fits = row[0].length() + value.length() < line.length();
            // Example: label "Harga" (5) with value "10.000" (6) fits, and substring(11) leaves 21
            // dashes that become spaces, so 5+21+6 fills 32 with the value right-aligned. A
            // 12-character label with a 25-character value does not fit: the label ends its line
            // and the value gets 32-25=7 spaces on the next one. A value of 32 or more gets no
            // spaces.
            receipt.append(row[0]).append(fits ? "" : "\n").append(line.substring(Math.min(line.length(), (fits ? row[0].length() : 0) + value.length())).replace('-', ' ')).append(value).append("\n");
        }
        // The trailing newlines advance the paper past the footer.
        receipt.append(line).append("\n").append(helper.getPrefs().getString("print_footer", "")).append("\n\n\n");
        try {
            // getBytes uses the platform default charset, and the write runs on the calling
            // thread.
            printerSocket.getOutputStream().write(receipt.toString().getBytes());
        } catch (IOException e) {
            SessionErrorDialog.showErrorDialog(context, e.getMessage(), false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Close errors are ignored because the screen is going away.
            if (printerSocket != null) printerSocket.close();
        } catch (IOException ignored) {
        }
    }
}
