/*
 * Asks the user to confirm a forgotten-PIN request and, once confirmed, sends a settings request
 * that asks the server for a PIN verification code. The caller must set a listener before show().
 * show() then opens a dialog whose positive button runs requestCode, which shows a loading dialog
 * and posts the request. The reply goes to PinCodeRequestCallback, which reads the listener field
 * held here and closes the loading dialog created here, so that listener and that dialog are the
 * state the two classes share.
 */
package app.checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.vmd.vandopulsa.R;

import java.util.Map;

import util.ApiClient;
import utils.ToastHelper;
import app.model.ConfigStore;
import loading.LoadingDialog;

public class ForgotPinHelper {

    private final Activity activity;
    /**
     * Package-private so that PinCodeRequestCallback can report results through it; it stays null
     * until setListener is called.
     */
    ForgotPinListener listener;

    public interface ForgotPinListener {
        // Show success message
        void onSuccess(String message);

        // Handle error
        void onError(String message);
    }

    public ForgotPinHelper(Activity context) {
        this.activity = context;
    }

    public ForgotPinHelper setListener(ForgotPinListener listener) {
        this.listener = listener;
        return this;
    } // Set event listener

    /**
     * With no listener, only a toast appears and no dialog opens, so requestCode cannot run
     * without a listener. The message comes from the forgot_pin_message config value, with the
     * string resource as the default.
     */
    public void show() {
        // Check if listener is not null
        if (listener != null) {
            // Show confirmation dialog
            new DialogBuilder(activity)
                    .setTitle(R.string.forgot_pin)
                    .setMessage((String) ConfigStore.getInstance(activity)
                            .getConfig("forgot_pin_message",
                                    activity.getString(R.string.forgot_pin_message)))
                    .setPositiveButton(R.string.send_verification_code, this::requestCode)
                    .setNegativeButton(R.string.cancel, ForgotPinHelper::onCancelClick)
                    .show();
        } else {
            ToastHelper.makeText(activity,
                    "Event listener is required!",
                    Toast.LENGTH_SHORT,
                    ToastHelper.SUCCESS).show();
        }
    }

    /**
     * Runs on the positive button. The loading dialog cannot be cancelled, so only
     * PinCodeRequestCallback, which receives it, takes it off screen.
     */
    private void requestCode(DialogInterface dialog, int which) {
        LoadingDialog loadingDialog = new LoadingDialog
                .LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        // Show progress bar
        loadingDialog.show();
        // Prepare configuration values
        ConfigStore config = ConfigStore.getInstance(activity);
        // Prepare parameters
        Map<String, String> params = config.buildRequestParams();
        // These four fields turn the base parameters from ConfigStore into a settings "set"
        // request for the key request_pin_verification_code, with an empty value and refresh set
        // to 0.
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "request_pin_verification_code");
        params.put("requests[settings][value]", "");
        params.put("requests[settings][refresh]", "0");
        // Send request
        new ApiClient(activity).request(config.buildApiUrl("get"), params,
                new PinCodeRequestCallback(this, loadingDialog));
    }

    /**
     * Has an empty body, so pressing cancel sends no request and calls no listener method.
     */
    private static void onCancelClick(DialogInterface dialogInterface, int i) {
    }

}
