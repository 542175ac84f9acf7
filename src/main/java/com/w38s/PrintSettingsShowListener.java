/*
 * Wires up the print settings dialog once it is shown and holds the views and lists that the scan
 * flow shares. On show it sizes the device drop-down, attaches a ScanClickListener to the neutral
 * button, and stores the positive button on the activity, disabled while there is no printer
 * socket. Pressing that button saves the price, paper size, header and footer, then asks the
 * activity to print. DiscoveryReceiver reaches devices, deviceNames, deviceSpinner and anchorView
 * through this object when it adds found printers.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintSettingsShowListener implements DialogInterface.OnShowListener {
    private static final int MAX_HEADER_CHARS = 180;
    private static final int MAX_FOOTER_CHARS = 360;

    final TransactionDetailsActivity activity;
    /**
     * Display labels kept in step with devices by DiscoveryReceiver; this list backs the spinner's
     * adapter.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
    final View anchorView;
    final AlertDialog dialog;
    final ArrayList devices;
    final TextInputEditText priceInput;
    final AutoCompleteTextView sizeInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    private void savePrintSettings(AlertDialog dialog, TextInputEditText priceInput, AutoCompleteTextView sizeInput, TextInputEditText headerInput, TextInputEditText footerInput, View anchorView) {
        // The dialog closes before any value is read, so printing is requested after it has gone.
        dialog.dismiss();

        if (priceInput.getText() != null && !priceInput.getText().toString().replaceAll("[^\\d]", "").isEmpty()) {
            // Keeps digits only, so "Rp 12.500" parses as 12500; input with no digits keeps the
            // price as it was, like empty input.
            long price = Long.parseLong(priceInput.getText().toString().replaceAll("[^\\d]", ""));
            // The formatted price has ",00" removed and is kept on the activity rather than in
            // preferences.
            this.activity.customPrice = this.activity.helper.formatCurrency(price).replace(",00", "");
        }

        // The paper size is saved as typed, even when it is empty.
        String size = sizeInput.getText().toString();
        this.activity.helper.getPrefs().edit().putString("print_size", size).apply();

        // An empty header field leaves the previously saved header in place.
        if (headerInput.getText() != null && !headerInput.getText().toString().isEmpty()) {
            // Longer text is cut to its first 180 characters, so a 200-character header is saved
            // as characters 0 to 179.
            String header = (headerInput.getText().length() > MAX_HEADER_CHARS ? (headerInput.getText().toString().substring(0, MAX_HEADER_CHARS)) : headerInput.getText().toString());
            if (!header.isEmpty()) this.activity.helper.getPrefs().edit().putString("print_header", header).apply();
            else this.activity.helper.getPrefs().edit().remove("print_header").apply();
        }
        if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
            String footer = (footerInput.getText().length() > MAX_FOOTER_CHARS ? (footerInput.getText().toString().substring(0, MAX_FOOTER_CHARS)) : footerInput.getText().toString());
            if (!footer.isEmpty()) this.activity.helper.getPrefs().edit().putString("print_footer", footer).apply();
            else this.activity.helper.getPrefs().edit().remove("print_footer").apply();
        }

        // Printing is requested only after every setting above has been stored.
        this.activity.printReceipt();
    }

    PrintSettingsShowListener(TransactionDetailsActivity activity, ArrayList deviceNames, AutoCompleteTextView deviceSpinner, View anchorView, AlertDialog dialog, ArrayList devices, TextInputEditText priceInput, AutoCompleteTextView sizeInput, TextInputEditText headerInput, TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.anchorView = anchorView;
        this.dialog = dialog;
        this.devices = devices;
        this.priceInput = priceInput;
        this.sizeInput = sizeInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        // The drop-down is limited to half the anchor's height only when more than three printers
        // are listed at the moment the dialog is shown.
        if (deviceNames.size() > 3) {
            deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float) anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }

        final Button button = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        button.setOnClickListener(new ScanClickListener(this, button));

        final Button positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        this.activity.printButton = positiveButton;

        // Without an open printer socket, the print button starts disabled.
        if (this.activity.printerSocket == null) positiveButton.setEnabled(false);

        // Setting this listener replaces the dialog's default positive-button handling, so the
        // dialog closes through the dismiss call in savePrintSettings.
        this.activity.printButton.setOnClickListener(v -> savePrintSettings(this.dialog, this.priceInput, this.sizeInput, this.headerInput, this.footerInput, v));
    }
}
