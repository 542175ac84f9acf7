/*
 * Parses the server reply to a verification-code request and reports the outcome to the
 * ForgotPinHelper's listener. Both paths dismiss the loading dialog first and then call one
 * listener method. The listener is used without a check; ForgotPinHelper.show() opens the request
 * dialog only when a listener is set.
 */
package app.checkout;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import loading.LoadingDialog;

class PinCodeRequestCallback implements ApiClient.ApiCallback {
    final ForgotPinHelper helper;
    final LoadingDialog loading;

    PinCodeRequestCallback(ForgotPinHelper helper, LoadingDialog loading) {
        this.helper = helper;
        this.loading = loading;
    }

    @Override
    public void onSuccess(String data) {
        // Dismiss progress bar
        loading.dismiss();
        // Success needs a top-level success of true and a settings object whose own success is
        // true; its message is passed on if present, otherwise a fixed text. A false settings
        // success reports its message, or an empty string. A missing settings object reports a
        // fixed error, and a false top-level success reports the top-level message.
        try {
            // Malformed JSON, or a required field that is absent (top-level success,
            // settings.success, or message when top-level success is false), throws JSONException,
            // and its text is reported as the error.
            JSONObject object = new JSONObject(data);
            // Check whether the verification code has been sent
            if (object.getBoolean("success")) {
                if (object.has("settings")) {
                    if (object.getJSONObject("settings")
                            .getBoolean("success")) {
                        // Show success message
                        helper.listener.onSuccess(object.getJSONObject("settings")
                                .has("message") ? object.getJSONObject("settings").getString("message")
                                : "Silakan masukkan kode verifikasi yang telah kami kirim ke email kamu.");
                    } else {
                        // Handle error
                        helper.listener.onError(object.getJSONObject("settings")
                                .has("message") ?
                                object.getJSONObject("settings").getString("message") : "");
                    }
                } else {
                    // Handle error
                    helper.listener.onError("No configuration file!");
                }
            } else {
                // Handle error
                helper.listener.onError(object.getString("message"));
            }
        } catch (JSONException e) {
            // Handle error
            helper.listener.onError(e.getMessage());
        }
    }

    /**
     * Transport failures from ApiClient also close the loading dialog before the error is
     * reported, so this path clears it too.
     */
    @Override
    public void onError(String message) {
        // Dismiss progress bar
        loading.dismiss();
        // Handle error
        helper.listener.onError(message);
    }
}
