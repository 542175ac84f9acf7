/*
 * Connects order checkout actions to the transaction details screen. Showing details reopens this
 * same screen for the given id. The two clear actions refill a field from the loaded transaction's
 * customer id or phone, and errors become a non-fatal dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import app.checkout.OrderCheckout;
import app.checkout.SessionErrorDialog;

class EditorCallback implements OrderCheckout.OrderActionListener {
    final TransactionDetailsActivity activity;

    @Override
    public void onShowDetails(int id, String responseData) {
        Intent transactionDetailsIntent = new Intent(activity.context, TransactionDetailsActivity.class);
        transactionDetailsIntent.putExtra("id", id);
        // The "data" extra is added only when response data is given.
        if (responseData != null) transactionDetailsIntent.putExtra("data", responseData);
        activity.startActivity(transactionDetailsIntent);
        // Finishing the current instance means the reopened screen replaces it instead of stacking
        // on top of it.
        activity.finish();
    }

    @Override
    public void onClearField(TextInputEditText field) {
        // Clearing restores the transaction's stored customer id rather than emptying the field.
        field.setText(activity.transaction.getCustomerId());
    }

    @Override
    public void onClearPhone(TextInputEditText field) {
        field.setText(activity.transaction.getPhone());
    }

    @Override
    public void onError(String msg) {
        SessionErrorDialog.showErrorDialog(activity.context, msg, false);
    }

    EditorCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }
}
