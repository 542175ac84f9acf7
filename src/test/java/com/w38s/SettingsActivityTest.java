/*
 * Exercises the settings screen against the server run by the AppDriver rule. It covers changing
 * and resetting the PIN, server-defined settings that need the PIN before they are saved, the
 * transaction-PIN, fingerprint and order-verification switches, the password row, the print
 * header, and rebuilding the screen after a recreate or a refused session. setUp signs in before
 * every test, and open() launches the activity and keeps its fragment once the preferences exist.
 * Most flows pass through the PIN sheet: pinSheet finds it, typePin enters a code and waits for an
 * outcome, and editText drives an EditTextPreference dialog.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.vmd.vandopulsa.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashSet;
import java.util.List;

import app.model.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Assigned by open() inside its wait condition. Each later open() replaces it, so after
     * reopening, preferences must be read from the new fragment.
     */
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() throws Exception {
        app.signIn("budi");
    }

    private void open(Intent intent) throws Exception {
        SettingsActivity activity = app.launch(SettingsActivity.class, intent);
        // The assignment inside the lambda keeps the latest lookup. The wait ends only once the
        // fragment exists and has built pref_otp, which serves as the sign that the preference
        // tree is filled in.
        assertTrue(app.waitFor(() -> (fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)) != null && fragment.findPreference("pref_otp") != null));
    }

    /**
     * Depth-first search by title that checks a group's children before the group's own title, so
     * a nested match wins over its parent. Returns null when nothing matches. For example, a
     * category titled "Toko" is returned itself when none of its children shares that title.
     */
    private Preference pref(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            Preference found = p instanceof PreferenceGroup ? pref((PreferenceGroup) p, title) : null;
            if (found != null || title.contentEquals(p.getTitle())) return found != null ? found : p;
        }
        return null;
    }

    private Dialog pinSheet() throws Exception {
        // The latest dialog must be showing and hold otp_view, so an alert dialog on top keeps the
        // wait going.
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.otp_view) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the PIN sheet on top and waits until the sheet closes or shows an error. */
    private Dialog typePin(String pin) throws Exception {
        Dialog sheet = pinSheet();
        ((EditText) sheet.findViewById(R.id.otp_view)).setText(pin);
        assertTrue(app.waitFor(() -> !sheet.isShowing() || sheet.findViewById(R.id.error).getVisibility() == View.VISIBLE));
        // The sheet is returned even when closed, so callers can still read its error view or
        // title, as the confirmation step does.
        return sheet;
    }

    /**
     * Opens the preference dialog, types into the platform field android.R.id.edit, and confirms.
     * Whether the value sticks is left to the caller, since some settings then ask for a PIN.
     */
    private void editText(EditTextPreference preference, String text) throws Exception {
        preference.performClick();
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changePinStepsThroughCurrentNewConfirm() throws Exception {
        open(new Intent());
        // The sheets come in order: current PIN "1234", new PIN "5678", then the confirmation.
        pref(fragment.getPreferenceScreen(), fragment.getString(R.string.change_pin)).performClick();
        typePin("1234");
        typePin("5678");
        // A mismatched confirmation "9999" shows incorrect_confirm_pin without closing, so the
        // next typePin reuses this same sheet.
        Dialog confirm = typePin("9999");
        TextView error = confirm.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(fragment.getString(R.string.incorrect_confirm_pin), error.getText().toString());
        // The field is expected to empty after the error, so the retry starts from a blank entry.
        assertTrue(app.waitFor(() -> ((EditText) confirm.findViewById(R.id.otp_view)).length() == 0));
        typePin("5678");
        assertTrue(app.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("PIN berhasil diubah", ShadowToast.getTextOfLatestToast());
        // The server's user record proves the change reached the backend, not only the toast.
        assertEquals("5678", app.server.user("budi").getString("pin"));
    }

    @Test
    public void forgotPinSetsNewPinWithSentCode() throws Exception {
        // The edit-pin extra opens the PIN sheet at once, so its forgot_pin link can be clicked
        // without tapping the row.
        open(new Intent().putExtra("action", "edit-pin"));
        ShadowDialog.getLatestDialog().findViewById(R.id.forgot_pin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Kode verifikasi telah dikirim ke budi@example.com", ShadowToast.getTextOfLatestToast());
        // The code the server generated is read from its user record under pin_code. The two
        // typePin calls that follow enter the new PIN and its confirmation.
        Dialog code = typePin(app.server.user("budi").getString("pin_code"));
        assertEquals(fragment.getString(R.string.verification_code), ((TextView) code.findViewById(R.id.title)).getText().toString());
        typePin("4321");
        typePin("4321");
        assertTrue(app.waitFor(() -> "PIN berhasil diubah".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("4321", app.server.user("budi").getString("pin"));
    }

    @Test
    public void pinVerifiedServerSettingIsSavedOnlyWithTheRightPin() throws Exception {
        // Edits the seeded server settings before the screen is built: item 5 of layout group 1 is
        // flagged pinVerification. The assertions below rely on that group being titled "Toko" and
        // on that item being the store-name setting.
        JSONArray toko = app.seed().getJSONObject("settings").getJSONArray("layout").getJSONObject(1).getJSONArray("items");
        toko.getJSONObject(5).put("pinVerification", true);
        open(new Intent());
        assertTrue(pref(fragment.getPreferenceScreen(), "Toko") instanceof PreferenceCategory);
        EditTextPreference storeName = fragment.findPreference("custom_set_store_name");
        editText(storeName, "Toko Budi");
        // Closing the PIN sheet cancels the save, and the empty text shows that the value is only
        // written after a PIN check.
        pinSheet().findViewById(R.id.close).performClick();
        assertEquals("", storeName.getText());
        editText(storeName, "Toko Budi");
        // A wrong PIN gives the server's error toast and again leaves the value unchanged.
        typePin("9999");
        assertTrue(app.waitFor(() -> "PIN salah".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", storeName.getText());
        editText(storeName, "Toko Budi");
        typePin("1234");
        assertTrue(app.waitFor(() -> "Pengaturan disimpan".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(storeName.isEnabled());

        // A fresh fragment still shows "Toko Budi", so the save outlived the widget that made it.
        open(new Intent());
        assertEquals("Toko Budi", ((EditTextPreference) fragment.findPreference("custom_set_store_name")).getText());

        // A multi-select is sent comma-joined, with the PIN as without it.
        fragment.findPreference("custom_set_notify_via").callChangeListener(new LinkedHashSet<>(List.of("email", "sms")));
        // callChangeListener hands the set straight to the listener without any dialog.
        // LinkedHashSet keeps "email" before "sms", which the joined "email,sms" depends on.
        typePin("1234");
        // stored is fetched once and then polled, so the check relies on the server writing into
        // this same seed object.
        JSONObject stored = app.seed().getJSONObject("settings").getJSONObject("users").getJSONObject("budi");
        assertTrue(app.waitFor(() -> "email,sms".equals(stored.optString("notify_via"))));
    }

    @Test
    public void screenIsBuiltAfterAFailedLoadAndAgainWhenRecreated() throws Exception {
        // Built outside app.launch and then recreated. The fragment found afterwards is the
        // restored one, and it must still fill in pref_otp.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup();
        screen.recreate();
        PreferenceFragmentCompat restored = (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertTrue(app.waitFor(() -> restored.findPreference("pref_otp") != null));

        // A session the server refuses: the account can't be loaded, the screen is built all the same.
        ConfigStore.getInstance(RuntimeEnvironment.getApplication()).saveToken("kedaluwarsa");
        SettingsActivity refused = app.launch(SettingsActivity.class, new Intent());
        // Once the pending requests have been awaited, the password row must still be present even
        // though the account could not be loaded.
        app.awaitRequests();
        fragment = (PreferenceFragmentCompat) refused.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertTrue(pref(fragment.getPreferenceScreen(), fragment.getString(R.string.password)) != null);
    }

    @Test
    public void trxPinSwitchFlipsOnlyWhenServerAccepts() throws Exception {
        open(new Intent());
        SwitchPreferenceCompat trx = fragment.findPreference("pref_use_pin_trx");
        // A wrong PIN leaves the switch off. Only the accepted PIN turns it on, and the checked
        // state is also written to shared preferences under the same key.
        trx.performClick();
        typePin("9999");
        assertTrue(app.waitFor(() -> "PIN salah".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(trx.isChecked());
        trx.performClick();
        typePin("1234");
        assertTrue(app.waitFor(trx::isChecked));
        assertTrue(fragment.getPreferenceManager().getSharedPreferences().getBoolean("pref_use_pin_trx", false));
    }

    @Test
    public void fingerprintSwitchNeedsBiometricsAndFlipsOnSuccess() throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // The Robolectric shadow decides what BiometricManager reports. With no authentication
        // available, the fingerprint row comes up disabled.
        biometrics.setCanAuthenticate(false);
        open(new Intent());
        assertFalse(fragment.findPreference("pref_fingerprint").isEnabled());

        biometrics.setCanAuthenticate(true);
        // A fresh screen is opened after changing the shadow rather than reusing the earlier
        // fragment.
        open(new Intent());
        SwitchPreferenceCompat fingerprint = fragment.findPreference("pref_fingerprint");
        assertTrue(fingerprint.isEnabled());
        fingerprint.performClick();
        assertTrue(app.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        // Completes the prompt successfully. The switch and its preference are expected to flip
        // only after this.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(app.waitFor(fingerprint::isChecked));
        assertTrue(fragment.getPreferenceManager().getSharedPreferences().getBoolean("pref_fingerprint", false));
    }

    @Test
    public void securitySwitchUpdatesServerAndPasswordRowOpensItsScreen() throws Exception {
        open(new Intent());
        SwitchPreference verify = fragment.findPreference("pref_order_verify");
        assertFalse(verify.isChecked());
        verify.performClick();
        // The switch is disabled right after the click and enabled again once the server answers.
        assertFalse(verify.isEnabled());
        assertTrue(app.waitFor(verify::isEnabled));

        open(new Intent());
        // A fresh screen reads the switch as checked, so the change reached stored state and not
        // only the widget.
        assertTrue(((SwitchPreference) fragment.findPreference("pref_order_verify")).isChecked());
        pref(fragment.getPreferenceScreen(), fragment.getString(R.string.password)).performClick();
        assertTrue(app.follow() instanceof com.w38s.settings.PasswordActivity);
    }

    @Test
    public void printHeaderIsWhatTheReceiptDialogShows() throws Exception {
        open(new Intent());
        EditTextPreference header = fragment.findPreference("print_header");
        editText(header, "Toko Budi");
        // The summary follows the stored header text.
        assertTrue(app.waitFor(() -> "Toko Budi".contentEquals(header.getSummary())));

        // Bluetooth scan and connect permissions are granted before menu item 1 opens the print
        // dialog, and the header saved here must appear in that dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The transaction is passed inline through the data extra instead of by id.
        TransactionDetailsActivity details = app.launch(TransactionDetailsActivity.class, new Intent()
                .putExtra("data", "{\"transaction_details\":{\"success\":true,\"results\":{\"details\":[[\"Produk\",\"Pulsa\"]]}}}"));
        shadowOf(details).clickMenuItem(1);
        assertTrue(AppDriver.visibleTexts(ShadowDialog.getLatestDialog()).contains("Toko Budi"));
    }
}
