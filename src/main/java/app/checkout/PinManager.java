/*
 * Runs a three-step change-PIN flow in bottom sheets: the user enters the current PIN, then a new
 * PIN, then the new PIN again, and a match sends both to the server. Each step is a new sheet
 * built by showPinDialog. The values collected so far travel as the cPin and nPin arguments rather
 * than in fields, and each step dismisses its sheet before the next one opens. A filled OTP input
 * goes through verifyLater and then verifyOtp, while the keyboard Done action runs the same
 * decision inline. A non-empty message turns the first sheet into a verification-code entry, and
 * submitPinChange encodes the PINs, posts them and shows the reply as a toast.
 */
package app.checkout;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.vmd.vandopulsa.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import utils.ToastHelper;
import app.model.ConfigStore;
import loading.LoadingDialog;

/**
 * All methods must be executed on the main thread.
 */

public class PinManager {

    /**
     * The shared ConfigStore instance; it supplies the PIN length, the base request parameters and
     * the API URL.
     */
    private final ConfigStore session;
    /**
     * Package-private so that the forgot-PIN listeners can show toasts on this activity and open a
     * PinManager on it.
     */
    final Activity activity;
    /**
     * Optional replacement for the PIN-change reply handler; when null, submitPinChange builds its
     * own. A replacement has no access to the loading dialog, which is local to submitPinChange,
     * so it cannot dismiss it.
     */
    private ApiClient.ApiCallback callback;

    public PinManager(Activity context) {
        activity = context;
        session = ConfigStore.getInstance(context);
    }

    /**
     * Runs the step decision 300 ms after the completion callback fires. new Handler() binds to
     * the calling thread's looper, so the check runs back on the main thread.
     */
    private void verifyLater(String newPin, View v, final OtpView otpView, BottomSheetDialog dialog,
                             String cPin, String pin) {
        new Handler().postDelayed(() -> verifyOtp(newPin, pin, v, otpView, dialog, cPin), 300);
    }

    /**
     * Starts the flow at the current-PIN step, with no message and therefore the normal layout.
     */
    public void openNewPinDialog() {
        openPinDialogWithMessage("");
    }

    /**
     * A non-empty message opens the verification-code sheet; an empty one behaves exactly like
     * openNewPinDialog.
     */
    public void openPinDialogWithMessage(final String message) {
        showPinDialog("", "", message);
    }

    /**
     * Opens a later step with an empty message, so the configured PIN length and the step's own
     * layout apply.
     */
    private void openPinDialog(final String cPin, final String nPin) {
        showPinDialog(cPin, nPin, "");
    }

    /**
     * Sends the current and the new PIN together as one Base64 value of "current:new"; for
     * example, cPin 1234 and nPin 5678 encode the text 1234:5678. Base64.DEFAULT also appends a
     * line break to the encoded result. The loading dialog is not cancelable, so only the reply
     * handler takes it down.
     */
    private void submitPinChange(String cPin, String nPin) {
        final LoadingDialog loadingDialog = new LoadingDialog
                .LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        // Show progress bar
        loadingDialog.show();

        // Prepare PIN parameters
        String pin = Base64.encodeToString((cPin + ":" + nPin)
                .getBytes(), Base64.DEFAULT);
        // The PINs travel inside value, which is why the separate pin field is sent empty.
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "change_pin");
        params.put("requests[settings][value]", pin);
        params.put("requests[settings][pin]", "");
        params.put("requests[settings][refresh]", "0");

