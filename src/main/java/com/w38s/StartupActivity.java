/*
 * Decides what happens at app launch and then hands off to another screen. onCreate resolves a
 * deep-link action from the intent extras and resets a few session preferences. It makes sure a
 * Firebase messaging token is requested, and then shows one of four things: login, a PIN pad
 * checked by the server, a fingerprint-only prompt, or a PIN pad checked against a locally stored
 * PIN; with no PIN at all it goes straight to loading. After any successful check,
 * awaitLayoutThenLoad waits until the container has a real size and then fetchStartupData sends
 * one batched "get" request. The results are stored in config. navigateNext then reads the action
 * and data fields set in onCreate and routes to a details screen or Home, or to a server-supplied
 * splash image shown through SplashLoader before Home.
 */
package com.w38s;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mukesh.OtpView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vmd.vandopulsa.R;
import com.w38s.services.W38sService;

import java.util.Map;

import loading.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.DialogBuilder;

import util.ApiClient;
import utils.ToastHelper;

/**
 * Entry activity that switches among three view states: progressBar while loading, splashLayout
 * for a splash image, and pinLayout for PIN or fingerprint entry.
 */
public class StartupActivity extends BaseActivity {

    ProgressBar progressBar;
    RelativeLayout splashLayout, pinLayout;
    LinearLayout linearLayout;
    ImageView splashImage;

    /**
     * Deep-link target and its argument, taken from the "action" and "data" extras or derived from
     * specific extra keys in onCreate; navigateNext routes by them only when both are non-null.
     */
    String action, data;
    // Held here so the loader and its Picasso Target outlive navigateNext until the image reports.
    SplashLoader splashLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.startup_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progressBar = findViewById(R.id.progressBar);
        splashLayout = findViewById(R.id.splashLayout);
        pinLayout = findViewById(R.id.pinLayout);
        splashImage = findViewById(R.id.imageView);
        linearLayout = findViewById(R.id.linear);

        // getIdentifier returns 0 when the package has no drawable named "splash"; in that case
        // the progress bar stays visible as the loading view.
        int splashScreenDrawable = getResources().getIdentifier("splash", "drawable", getPackageName());

        if (splashScreenDrawable != 0) {

            Drawable splash = ContextCompat.getDrawable(context, splashScreenDrawable);

            splashImage.setImageDrawable(splash);

            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        }

        action = getIntent().getStringExtra("action");
        data = getIntent().getStringExtra("data");

        // Runs on every launch before any authentication, so these flags and removed keys start
        // each session in the same state.
        config.getPrefs().edit()
                .putBoolean("share_location_rejected", true)
                .putBoolean("pin_locked", false)
                .remove("disabled_restart")
                .remove("testimonial_alert")
                .remove("contact_list")
                .apply();

        // Applies only when no explicit "action" extra was given. The first matching key wins in
        // this order: transaction_id, deposit_id, webview, popup_webview, popup. For example,
        // extras holding both deposit_id and popup give action "deposit_details". If no key
        // matches, action stays null and navigation goes to plain Home.
        if (action == null && getIntent().getExtras() != null) {
            if (getIntent().hasExtra("transaction_id")) {
                action = "transaction_details";
                data = getIntent().getStringExtra("transaction_id");
            } else if (getIntent().hasExtra("deposit_id")) {
                action = "deposit_details";
                data = getIntent().getStringExtra("deposit_id");
            } else if (getIntent().hasExtra("webview")) {
                action = "webview";
                data = getIntent().getStringExtra("webview");
            } else if (getIntent().hasExtra("popup_webview")) {
                action = "popup_webview";
                data = getIntent().getStringExtra("popup_webview");
            } else if (getIntent().hasExtra("popup")) {
                action = "popup";
                data = getIntent().getStringExtra("popup");
            }
        }

