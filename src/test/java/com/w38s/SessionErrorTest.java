/*
 * Checks how session errors become alert dialogs. An unverified account opening the account screen
 * gets a dialog whose positive button leads to verifications. A blocked-account error shows a
 * title and the message taken from the stored config, with a button back to login. Each test
 * follows the button with app.follow to see which activity starts next.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.vmd.vandopulsa.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.checkout.SessionErrorDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionErrorTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void unverifiedAccountErrorOffersVerifications() throws Exception {
        app.signIn("eko");
        AccountActivity account = app.launch(AccountActivity.class, new Intent());
        // The dialog only appears once the account request has answered, so the test waits for an
        // AlertDialog carrying the verification text.
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AppDriver.visibleTexts(ShadowDialog.getLatestDialog()).contains("Silakan verifikasi akun kamu terlebih dahulu")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(account.getString(R.string.verifications), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow() instanceof VerificationsActivity);
    }

    @Test
    public void blockedAccountShowsItsTitleAndConfiguredMessageAndReLogin() throws Exception {
        LoginActivity login = app.launch(LoginActivity.class, new Intent());
        // The config preference holds a JSON object, and its account_blocked_message becomes the
        // dialog's body.
        app.signIn("sari").getPrefs().edit().putString("config", "{\"account_blocked_message\":\"Hubungi admin\"}").apply();
        // Called directly with the login screen as host, so the dialog comes from the stored
        // config rather than from a request.
        SessionErrorDialog.showErrorDialog(login, "Akun anda diblokir", true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTexts(dialog).containsAll(List.of("Pemblokiran", "Hubungi admin")));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow() instanceof LoginActivity);
    }
}