        // Prepare API callback
        ApiClient client = new ApiClient(activity);
        // Uses the callback field when one is set, otherwise this anonymous handler.
        ApiClient.ApiCallback requestCallback = callback != null ? callback : new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(String data) {
                // Dismissed before parsing so that a JSONException below still clears it.
                loadingDialog.dismiss();
                try {
                    Toast toast;
                    JSONObject object = new JSONObject(data);
                    // Check whether the PIN change succeeded
                    if (object.getBoolean("success")) {
                        // A settings success with a non-empty message gives a success toast, and a
                        // settings failure with a non-empty message gives an error toast. A
                        // missing settings object, or an empty or absent message, returns with no
                        // toast at all. A false top-level success shows the top-level message as
                        // an error.
                        if (object.has("settings")) {
                            if (object.getJSONObject("settings").getBoolean("success")
                                    && object.getJSONObject("settings").has("message")
                                    && !object.getJSONObject("settings")
                                    .getString("message").isEmpty()) {
                                toast = ToastHelper.makeText(activity,
                                        object.getJSONObject("settings").getString("message"),
                                        Toast.LENGTH_SHORT, ToastHelper.SUCCESS);
                            } else if (object.getJSONObject("settings")
                                    .has("message") && !object.
                                            getJSONObject("settings").getString("message").isEmpty()) {
                                toast = ToastHelper.makeText(activity,
                                        object.getJSONObject("settings").getString("message"),
                                        Toast.LENGTH_SHORT, ToastHelper.ERROR);
                            } else {
                                // Each return avoids toast.show(); without the returns, toast
                                // would not be definitely assigned there and the code would not
                                // compile.
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        // The request failed
                        toast = ToastHelper.makeText(activity, object.getString("message"),
                                Toast.LENGTH_SHORT, ToastHelper.ERROR);
                    }
                    // Reached only when one of the branches above assigned a toast.
                    toast.show();
                } catch (JSONException e) {
                    // Print error message
                    ToastHelper.makeText(activity, e.getMessage(),
                            Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                // A transport failure clears the loading dialog and shows ApiClient's message as
                // an error toast.
                loadingDialog.dismiss();
                // Print error message
                ToastHelper.makeText(activity, message,
                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        };
        // Submit PIN parameters to the server
        client.request(session.buildApiUrl("get"), params, requestCallback);
    }

    /**
     * Chooses the next step from what the sheet carries. With nPin set this is the confirm step,
     * which compares the entry against nPin; otherwise the flow moves forward. Example: on the
     * new-PIN sheet (cPin 1234, nPin empty), entering 5678 opens the confirm sheet with (1234,
     * 5678); there, 5679 flags a mismatch and 5678 submits.
     */
    private void verifyOtp(String nPin, String pin, View v,
                           final OtpView otpView, BottomSheetDialog dialog, String cPin) {
        if (!nPin.isEmpty()) {
            // verify
            if (!nPin.equals(pin)) {
                // On a mismatch the sheet stays open. The entry turns red, is cleared and
                // recoloured after 500 ms, and the error text shakes and then hides after 1500 ms.
                final TextView errorText = v.findViewById(R.id.error);
                otpView.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
                otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view_error));
                new Handler().postDelayed(() -> {
                    otpView.setText("");
                    otpView.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                    otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view));
                }, 500);
                errorText.setText(R.string.incorrect_confirm_pin);
                errorText.setVisibility(View.VISIBLE);
                errorText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                new Handler().postDelayed(() -> {
                    errorText.clearAnimation();
                    errorText.setVisibility(View.GONE);
                }, 1500);
            } else {
                // The confirm sheet is dismissed before the request starts, so the loading dialog
                // replaces it.
                dialog.dismiss();
                // change the pin
                submitPinChange(cPin, nPin);
            }
        } else {
            // An empty cPin means this was the current-PIN sheet, so the entry becomes cPin;
            // otherwise it was the new-PIN sheet and the entry becomes nPin. The verification-code
            // sheet also has an empty cPin and nPin, so the entered code moves forward as cPin.
            final boolean currentPinStep = cPin.isEmpty();
            dialog.dismiss();
            if (!currentPinStep) {
                // change the pin
                openPinDialog(cPin, pin);
            } else {
                openPinDialog(pin, "");
            }
        }
    }

    /**
     * One sheet per step: (empty, empty) asks for the current PIN, (cPin, empty) asks for the new
     * PIN, and (cPin, nPin) asks for confirmation. A non-empty message overrides the layout
     * into a 5-digit verification-code sheet.
     */
    final void showPinDialog(final String cPin, final String nPin, final String message) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // Cancelable for the normal steps; message mode turns this off further down.
        dialog.setCancelable(true);
        final View v = View.inflate(activity, R.layout.pin_view, null);

        // Remove existing unnecessary view(s)
        v.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        // The icon and footer start hidden; only the current-PIN step shows the footer again.
        v.findViewById(R.id.icon).setVisibility(View.GONE);
        v.findViewById(R.id.footer).setVisibility(View.GONE);