        // A token is fetched only when none is cached. Both the success and the failure listener
        // continue to resumeStartup, so a messaging failure never blocks startup.
        if (config.getFcmToken().isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> onTokenReceived(token))
                    .addOnFailureListener(e -> onTokenFailed(e));
        } else {
            resumeStartup();
        }
    }

    /**
     * Picks the gate screen. A missing username or token goes to login. usePinApp gives a
     * server-validated PIN, with fingerprint as an option. The fingerprint preference alone gives
     * a biometric-only screen. An empty local PIN loads immediately. Any other case compares input
     * against the stored PIN.
     */
    private void showInitialScreen() {

        String pin = config.getPinApp();

        // Both a username and a session token must be non-empty, otherwise the user is sent to
        // login.
        if (!config.getUsername().isEmpty() && !config.getToken().isEmpty()) {

            // Server-checked PIN mode; the fingerprint button is added only when the
            // pref_fingerprint preference is set.
            if (config.usePinApp()) {

                progressBar.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);

                if (config.getPrefs().getBoolean("pref_fingerprint", false)) {
                    ImageButton fingerPrint = findViewById(R.id.fingerPrint);
                    fingerPrint.setOnClickListener(v -> onFingerprintIconClicked(v));
                    fingerPrint.setVisibility(View.VISIBLE);
                }

                TextView title = findViewById(R.id.title);
                title.setText(R.string.pin);

                TextView message = findViewById(R.id.message);
                message.setText(config.getCustomMessage("pin_helper", getString(R.string.please_verify_pin)));
                message.setVisibility(View.VISIBLE);

                final OtpView otpView = findViewById(R.id.otp_view);
                // The box count comes from the configured PIN length, not from a stored PIN,
                // because the actual check happens on the server in validatePin.
                otpView.setItemCount(config.getPinLength());
                otpView.requestFocus();

                // Fires once every box is filled and sends the code for server validation.
                otpView.setOtpCompletionListener(verificationCode -> onPinEntered(otpView, verificationCode));

                // The keyboard's Done action lets the user submit a code of at least 4 characters
                // before all boxes are filled.
                otpView.setOnEditorActionListener((v, actionId, event) -> onPinEditorAction(otpView, v, actionId, event));

                final MaterialButton maskButton = findViewById(R.id.maskButton);
                maskButton.setOnClickListener(v -> toggleMaskVisibility(maskButton, otpView, v));

                // The keyboard opens for PIN entry and the layout shrinks to fit it.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                findViewById(R.id.close).setOnClickListener(v -> onPinCloseClicked(v));
                findViewById(R.id.forgot_pin).setOnClickListener(v -> onPinForgotClicked(v));

            } else if (config.getPrefs().getBoolean("pref_fingerprint", false)) {

                progressBar.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);

                findViewById(R.id.otp_view).setVisibility(View.GONE);
                findViewById(R.id.maskButton).setVisibility(View.GONE);

                TextView title = findViewById(R.id.title);
                title.setText(R.string.finger_print);

                TextView message = findViewById(R.id.message);
                message.setText(R.string.finger_print_message);
                message.setVisibility(View.VISIBLE);

                findViewById(R.id.close).setOnClickListener(v -> onFingerprintCloseClicked(v));

                MaterialButton forgotPin = findViewById(R.id.forgot_pin);
                forgotPin.setText(R.string.help);
                forgotPin.setOnClickListener(v -> onHelpClicked(v));

                ImageButton fingerPrint = findViewById(R.id.fingerPrint);
                fingerPrint.setOnClickListener(v -> onFingerprintClicked(v));
                fingerPrint.setVisibility(View.VISIBLE);
                // Simulating a click opens the biometric prompt at once, without waiting for the
                // user to tap the icon.
                fingerPrint.performClick();

            } else if (pin.isEmpty()) {

                awaitLayoutThenLoad();

            } else {

                progressBar.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);

                final TextView error = findViewById(R.id.error);

                final OtpView otpView = findViewById(R.id.otp_view);
                otpView.setItemCount(pin.length());
                otpView.requestFocus();

                otpView.setOtpCompletionListener(verificationCode -> onPinCompleted(pin, otpView, error, verificationCode));

                final MaterialButton maskButton = findViewById(R.id.maskButton);
                maskButton.setOnClickListener(v -> toggleMaskState(maskButton, otpView, v));

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                findViewById(R.id.close).setOnClickListener(v -> onPinCloseClicked(v));
                findViewById(R.id.forgot_pin).setOnClickListener(v -> onPinForgotClicked(v));
            }
        } else {

            goToLogin();
        }
    }

    private void onPinEntered(OtpView otpView, String verificationCode) {

        validatePin(otpView, verificationCode);
    }

    /**
     * Returning false leaves the editor action to its default handling after any validation has
     * started.
     */
    private boolean onPinEditorAction(OtpView otpView, TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE && otpView.getText() != null && otpView.getText().length() >= 4) {

            validatePin(otpView, otpView.getText().toString());
        }

        return false;
    }

    /**
     * Uses the button's current label as the state. If the label reads "show" (case-insensitive),
     * a null masking character reveals the digits and the label becomes "hide"; otherwise the
     * digits are masked again.
     */
    private void toggleMaskVisibility(MaterialButton b, OtpView otpView, View v) {

        if (b.getText().toString().equalsIgnoreCase(getString(R.string.show))) {

            otpView.setMaskingChar(null);

            b.setText(R.string.hide);

        } else {

            otpView.setMaskingChar("\u25CF");

            b.setText(R.string.show);
        }
    }

    /**
     * Sends the entered code to the server's validate-pin endpoint behind a non-cancelable loading
     * dialog, so no second submission can start while one is pending. On success the view switches
     * to loading and the startup request follows. On rejection the boxes flash red and are cleared
     * after 500 ms, and the server's message shakes and hides after 1500 ms.
     */
    private void validatePin(OtpView otpView, String verificationCode) {

        final LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.please_wait_)).setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();

        // Starts from the shared base parameters in config and adds only the PIN.
        Map<String, String> request = config.buildRequestParams();
        request.put("pin", verificationCode);

        ApiClient apiClient = new ApiClient(this);
        apiClient.request(config.buildApiUrl("validate-pin"), request, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {

                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {

                        progressBar.setVisibility(View.VISIBLE);
                        splashLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);

                        awaitLayoutThenLoad();

                    } else {

                        final TextView error = findViewById(R.id.error);
                        // Red text and the error background mark the rejected code until resetOtp
                        // runs.
                        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        otpView.setItemBackground(ContextCompat.getDrawable(StartupActivity.this, R.drawable.otp_view_error));

                        // The 500 ms delay keeps the red state visible briefly before the boxes
                        // are cleared for a new attempt.
                        new Handler().postDelayed(() -> resetOtp(otpView), 500);

                        error.setText(json.getString("message"));
                        error.setVisibility(View.VISIBLE);
                        error.startAnimation(AnimationUtils.loadAnimation(StartupActivity.this, R.anim.shake));
                        // The message stays visible for 1500 ms, longer than the box reset, so it
                        // can still be read after the boxes are cleared.
                        new Handler().postDelayed(() -> hideError(error), 1500);
                    }

                } catch (JSONException e) {

                    // A response that is not valid JSON clears the entry and shows the parser's
                    // message, leaving the PIN screen ready for another try.
                    otpView.setText("");

                    ToastHelper.makeText(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String error) {
                // The dialog is dismissed on network errors too, otherwise it would block the
                // screen with no way to cancel it.
                loadingDialog.dismiss();

                otpView.setText("");

                ToastHelper.makeText(context, error, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }

            // Restores the normal colour and background after an error flash; the lambda above
            // resolves to this inner method.
            private void resetOtp(OtpView otpView) {

                otpView.setText("");

                otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
                otpView.setItemBackground(ContextCompat.getDrawable(StartupActivity.this, R.drawable.otp_view));
            }

            private void hideError(TextView error) {

                error.clearAnimation();
                error.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows a prompt limited to strong biometrics. BiometricPrompt requires a negative button text
     * when device credentials are not allowed. The error and failure callbacks only call super, so
     * a cancel or a mismatch leaves the current screen in place for another tap. Callbacks run on
     * the main executor, so they can change views directly.
     */
    private void startFingerprintAuth() {

        BiometricPrompt biometricPrompt = new BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        progressBar.setVisibility(View.VISIBLE);
                        splashLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);

                        awaitLayoutThenLoad();
                    }

                });

        // The description's {APP_NAME} placeholder is replaced with the app name before the prompt
        // is built.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.finger_print))
                .setDescription(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name)))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(getString(R.string.cancel))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Single continuation point reached from a cached token, a newly received token or a failed
     * token fetch.
     */
    private void resumeStartup() {

        showInitialScreen();
    }

    /**
     * A width of 0 means the container has not been laid out yet, for example on the no-PIN path
     * called from onCreate. The global-layout listener waits for the first non-zero width and then
     * removes itself, so fetchStartupData runs once with real dimensions.
     */
    private void awaitLayoutThenLoad() {

        if (linearLayout.getWidth() != 0) {
            fetchStartupData(linearLayout.getWidth(), linearLayout.getHeight());
        } else {
            linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (linearLayout.getWidth() != 0) {
                        // Removing the listener before fetching prevents later layout passes from
                        // sending the request again.
                        linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        fetchStartupData(linearLayout.getWidth(), linearLayout.getHeight());
                    }
                }

            });
        }
    }

    /**
     * Sends one batched request for products, main page, payments, menus, config and the splash
     * screen. It clears and re-saves the cached sections, then either navigates or handles the
     * server's refusal.
     */
    private void fetchStartupData(int screenWidth, int screenHeight) {

        Map<String, String> request = config.buildRequestParams();
        // Each requests[n] entry names one section the server should return; the response carries
        // a JSON object per section under that name.
        request.put("requests[0]", "products");
        request.put("requests[1]", "main_page");

        // The regional list is requested only when config holds none yet.
        if (config.getRegionals().size() == 0) {

            request.put("requests[2]", "regional");
        }

        request.put("requests[3]", "product_layout");
        request.put("requests[4]", "payments");
        request.put("requests[6]", "max_cart_item");
        request.put("requests[7]", "config");
        request.put("requests[9]", "top_menu");
        request.put("requests[10]", "bottom_menu");

        // The container's measured size is sent so the server can choose a splash image sized for
        // this screen.
        request.put("requests[splash_screen][screen_width]", String.valueOf(screenWidth));
        request.put("requests[splash_screen][screen_height]", String.valueOf(screenHeight));

        ApiClient apiClient = new ApiClient(this);
        apiClient.request(config.buildApiUrl("get"), request, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(String response) {
                // Caches are cleared before parsing. If a JSONException occurs partway through,
                // only the sections saved before the failing key remain.
                config.clearMainPage();
                config.clearProducts();
                config.clearRegionals();
                config.clearPayments();

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {

                        config.saveMainPage(json.getJSONObject("main_page").getJSONArray("results"));
                        config.saveProducts(json.getJSONObject("products").getJSONArray("results"));

                        if (json.has("regional")) {
                            config.saveRegionals(json.getJSONObject("regional").getJSONArray("results"));
                        }

                        // other_menu is saved when present; unlike the top and bottom menus, it is
                        // not removed when absent.
                        if (json.has("other_menu")) {
                            config.getPrefs().edit().putString("other_menu", json.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                        }

                        // The custom top menu is kept only when its own success flag is true;
                        // otherwise the stored value is removed, so an old menu is not reused.
                        if (json.has("top_menu") && json.getJSONObject("top_menu").getBoolean("success")) {
                            config.getPrefs().edit().putString("custom_top_menu", json.getJSONObject("top_menu").getJSONObject("results").toString()).apply();
                        } else {
                            config.getPrefs().edit().remove("custom_top_menu").apply();
                        }

                        if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                            config.getPrefs().edit().putString("custom_bottom_menu", json.getJSONObject("bottom_menu").getJSONObject("results").toString()).apply();
                        } else {
                            config.getPrefs().edit().remove("custom_bottom_menu").apply();
                        }

                        // The whole response object is handed to config, which reads the config
                        // section from it.
                        config.saveConfig(json);

                        // Below API 24 (Android N) the layout is always "list"; from API 24 on,
                        // the server's choice is used and "list" is the fallback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (json.has("product_layout")) {
                                config.saveProductLayout(json.getJSONObject("product_layout").getString("result"));
                            } else {
                                config.saveProductLayout("list");
                            }
                        } else {
                            config.saveProductLayout("list");
                        }

                        SplashData splashData = null;
                        // Splash data is built only when the section exists and reports success.
                        // timeout is in seconds, and expired is compared with Unix seconds in
                        // SplashLoader, where 0 means no expiry.
                        if (json.has("splash_screen") && json.getJSONObject("splash_screen").getBoolean("success")) {

                            JSONObject splashScreen = json.getJSONObject("splash_screen").getJSONObject("results");

                            splashData = new SplashData();
                            splashData.setImageUrl(config.resolveUrl(splashScreen.getString("image_url")));
                            splashData.setTimeout(splashScreen.getInt("timeout"));
                            splashData.setExpired(splashScreen.getInt("expired"));
                        }

                        // payments is read without a has() check, so a response missing it throws
                        // JSONException and falls to the catch, which navigates without a splash.
                        config.savePayments(json.getJSONObject("payments").getJSONArray("results"));

                        navigateNext(splashData);

                    } else {

                        // An unverified account goes to the verification screen; this activity is
                        // not finished on that path.
                        if (json.has("error_code") && json.getString("error_code").equals("unverified")) {

                            ToastHelper.makeText(context, json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
                            startActivity(new Intent(context, VerificationsActivity.class));

                        } else if (json.getString("message").startsWith("Token tidak benar")) {

                            // A message starting with this fixed text clears the stored token, and
                            // the user goes to login; showInitialScreen also sends later launches
                            // to login while the token is empty.
                            config.saveToken("");
                            goToLogin();

                        } else {

                            // Any other refusal needs the user to choose between exiting and
                            // logging in again, so the dialog cannot be dismissed without a
                            // choice.
                            new DialogBuilder(context)
                                    .setMessage(json.getString("message"))
                                    .setCancelable(false)
                                    .setNegativeButton(R.string.exit, (dialogInterface, i) -> onExitClicked(dialogInterface, i))
                                    .setPositiveButton(R.string.re_login, (dialogInterface, i) -> onReLoginClicked(dialogInterface, i))
                                    .setTitle(R.string.error)
                                    .show();
                        }
                    }
                } catch (JSONException e) {

                    // A malformed response still continues to navigation without a splash, using
                    // whatever was cached before the parse failed.
                    navigateNext(null);
                }
            }

            @Override
            public void onError(String error) {

                final DialogBuilder builder = new DialogBuilder(context);
                builder.setTitle(R.string.error);
                builder.setMessage(error);
                builder.setNegativeButton(R.string.exit, (dialogInterface, i) -> onExitClicked(dialogInterface, i));

                if (config.getRegionals().size() > 0) {
                    builder.setPositiveButton(R.string.keep_logged_in, (dialogInterface, i) -> onKeepLoggedInClicked(dialogInterface, i));
                }

                builder.setCancelable(false);

                builder.create().show();
            }

            private void onExitClicked(DialogInterface dialogInterface, int i) {

                ExitActivity.exitApp(context);
            }

            private void onKeepLoggedInClicked(DialogInterface dialogInterface, int i) {

                // Continues with the cached data and no splash.
                navigateNext(null);
            }

            private void onReLoginClicked(DialogInterface dialogInterface, int i) {

                goToLogin();
            }

        });
    }

    /**
     * Starts W38sService, then routes. With an action and data, it goes to the matching details
     * screen or to Home carrying the webview or popup payload. Without them, it shows the splash
     * through SplashLoader when splash data exists, or goes to Home directly.
     */
    private void navigateNext(SplashData splashData) {

        // The setting is read but its value is not used here.
        ((Boolean) config.getConfig("custom_contact_list", Boolean.FALSE)).booleanValue();

        Intent next;

        // The service is started on every navigation path through this method, before any routing
        // decision.
        startService(new Intent(context, W38sService.class));

        if (action != null && data != null) {
            switch (action) {
                // data must be a decimal integer here; Integer.parseInt throws
                // NumberFormatException for anything else, for example "abc".
                case "transaction_details":

                    finish();
                    next = new Intent(context, TransactionDetailsActivity.class).putExtra("id", Integer.parseInt(data));

                    break;
                case "deposit_details":

                    finish();
                    next = new Intent(context, DepositDetailsActivity.class).putExtra("id", Integer.parseInt(data));

                    break;
                // The three Home-with-payload cases start their activity and return themselves
                // instead of reaching the shared startActivity at the end.
                case "webview":

                    next = new Intent(context, HomeActivity.class).putExtra("startup", true).putExtra("webview", data);

                    startActivity(next);
                    finish();

                    return;
                case "popup_webview":

                    next = new Intent(context, HomeActivity.class).putExtra("startup", true).putExtra("popup_webview", data);

                    startActivity(next);
                    finish();

                    return;
                case "popup":

                    next = new Intent(context, HomeActivity.class).putExtra("startup", true).putExtra("popup", data);

                    startActivity(next);
                    finish();

                    return;
                // An unknown action with data still lands on Home, but without CLEAR_TASK.
                default:

                    finish();
                    next = new Intent(context, HomeActivity.class).putExtra("startup", true);

                    break;
            }
        } else {

            // The splash path returns early; navigation then happens in a SplashCallback method
            // once the image loads or fails.
            if (splashData != null) {

                splashLoader = new SplashLoader(splashData);
                splashLoader.setCallback(new SplashCallback() {

                    @Override
                    public void onSplashReady(Bitmap bitmap, int timeout, long expired) {

                        // The bitmap fades in over 300 ms; the loading and PIN views are hidden so
                        // only the splash shows.
                        splashImage.setImageBitmap(bitmap);
                        splashLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        splashLayout.setVisibility(View.VISIBLE);
                        splashImage.animate().setDuration(300).alpha(1).start();

                        progressBar.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);

                        // timeout is in seconds and becomes milliseconds here; for example, a
                        // timeout of 3 opens Home after 3000 ms.
                        new Handler().postDelayed(() -> openHome(), timeout * 1000L);
                    }

                    @Override
                    public void onSplashFailed() {

                        // Reached when the URL is empty, the splash has expired or the image fails
                        // to load; Home opens at once with the task cleared.
                        finish();
                        startActivity(new Intent(context, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }

                    private void openHome() {

                        finish();
                        startActivity(new Intent(context, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                });
                splashLoader.load();

                return;
            }

            finish();
            // The default with no deep link and no splash: Home with the task cleared.
            next = new Intent(context, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(next);
    }

    /**
     * Finishes first, so returning from login does not come back to this screen.
     */
    private void goToLogin() {

        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Caching the token means later launches skip the fetch in onCreate.
     */
    private void onTokenReceived(String token) {
        config.saveFcmToken(token);
        resumeStartup();
    }

    private void onTokenFailed(Exception e) {
        resumeStartup();
    }

    private void onFingerprintCloseClicked(View v) {
        ExitActivity.exitApp(context);
    }

    /**
     * Help offers a new login as the way out when the fingerprint cannot be used.
     */
    private void onHelpClicked(View v) {
        new DialogBuilder(context)
                .setTitle(R.string.help)
                .setMessage(getString(R.string.finger_print_help))
                .setPositiveButton(R.string.re_login, (dialogInterface, i) -> onHelpReLoginClicked(dialogInterface, i))
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> onHelpCancelClicked(dialogInterface, i))
                .show();
    }

    private void onFingerprintClicked(View v) {
        startFingerprintAuth();
    }

    private void onHelpReLoginClicked(DialogInterface dialogInterface, int i) {
        finish();
        startActivity(new Intent(context, LoginActivity.class));
    }

    private static void onHelpCancelClicked(DialogInterface dialogInterface, int i) {
    }

    /**
     * Plain string equality with the locally stored PIN, with no server call. A match hides the
     * keyboard and starts loading 200 ms later; a mismatch flashes the boxes red and shakes the
     * error view.
     */
    private void onPinCompleted(String pin, OtpView otpView, TextView error, String verificationCode) {

        if (verificationCode.equals(pin)) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

            // getSystemService can return null, so the keyboard is hidden only when the manager
            // exists.
            if (imm != null) {
                imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
            }

            // Loading starts 200 ms after the keyboard is told to hide.
            new Handler().postDelayed(() -> onPinVerified(), 200);

        } else {

            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));

            new Handler().postDelayed(() -> resetOtp(otpView), 500);

            // No text is set here, so the error view shows whatever text its layout defines.
            error.setVisibility(View.VISIBLE);
            error.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));

            new Handler().postDelayed(() -> hideError(error), 1500);
        }
    }

    /**
     * The same transition as a server-accepted PIN: the loading view is shown and the batched
     * request follows once the layout is measured.
     */
    private void onPinVerified() {

        progressBar.setVisibility(View.VISIBLE);
        splashLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);

        awaitLayoutThenLoad();
    }

    /**
     * Clears the entry and restores the normal colour and background after the red flash.
     */
    private void resetOtp(OtpView otpView) {

        otpView.setText("");
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    /**
     * Static, because it touches only the view passed in.
     */
    private static void hideError(TextView error) {

        error.clearAnimation();
        error.setVisibility(View.GONE);
    }

    /**
     * Same toggle logic as toggleMaskVisibility, used in local PIN mode.
     */
    private void toggleMaskState(MaterialButton b, OtpView otpView, View v) {

        if (b.getText().toString().equalsIgnoreCase(getString(R.string.show))) {

            otpView.setMaskingChar(null);
            b.setText(R.string.hide);

        } else {

            otpView.setMaskingChar("\u25CF");
            b.setText(R.string.show);
        }
    }

    private void onFingerprintIconClicked(View v) {
        startFingerprintAuth();
    }

    private void onPinCloseClicked(View v) {
        ExitActivity.exitApp(context);
    }

    /**
     * Logging in again is the only recovery from a forgotten PIN that this screen offers.
     */
    private void onPinForgotClicked(View v) {
        new DialogBuilder(context)
                .setTitle(R.string.forgot_pin)
                .setMessage(getString(R.string.reset_pin_message))
                .setPositiveButton(R.string.re_login, (dialogInterface, i) -> onPinReLoginClicked(dialogInterface, i))
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> onPinCancelClicked(dialogInterface, i))
                .show();
    }

    private void onPinReLoginClicked(DialogInterface dialogInterface, int i) {
        finish();
        startActivity(new Intent(context, LoginActivity.class));
    }

    private static void onPinCancelClicked(DialogInterface dialogInterface, int i) {
    }

    /**
     * Splash settings parsed from the server. timeout is in seconds; expired is in Unix seconds,
     * with 0 meaning it never expires.
     */
    private static class SplashData {

        private String imageUrl;
        private int timeout;
        private long expired;

        String getImageUrl() {
            return this.imageUrl;
        }

        void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        int getTimeout() {
            return this.timeout;
        }

        void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        long getExpired() {
            return this.expired;
        }

        void setExpired(long expired) {
            this.expired = expired;
        }
    }

    /**
     * Loads the splash bitmap and reports through SplashCallback. setCallback must be called
     * before load, because both branches call the callback without a null check.
     */
    static class SplashLoader {

        private final SplashData splashData;
        private SplashCallback callback;
        private Target target;

        SplashLoader(SplashData splashData) {

            this.splashData = splashData;
        }

        void setCallback(SplashCallback callback) {

            this.callback = callback;
        }

        void load() {

            // Loads only for a non-empty URL that has not expired. For example, expired 0 always
            // loads; with expired 1000, a current Unix time of 999 loads and 1001 goes to
            // onSplashFailed.
            if (!splashData.getImageUrl().isEmpty() && (splashData.getExpired() == 0 || splashData.getExpired() >= (System.currentTimeMillis() / 1000))) {

                // Picasso keeps only a weak reference to a Target, so the loader holds this one
                // until either method has run.
                Picasso.get()
                        .load(splashData.getImageUrl())
                        .into(target = new Target() {

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                callback.onSplashFailed();
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                // Passes the stored timeout and expiry along with the decoded
                                // bitmap.
                                callback.onSplashReady(bitmap, splashData.getTimeout(), splashData.getExpired());
                            }

                        });
            } else {

                callback.onSplashFailed();
            }
        }
    }

    /**
     * Receives the result of SplashLoader.load: the bitmap with its display timeout in seconds, or
     * a failure when no image can be shown.
     */
    interface SplashCallback {
        void onSplashReady(Bitmap bitmap, int timeout, long expired);

        void onSplashFailed();
    }
}
