/*
 * Asks for the user's PIN in a bottom sheet and hands the entered text to a PinListener, which
 * decides what to do with it and when to close the sheet. The listener must be set before build()
 * or the first show(), because build() wires the input, cancel, forgot-PIN and sheet-cancel
 * handlers only when a listener is present. show() builds on first use and reuses that sheet
 * afterwards, and dismissDialog closes it. Forgot PIN runs ForgotPinHelper; on success,
 * PinVerifyForgotListener cancels this verification and opens PinManager's verification-code
 * sheet.
 */
package app.checkout;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.vmd.vandopulsa.R;

import app.model.ConfigStore;

/**
 * All methods must be executed on the main thread.
 */

public class PinVerifyDialog {

    private final ConfigStore session;
    final Activity activity;
    /**
     * Created by build() and null until then, which is how show() knows whether to build.
     */
    private BottomSheetDialog dialog;
    /**
     * Package-private so that PinVerifyForgotListener can report a cancellation through it.
     */
    PinListener listener;

    public interface PinListener {
        void onPinSubmitted(PinVerifyDialog dialog, String pin);

        void onCancelled(PinVerifyDialog dialog);
    }

    public PinVerifyDialog(Activity context) {
        activity = context;
        session = ConfigStore.getInstance(context);
    }

    /**
     * Each call inflates a new sheet and replaces dialog; show() calls it only while dialog is
     * null.
     */
    public PinVerifyDialog build() {
        dialog = new BottomSheetDialog(activity);
        final View v = View.inflate(activity, R.layout.pin_view, null);

        // Remove icon
        v.findViewById(R.id.icon).setVisibility(View.GONE);
        v.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.title)).setText(R.string.pin);
        final TextView textView = v.findViewById(R.id.message);
        // The prompt text comes from the pin_helper config value, with the string resource as the
        // default.
        textView.setText(session.getCustomMessage("pin_helper", activity.
                getString(R.string.please_verify_pin)));
        textView.setVisibility(View.VISIBLE);

        final OtpView otpView = v.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Opts the PIN field out of autofill.
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        otpView.setItemCount(session.getPinLength());
        otpView.requestFocus();

        // button display pin
        final MaterialButton button = v.findViewById(R.id.maskButton);
        button.setOnClickListener(view -> {
            final String txt = button.getText().toString();
            if (txt.equalsIgnoreCase(activity.
                    getString(R.string.show))) {
                otpView.setMaskingChar(null);
                button.setText(R.string.hide);
            } else {
                otpView.setMaskingChar("\u25CF");
                button.setText(R.string.show);
            }
        });

        final MaterialButton cancelButton = v.findViewById(R.id.close);
        cancelButton.setText(R.string.cancel);

        final MaterialButton forgotPinButton = v.findViewById(R.id.forgot_pin);
        // Without a listener the sheet still shows, but entry, cancel and forgot PIN do nothing;
        // back still closes it because the sheet is cancelable.
        if (listener != null) {
            // A full entry is submitted 300 ms after the completion listener fires.
            otpView.setOtpCompletionListener(pin -> notifyPinEnteredDelayed(pin));

            otpView.setOnEditorActionListener((TextView textView1, int actionId,
                                               KeyEvent keyEvent) -> {
                // Done submits early once at least 4 digits are in, using the same 300 ms delay as
                // completion; a full PIN has already been submitted by completion.
                if (actionId == EditorInfo.IME_ACTION_DONE &&
                        otpView.getText() != null &&
                        otpView.getText().length() >= 4 &&
                        otpView.getText().length() < session.getPinLength()) {
                    // Submit pin
                    new Handler().postDelayed(() -> notifyOtpEntered(otpView), 300);
                    return true;
                }
                return false;
            });

            // Cancel only notifies the listener and does not dismiss the sheet itself; the
            // listener has to call dismissDialog.
            cancelButton.setOnClickListener(view -> listener.onCancelled(this));

            forgotPinButton.setOnClickListener(v1 -> new ForgotPinHelper(activity)
                    .setListener(new PinVerifyForgotListener(this))
                    .show());

            // Back or a tap outside cancels the sheet, which also reports onCancelled.
            dialog.setOnCancelListener(dialogInterface -> listener.onCancelled(PinVerifyDialog.this));
        }
        dialog.setCancelable(true);
        dialog.setContentView(v);

        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            if (d.getWindow() != null) {
                d.getWindow().clearFlags(WindowManager.LayoutParams
                        .FLAG_DIM_BEHIND);
                d.getWindow().setSoftInputMode(WindowManager
                        .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            final FrameLayout bottomSheet = d.findViewById(
                    R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                final BottomSheetBehavior<?> behavior = BottomSheetBehavior
                        .from(bottomSheet);
                behavior.setPeekHeight(v.getHeight());
            }
        });
        return this;
    }

    // For internal use only
    private void notifyPinEnteredDelayed(String pin) {
        // The Handler posts to the calling thread's looper, so the listener runs on the main
        // thread 300 ms later.
        new Handler().postDelayed(() -> notifyPinEntered(pin), 300);
    }

    /**
     * Reached only from handlers that build() wires while a listener is set.
     */
    private void notifyPinEntered(String pin) {
        listener.onPinSubmitted(this, pin);
    }

    // For internal use only
    private void notifyOtpEntered(OtpView otpView) {
        // Submit pin
        listener.onPinSubmitted(this,
                otpView.getText().toString());
    }

    public PinVerifyDialog setListener(PinListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds only on the first call, so a listener set after the first show() does not rewire the
     * handlers of the existing sheet.
     */
    public void show() {
        // Show dialog
        if (dialog == null) {
            build();
        }
        dialog.show();
    }

    /**
     * Does nothing when the sheet was never built or is not showing.
     */
    public void dismissDialog() {
        if (dialog != null
                && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
