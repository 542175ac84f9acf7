/*
 * Carries a pending text change of a server-defined item through the PIN dialog, holding exactly
 * what SettingsFragment.saveSettingRemote needs. Submitting a PIN closes the dialog and sends the
 * text with that PIN. Cancelling resets the text to the item's defaultValue, then closes the
 * dialog.
 */
package app.settings;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.PinVerifyDialog;

class EditTextChangeConfirm implements PinVerifyDialog.PinListener {
    final SettingsFragment settingsFragment;
    final EditTextPreference preference;
    final String key;
    final JSONObject object;
    /**
     * The text the user typed, sent unchanged through toString.
     */
    final Object value;
    final boolean refresh;
    final Preference fallbackPreference;

    EditTextChangeConfirm(SettingsFragment settingsFragment, EditTextPreference preference, String key, JSONObject object, Object value, boolean refresh, Preference fallbackPreference) {
        this.settingsFragment = settingsFragment;
        this.preference = preference;
        this.key = key;
        this.object = object;
        this.value = value;
        this.refresh = refresh;
        this.fallbackPreference = fallbackPreference;
    }

    @Override
    public void onPinSubmitted(PinVerifyDialog dialog, String pin) {
        dialog.dismissDialog();
        settingsFragment.saveSettingRemote(preference, key, object, value.toString(), pin, refresh, null);
    }

    @Override
    public void onCancelled(PinVerifyDialog dialog) {
        // The change listener already put the new text into the preference, so cancelling
        // reapplies the item's defaultValue to undo it; a malformed item is only logged.
        try {
            settingsFragment.applyPreferenceOptions(fallbackPreference, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismissDialog();
    }
}
