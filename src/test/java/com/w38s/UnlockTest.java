/*
 * Covers the unlock step at startup: a PIN checked by the server when pref_use_pin_app is set, a
 * PIN saved on the device, fingerprint unlock through Robolectric's biometric shadows, the PIN
 * screen's buttons, and the routes taken when startup fails. Each test prepares stored state
 * through app.signIn, launches StartupActivity and follows the next activity.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mukesh.OtpView;
import com.vmd.vandopulsa.R;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void serverPinShowsTheServerErrorThenUnlocks() throws Exception {
        // max_pin_length 6 in the stored config allows six digits. A full six-digit entry is
        // checked without the done action, as the first attempt shows.
        app.signIn("budi").getPrefs().edit().putBoolean("pref_use_pin_app", true).putString("config", "{\"max_pin_length\":6}").apply();
        StartupActivity startup = app.launch(StartupActivity.class, new Intent());
        OtpView otp = startup.findViewById(R.id.otp_view);
        TextView error = startup.findViewById(R.id.error);

        otp.setText("999999");
        assertTrue(app.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals("PIN salah", error.getText().toString());
        // After the server's error, the field empties and the error hides again.
        assertTrue(app.waitFor(() -> otp.getText().length() == 0 && error.getVisibility() == View.GONE));

        otp.setText("123");
        otp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Three digits with done leave no dialog showing, while four digits with done go on to
        // Home.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        otp.setText("1234");
        otp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(app.follow() instanceof HomeActivity);
    }

    @Test
    public void localPinIsCheckedOnTheDeviceThenTheSplashLeadsHome() throws Exception {
        app.signIn("sari").savePinApp("2468");
        StartupActivity startup = app.launch(StartupActivity.class, new Intent());
        OtpView otp = startup.findViewById(R.id.otp_view);
        TextView error = startup.findViewById(R.id.error);

        otp.setText("1111");
        // The device-side check reports the error right after the entry, with no wait for a
        // response.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(startup.getString(R.string.error), error.getText().toString());
        assertTrue(app.waitFor(() -> otp.getText().length() == 0));

        otp.setText("2468");
        ImageView splash = startup.findViewById(R.id.imageView);
        // A collection while the image loads must not lose the splash's Picasso Target.
        assertTrue(app.waitFor(() -> {
            // Forces a collection on every poll, so the image must still arrive while unreferenced
            // objects are being reclaimed.
            System.gc();
            return splash.getDrawable() instanceof BitmapDrawable && startup.findViewById(R.id.splashLayout).getVisibility() == View.VISIBLE;
        }));
        assertTrue(app.follow() instanceof HomeActivity);
    }

    @Test
    public void fingerprintUnlocks() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Fingerprint unlock needs both the shadow reporting biometrics available and
        // pref_fingerprint set.
        app.signIn("sari").getPrefs().edit().putBoolean("pref_fingerprint", true).apply();
        app.launch(StartupActivity.class, new Intent());

        assertTrue(app.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(app.follow() instanceof HomeActivity);
    }

    @Test
    public void pinScreenButtonsMaskExitAndOfferReLogin() throws Exception {
        app.signIn("budi").getPrefs().edit().putBoolean("pref_use_pin_app", true).apply();
        StartupActivity startup = app.launch(StartupActivity.class, new Intent());
        Button mask = startup.findViewById(R.id.maskButton);

        mask.performClick();
        // The first press relabels the button to hide, and the second press turns it back to show.
        assertEquals(startup.getString(R.string.hide), mask.getText().toString());
        mask.performClick();
        assertEquals(startup.getString(R.string.show), mask.getText().toString());

        startup.findViewById(R.id.close).performClick();
        // close starts ExitActivity.
        assertEquals(ExitActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());

        startup.findViewById(R.id.forgot_pin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow() instanceof LoginActivity);
    }

    @Test
    public void startupFailuresFollowTheServerAnswer() throws Exception {
        // For this unverified account, startup routes to verifications and toasts the server's
        // message.
        app.signIn("eko");
        app.launch(StartupActivity.class, new Intent());
        assertTrue(app.follow() instanceof VerificationsActivity);
        assertEquals("Silakan verifikasi akun kamu terlebih dahulu", ShadowToast.getTextOfLatestToast());

        ConfigStore config = app.signIn("sari");
        // A token the server refuses sends startup to login and leaves the stored token empty.
        config.saveToken("kedaluwarsa");
        app.launch(StartupActivity.class, new Intent());
        assertTrue(app.follow() instanceof LoginActivity);
        assertEquals("", config.getToken());

        // Regional data is saved before the server stops. With no server, startup shows an alert
        // whose negative button reads exit, and its positive button still leads to Home.
        app.signIn("sari").saveRegionals(new JSONArray("[{\"id\":31,\"name\":\"DKI Jakarta\",\"cities\":[]}]"));
        app.server.stop();
        app.launch(StartupActivity.class, new Intent());
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // app.current supplies the exit string, so the label is compared in the screen that is
        // showing.
        assertEquals(app.current.getString(R.string.exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow() instanceof HomeActivity);
        assertFalse(dialog.isShowing());
    }
}