        final OtpView otpView = v.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Marks the field as important for autofill, unlike PinVerifyDialog, which opts out.
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // The digit count comes from config; a message later resets it to 5.
        otpView.setItemCount(session.getPinLength());
        otpView.requestFocus();
        // The completion listener captures this sheet's cPin and nPin, so each sheet decides its
        // next step from its own arguments.
        otpView.setOtpCompletionListener(pin -> verifyLater(nPin, v, otpView, dialog, cPin, pin));
        otpView.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> {
            boolean handled = false;
            // Done accepts any entry of at least 4 characters, whether or not every slot is
            // filled. The branch below makes the same decision as verifyOtp but runs at once
            // instead of after 300 ms. Shorter entries return false and leave Done to its default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE && otpView.getText() != null) {
                if (otpView.getText().length() >= 4) {
                    final String pin = otpView.getText().toString();
                    if (!nPin.isEmpty()) {
                        // verify
                        if (!nPin.equals(pin)) {
                            final TextView errorText = v.findViewById(R.id.error);
                            otpView.setTextColor(activity.getResources()
                                    .getColor(android.R.color.holo_red_dark));
                            otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view_error));
                            new Handler().postDelayed(() -> {
                                otpView.setText("");
                                otpView.setTextColor(activity
                                        .getResources().getColor(R.color.colorPrimary));
                                otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view));
                            }, 500);
                            errorText.setText(R.string.incorrect_confirm_pin);
                            errorText.setVisibility(View.VISIBLE);
                            errorText.startAnimation(AnimationUtils
                                    .loadAnimation(activity, R.anim.shake));
                            new Handler().postDelayed(() -> {
                                errorText.clearAnimation();
                                errorText.setVisibility(View.GONE);
                            }, 1500);
                        } else {
                            dialog.dismiss();
                            // change the pin
                            submitPinChange(cPin, nPin);
                        }
                    } else {
                        final boolean currentPinStep = cPin.isEmpty();
                        dialog.dismiss();
                        if (!currentPinStep) {
                            // change the pin
                            openPinDialog(cPin, pin);
                        } else {
                            openPinDialog(pin, "");
                        }
                    }
                    handled = true;
                }
            }
            return handled;
        });

        // button display pin
        final MaterialButton button = v.findViewById(R.id.maskButton);
        // The button's own label holds the mask state: a label reading show means the digits are
        // masked now, so a click unmasks them and relabels the button hide.
        button.setOnClickListener(view -> {
            final String txt = button.getText().toString();
            if (txt.equalsIgnoreCase(activity.getString(R.string.show))) {
                otpView.setMaskingChar(null);
                button.setText(R.string.hide);
            } else {
                // Masks each digit with a filled circle.
                otpView.setMaskingChar("\u25CF");
                button.setText(R.string.show);
            }
        });

        // cancel button
        TextView cancel = v.findViewById(R.id.cancel);
        cancel.setAllCaps(false);
        cancel.setVisibility(View.VISIBLE);
        cancel.setCompoundDrawables(null, null, null,
                null);

        // Confirm step: back returns to the new-PIN step and keeps cPin.
        if (!nPin.isEmpty()) {
            // Verify
            ((TextView) v.findViewById(R.id.title))
                    .setText(R.string.new_pin_confirm);
            // Toggles the masking once, through the same click handler a user tap would use.
            button.performClick();
            cancel.setText(R.string.back);
            cancel.setOnClickListener(view -> {
                dialog.dismiss();
                openPinDialog(cPin, "");
            });
        } else if (cPin.isEmpty()) {
            ((TextView) v.findViewById(R.id.title))
                    .setText(R.string.current_pin);
            // The current-PIN step swaps the back link for the footer, which holds the cancel and
            // forgot-PIN buttons.
            cancel.setVisibility(View.GONE);
            View footer = v.findViewById(R.id.footer);
            // Show footer
            footer.setVisibility(View.VISIBLE);
            final MaterialButton cancelButton = v.findViewById(R.id.close);
            cancelButton.setText(R.string.cancel);
            cancelButton.setOnClickListener(view -> dialog.dismiss());
            // Passes this sheet to the listener, which dismisses it only when the code request
            // succeeds.
            v.findViewById(R.id.forgot_pin).setOnClickListener(v1 -> {
                new ForgotPinHelper(activity)
                        .setListener(new ForgotPinSuccessListener(this, dialog))
                        .show();
            });
        } else {
            ((TextView) v.findViewById(R.id.title)).setText(R.string.new_pin);
            button.performClick();
            cancel.setText(R.string.back);
            // Back from the new-PIN step restarts at the current-PIN step and drops the cPin
            // already entered.
            cancel.setOnClickListener(view -> {
                dialog.dismiss();
                openPinDialog("", "");
            });
        }

        // Message mode is applied last so that it overrides whatever the step set up: 5 slots, the
        // verification title, no footer, cancel closes the sheet, and the back button cannot
        // dismiss it.
        if (!message.isEmpty()) {
            final TextView textView = v.findViewById(R.id.message);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
            // Prevent dismissal using "Back" button
            dialog.setCancelable(false);
            otpView.setItemCount(5);
            ((TextView) v.findViewById(R.id.title)).setText(R.string.verification_code);
            v.findViewById(R.id.footer).setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(R.string.cancel);
            cancel.setOnClickListener(view -> dialog.dismiss());
            // Makes sure the code is shown unmasked by clicking only while the label still reads
            // show.
            if (button.getText().toString()
                    .equalsIgnoreCase(activity.getString(R.string.show))) {
                button.performClick();
            }
        }
        dialog.setContentView(v);

        // Once shown, the peek height is set to the measured content height, dimming behind the
        // sheet is removed, and the keyboard is forced open with the window resizing around it.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            final FrameLayout bottomSheet = d.findViewById(
                    R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                final BottomSheetBehavior<?> behavior = BottomSheetBehavior
                        .from(bottomSheet);
                behavior.setPeekHeight(v.getHeight());
            }
            if (d.getWindow() != null) {
                d.getWindow().clearFlags(WindowManager.LayoutParams
                        .FLAG_DIM_BEHIND);
                d.getWindow().setSoftInputMode(WindowManager
                        .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        dialog.show();
    }
}
