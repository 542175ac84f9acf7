/*
 * Handles the server's reply to a transaction sync request, and always dismisses the loading
 * dialog first. On a true "success" flag it closes the confirmation dialog, records the last sync
 * time and shows the server message as a toast. A false flag, bad JSON or a transport error shows
 * a non-fatal error dialog and leaves the confirmation dialog open.
 */
package com.w38s;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Objects;

import app.checkout.SessionErrorDialog;
import loading.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import utils.ToastHelper;

class SyncCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;
    final DialogInterface confirmDialog;

    SyncCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog, DialogInterface confirmDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onSuccess(String response) {

        this.loadingDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.getBoolean("success")) {
                // The confirmation dialog is closed only on success, so the user can retry from it
                // after a failure.
                this.confirmDialog.dismiss();
                // The time is stored in whole seconds, so 1700000000123 ms is saved as 1700000000.
                this.activity.helper.setLastSyncTime(System.currentTimeMillis() / 1000L);
                ToastHelper.makeText(this.activity.context, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();

            } else {
                SessionErrorDialog.showErrorDialog(this.activity.context, jsonObject.getString("message"), false);
            }

        } catch (JSONException e) {
            // requireNonNull throws NullPointerException if the JSONException carries no message.
            SessionErrorDialog.showErrorDialog(this.activity.context, Objects.requireNonNull(e.getMessage()), false);
        }

    }

    @Override
    public void onError(String errorMessage) {
        this.loadingDialog.dismiss();
        SessionErrorDialog.showErrorDialog(this.activity.context, errorMessage, false);

    }
}
