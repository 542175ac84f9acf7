/*
 * Handles the forgot-PIN result started from PinManager's current-PIN sheet. On success it closes
 * that sheet, shows the server message and reopens the flow as a verification-code sheet, because
 * a non-empty message switches showPinDialog into that mode. On error it only shows a toast and
 * leaves the sheet open.
 */
package app.checkout;

import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import utils.ToastHelper;

class ForgotPinSuccessListener implements ForgotPinHelper.ForgotPinListener {
    final BottomSheetDialog dialog;
    private final PinManager pinManager;

    ForgotPinSuccessListener(PinManager pinManager, BottomSheetDialog dialog) {
        this.pinManager = pinManager;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(String message) {
        dialog.dismiss();
        ToastHelper.makeText(pinManager.activity, message,
                Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        // re-open pin dialog
        pinManager.showPinDialog("", "", message);
    }

    @Override
    public void onError(String message) {
        ToastHelper.makeText(pinManager.activity, message,
                Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
    }
}
