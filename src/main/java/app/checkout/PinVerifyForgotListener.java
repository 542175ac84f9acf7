/*
 * Handles the forgot-PIN result started from PinVerifyDialog. On success it reports the
 * verification as cancelled to the verify listener and opens PinManager's verification-code sheet
 * with the server message. On error it only shows a toast.
 */
package app.checkout;

import android.widget.Toast;

import utils.ToastHelper;

class PinVerifyForgotListener implements ForgotPinHelper.ForgotPinListener {
    final PinVerifyDialog verifyDialog;

    PinVerifyForgotListener(PinVerifyDialog verifyDialog) {
        this.verifyDialog = verifyDialog;
    }

    @Override
    public void onSuccess(String message) {
        verifyDialog.listener.onCancelled(verifyDialog);
        // open pin dialog
        new PinManager(verifyDialog.activity).openPinDialogWithMessage(message);
    }

    @Override
    public void onError(String message) {
        ToastHelper.makeText(verifyDialog.activity, message,
                Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
    }
}
