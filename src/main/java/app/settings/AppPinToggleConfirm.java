/*
 * Handles the PIN dialog opened when the pref_use_pin_app switch is toggled. A submitted PIN
 * closes the dialog and asks SettingsFragment to send the opposite of the switch's current state
 * along with that PIN. Cancelling only closes the dialog, so the switch keeps its state.
 */
package app.settings;

import androidx.preference.SwitchPreferenceCompat;

import app.checkout.PinVerifyDialog;

class AppPinToggleConfirm implements PinVerifyDialog.PinListener {
    final SettingsFragment settingsFragment;
    final SwitchPreferenceCompat switchPreference;

    AppPinToggleConfirm(SettingsFragment settingsFragment, SwitchPreferenceCompat switchPreference) {
        this.settingsFragment = settingsFragment;
        this.switchPreference = switchPreference;
    }

    @Override
    public void onPinSubmitted(PinVerifyDialog dialog, String pin) {
        dialog.dismissDialog();
        settingsFragment.submitToggleSetting(switchPreference, pin);
    }

    @Override
    public void onCancelled(PinVerifyDialog dialog) {
        dialog.dismissDialog();
    }
}
