/*
 * Handles the server's reply to a transaction delete request. On a true "success" flag it shows
 * the server message as a toast and replaces the details screen with the transactions list. A
 * false flag, unparsable JSON or a transport error each show a non-fatal error dialog and leave
 * the details screen open.
 */
package com.w38s;

import android.content.Intent;
import android.widget.Toast;

import java.util.Objects;

import app.checkout.SessionErrorDialog;
import loading.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import utils.ToastHelper;

class DeleteCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;

    DeleteCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(String response) {

        // The loading dialog is dismissed before parsing, so it closes whatever the outcome,
        // including a JSONException.
        this.loadingDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);

            // getBoolean throws JSONException when "success" is missing or not a boolean, which
            // lands in the catch below.
            if (jsonObject.getBoolean("success")) {
                ToastHelper.makeText(this.activity.context, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                this.activity.startActivity(new Intent(this.activity.context, TransactionsActivity.class));
                // Finishing after starting the list screen keeps the deleted transaction's details
                // off the back stack.
                this.activity.finish();
            } else {
                SessionErrorDialog.showErrorDialog(this.activity.context, jsonObject.getString("message"), false);
            }

        } catch (JSONException e) {
            SessionErrorDialog.showErrorDialog(this.activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String errorMessage) {
        this.loadingDialog.dismiss();
        SessionErrorDialog.showErrorDialog(this.activity.context, errorMessage, false);

    }
}
