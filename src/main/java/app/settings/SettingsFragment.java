/*
 * Builds and drives a settings screen that mixes built-in sections (PIN and fingerprint, receipt
 * printing, account security) with categories described by server JSON. On creation it either uses
 * the account and section order it was given or fetches both in one request, and
 * rebuildSettingsScreen then fills the screen in settingsOrder. Server-defined rows never let the
 * framework store a value: their change listeners set the widget themselves, optionally wait for a
 * PIN dialog, and call saveSettingRemote. That method reverts the widget from the item JSON on
 * refusal and may rebuild the screen with the order the server returns.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.checkout.PinManager;
import app.checkout.PinVerifyDialog;
import app.model.Account;
import app.model.ConfigStore;

import com.vmd.vandopulsa.R;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import common.StringUtils;

import loading.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import utils.ToastHelper;

public class SettingsFragment extends PreferenceFragmentCompat {
    ApiClient apiClient;
    /**
     * Source of request parameters, API URLs, the host name and the shared preferences this screen
     * reads and clears.
     */
    ConfigStore appSession;
    /**
     * Host activity, from the constructor or from onAttach; every preference and dialog here is
     * created with it.
     */
    Activity activity;
    /**
     * Account whose security options fill the security section; when it is null that section shows
     * only the password row.
     */
    Account account;
    /**
     * Sections in display order. Each element is either a built-in section name, where a leading
     * underscore hides that section, or a JSON object describing a custom category. It is replaced
     * by the server's results after a successful load or save.
     */
    JSONArray settingsOrder;
    ImagePreference logoPreference;
    /**
     * Image picker registered in onCreatePreferences; its result goes to setLogoFromUri.
     */
    ActivityResultLauncher logoPicker;
    /**
     * Shared by every row bound through bindPreferenceSummary, so their summaries follow their
     * values.
     */
    Preference.OnPreferenceChangeListener valueChangeListener = (preference, value) -> applyPreferenceValue(preference, value);
    /**
     * A null or malformed order leaves settingsOrder null; onCreatePreferences then fetches both
     * order and account instead of building at once.
     */
    public SettingsFragment(Activity activity, Account account, String settingsOrderJson){
        this.activity = activity;
        this.appSession = ConfigStore.getInstance(getContext());
        this.apiClient = new ApiClient(activity);
        this.account = account;

        if (settingsOrderJson != null) {
            try {
                this.settingsOrder = new JSONArray(settingsOrderJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For the framework, which re-creates the fragment with this constructor after a
     * configuration change or process restore; onAttach then takes its host as the activity, and
     * the account and order are loaded anew.
     */
    public SettingsFragment() {
        this(null, null, null);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only fills the gap left by the no-argument constructor; an activity passed in explicitly
        // is kept.
        if (activity == null) activity = (Activity) context;
    }

    /**
     * Returns true, so the framework stores the new value. For a ListPreference the summary
     * becomes the label of the chosen value: with entries A, B and values a, b, the value b has
     * index 1, so the summary is B, and a value not in the list gives an empty summary. An
     * EditTextPreference shows the raw text; any other type is left untouched.
     */
    private static boolean applyPreferenceValue(Preference preference, Object value) {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            stringValue = index >= 0 ? listPreference.getEntries()[index].toString() : "";
        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }

        preference.setSummary(stringValue);
        return true;
    }

    /**
     * A null uri, which the picker returns when nothing is chosen, changes nothing.
     */
    private void setLogoFromUri(Uri uri) {
        if (uri == null) {
            return;
        }

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
            // Width over height keeps the aspect ratio when scaling. A 1000×500 image gives a
            // ratio of 2.0, so the preview becomes 252×126 and the stored logo 320×160.
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();

            Bitmap preview = Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / ratio), false);
            Bitmap logo = Bitmap.createScaledBitmap(bitmap, 320, Math.round(320 / ratio), false);

            // Stores the 320-wide copy as Base64 PNG under "logo" and turns logo printing on in
            // the same edit, so both change together.
            appSession.getPrefs().edit()
                    .putBoolean("print_use_logo", true)
                    .putString("logo", encodeBitmapBase64(logo))
                    .apply();
            logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)), true);
            logoPreference.setPreviewBitmap(preview, true);
        } catch (IOException e) {
            // An unreadable image is only logged; the stored logo and the preview stay as they
            // were.
            e.printStackTrace();
        }
    }

    /**
     * Returning false from a click listener leaves the framework's default click handling in
     * place.
     */
    private boolean openChangePinDialog(Preference preference){
        new PinManager(activity).openNewPinDialog();
        return false;
    }

    /**
     * Returns false, so the switch keeps its old state; it flips only in handleToggleResponse,
     * after the PIN is entered and the server accepts the change.
     */
    private boolean onTrxPinToggled(SwitchPreferenceCompat switchPreference, Preference p, Object v) {
        new PinVerifyDialog(activity)
                .setListener(new TrxPinToggleConfirm(this, switchPreference))
                .show();
        return false;
    }

    /**
     * Same flow as onTrxPinToggled, for the pref_use_pin_app switch.
     */
    private boolean onAppPinToggled(SwitchPreferenceCompat switchPreference, Preference p, Object v) {
        new PinVerifyDialog(activity)
                .setListener(new AppPinToggleConfirm(this, switchPreference))
                .show();
        return false;
    }


    /**
     * Fingerprint is gated by a biometric prompt instead of a PIN; the switch and the stored flag
     * flip only when authentication succeeds.
     */
    private boolean onFingerprintToggled(SwitchPreferenceCompat switchPreference, Preference p, Object v) {
        showBiometricPrompt(switchPreference);
        return false;
    }

    private boolean openPasswordActivity(Preference preference){
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }

    /**
     * All three security handlers follow one pattern. Each sets the new value on the widget by
     * hand, removes any value kept under its key in the session preferences, and sends all three
     * current values, because pushSecuritySettings always submits the full set. Returning false
     * keeps the framework from storing the value itself.
     */
    private boolean onOtpMethodChanged(ListPreference otpPreference, String[] otpMethodLabels, String[] otpMethodValues, SwitchPreference loginNotifyPreference, SwitchPreference orderVerifyPreference, Preference p, Object v) {
        otpPreference.setValue(v.toString());
        // The label is found by the value's position in otpValues: "sms" is at index 1, so the
        // summary becomes the second label.
        otpPreference.setSummary(otpMethodLabels[Arrays.asList(otpMethodValues).indexOf(v.toString())]);
        appSession.getPrefs().edit().remove(otpPreference.getKey()).apply();
        pushSecuritySettings(otpPreference, otpPreference.getValue(), loginNotifyPreference.isChecked(), orderVerifyPreference.isChecked());
        return false;
    }

    private boolean onLoginNotifyChanged(SwitchPreference loginNotifyPreference, ListPreference otpPreference, SwitchPreference orderVerifyPreference, Preference p, Object b) {
        // Set before pushSecuritySettings reads isChecked, so the request carries the new state.
        loginNotifyPreference.setChecked((Boolean) b);
        appSession.getPrefs().edit().remove(loginNotifyPreference.getKey()).apply();
        pushSecuritySettings(loginNotifyPreference, otpPreference.getValue(), loginNotifyPreference.isChecked(), orderVerifyPreference.isChecked());
        return false;
    }

    private boolean onOrderVerifyChanged(SwitchPreference orderVerifyPreference, ListPreference otpPreference, SwitchPreference loginNotifyPreference, Preference p, Object b) {
        orderVerifyPreference.setChecked((Boolean) b);
        appSession.getPrefs().edit().remove(orderVerifyPreference.getKey()).apply();
        pushSecuritySettings(orderVerifyPreference, otpPreference.getValue(), loginNotifyPreference.isChecked(), orderVerifyPreference.isChecked());
        return false;
    }

    /**
     * Runs after the PIN is entered. The change listener returned false, so the switch still shows
     * its old state, and the value sent is the opposite: a checked switch sends "0", an unchecked
     * one "1". Passing a callback makes saveSettingRemote hand the raw response to
     * handleToggleResponse and skip its own handling, which is why no item JSON is needed here.
     */
    final void submitToggleSetting(SwitchPreferenceCompat switchPreference, String pin) {
        String key = switchPreference.getKey();
        String value = switchPreference.isChecked() ? "0" : "1";
        saveSettingRemote(switchPreference, key, null, value, pin, false, response -> handleToggleResponse(switchPreference, response));
    }

    /**
     * Flips the stored flag and the switch together only when both the outer success and the
     * settings-level success are true. Any server message is shown as a success or error toast. A
     * response without a settings object, or one that fails to parse, leaves the switch unchanged.
     */
    private void handleToggleResponse(SwitchPreferenceCompat switchPreference, String response) {
        try {
            JSONObject result = new JSONObject(response);
            if (result.getBoolean("success") && result.has("settings")) {
                if (result.getJSONObject("settings").getBoolean("success")) {
                    appSession.getPrefs().edit().putBoolean(switchPreference.getKey(), !switchPreference.isChecked()).apply();
                    switchPreference.setChecked(!switchPreference.isChecked());
                    if (result.getJSONObject("settings").has("message") && !result.getJSONObject("settings").getString("message").isEmpty()) {
                        ToastHelper.makeText(getContext(), result.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                    }
                } else if (result.getJSONObject("settings").has("message") && !result.getJSONObject("settings").getString("message").isEmpty()) {
                    ToastHelper.makeText(getContext(), result.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the changed row while the request runs and re-enables it on either outcome. The
     * booleans are encoded differently per field: login notify is sent as "1" or "0", order
     * verification as "yes" or "no".
     */
    private void pushSecuritySettings(Preference p, String otpMethod, boolean loginNotify, boolean orderVerify) {
        p.setEnabled(false);

        Map<String, String> params = appSession.buildRequestParams();
        params.put("otp", otpMethod);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", orderVerify ? "yes" : "no");

        apiClient.request(appSession.buildApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseJson) {
                p.setEnabled(true);
                try {
                    JSONObject result = new JSONObject(responseJson);
                    // A refusal is reported only by a toast; the widgets keep the values the user
                    // chose.
                    if (!result.getBoolean("success")) {
                        ToastHelper.makeText(getContext(), result.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                p.setEnabled(true);
                ToastHelper.makeText(getContext(), message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    /**
     * Resets a row to what the item JSON describes: the choices come from items as label/value
     * pairs, and the selection from defaultValue. It is used both when building server-defined
     * rows and to undo a change that was cancelled or refused. Null data does nothing; a missing
     * field throws JSONException to the caller.
     */
    final void applyPreferenceOptions(Preference pref, JSONObject data) throws JSONException {
        if (data == null) {
            return;
        }

        // DropDownPreference is a subclass of ListPreference, so it must be tested before the
        // ListPreference branch or it would be handled there.
        if (pref instanceof DropDownPreference) {
            DropDownPreference dropDown = (DropDownPreference) pref;
            JSONArray items = data.getJSONArray("items");
            // An empty items array leaves the current entries and value untouched.
            if (items.length() == 0) {
                return;
            }

            String[] entries = new String[items.length()];
            String[] values = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                entries[i] = item.getString("label");
                values[i] = item.getString("value");
            }

            dropDown.setEntries(entries);
            dropDown.setEntryValues(values);
            dropDown.setValue(data.getString("defaultValue"));
            return;
        }

        // Both the default and the current state come from defaultValue, read as a boolean.
        if (pref instanceof SwitchPreference) {
            SwitchPreference switchPref = (SwitchPreference) pref;
            boolean defaultValue = data.getBoolean("defaultValue");
            switchPref.setDefaultValue(defaultValue);
            switchPref.setChecked(data.getBoolean("defaultValue"));
            return;
        }

        if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref;
            boolean defaultValue = data.getBoolean("defaultValue");
            checkBoxPref.setDefaultValue(defaultValue);
            checkBoxPref.setChecked(data.getBoolean("defaultValue"));
            return;
        }

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            JSONArray items = data.getJSONArray("items");
            if (items.length() <= 0) {
                return;
            }

            String[] entries = new String[items.length()];
            String[] values = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                entries[i] = item.getString("label");
                values[i] = item.getString("value");
            }

            listPref.setEntries(entries);
            listPref.setEntryValues(values);
            listPref.setValue(data.getString("defaultValue"));
            return;
        }

        if (pref instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) pref;
            JSONArray items = data.getJSONArray("items");
            // defaultValue holds the selected values separated by commas: "a,c" selects a and c.
            // Unlike the list branches, an empty items array is not skipped.
            HashSet<String> defaultValues = new HashSet<>(Arrays.asList(data.getString("defaultValue").split(",")));

            String[] entries = new String[items.length()];
            String[] values = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                entries[i] = item.getString("label");
                values[i] = item.getString("value");
            }

            multiSelectPref.setEntries(entries);
            multiSelectPref.setEntryValues(values);
            multiSelectPref.setValues(defaultValues);
            return;
        }

        // An edit-text row takes its initial text straight from defaultValue.
        if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).setText(data.getString("defaultValue"));
        }
    }

    /**
     * Click handler for url rows; the session opens the link.
     */
    private boolean openUrlPreference(String targetUrl, Preference preference){
        appSession.openLink(targetUrl);
        return false;
    }

    /**
     * Builds a server-defined list row; an item with no choices adds nothing. The preference key
     * is the server key with a "custom_set_" prefix, while saveSettingRemote sends the bare server
     * key. pinVerification and refreshOnChange are optional and count as false when missing.
     */
    private void addListPreference(PreferenceCategory parent, JSONObject item) throws JSONException {
        if(item.getJSONArray("items").length() == 0)
            return;
        ListPreference listPreference = new ListPreference(activity);
        String key = item.getString("key");
        listPreference.setKey("custom_set_"+key);
        listPreference.setTitle(item.getString("title"));
        listPreference.setDialogTitle(listPreference.getTitle());
        if (!item.getString("summary").isEmpty()) listPreference.setSummary(item.getString("summary"));
        listPreference.setEnabled(item.getBoolean("enable"));
        this.applyPreferenceOptions(listPreference, item);
        listPreference.setIconSpaceReserved(false);
        // A click listener runs before the dialog opens; because it returns false, the list dialog
        // still opens afterwards.
        listPreference.setOnPreferenceClickListener((pref) -> this.removeListValue(listPreference, pref));
        boolean pinVerify = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean reload = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        listPreference.setOnPreferenceChangeListener((pref, newVal) ->
                this.onListChanged(listPreference, pinVerify, key, item, reload, pref, newVal)
        );
        parent.addPreference(listPreference);
    }

    /**
     * Removes whatever is kept under the prefixed key in the session preferences, then lets the
     * click continue to the dialog.
     */
    private boolean removeListValue(ListPreference pref, Preference preference){
        appSession.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * Shows the choice at once, then either goes through a PIN dialog, when the item asks for one,
     * or saves straight away with an empty PIN. Returns false so the framework stores nothing; the
     * server holds the value.
     */
    private boolean onListChanged(ListPreference pref, boolean pinVerify, String key, JSONObject item, boolean reload, Preference preference, Object newValue){
        pref.setValue(newValue.toString());
        if(pinVerify){
            new PinVerifyDialog(activity)
                    .setListener(new ListChangeConfirm(this, pref, key, item, newValue, reload, preference))
                    .show();
        } else {
            saveSettingRemote(pref, key, item, newValue.toString(), "", reload, null);
        }
        return false;
    }

    /**
     * Built the same way as addListPreference, except that an item with an empty items array is
     * still added.
     */
    private void addMultiSelectPreference(PreferenceCategory parent, JSONObject item) throws JSONException {
        MultiSelectListPreference listPreference = new MultiSelectListPreference(activity);
        String key = item.getString("key");
        listPreference.setKey("custom_set_"+key);
        listPreference.setTitle(item.getString("title"));
        listPreference.setDialogTitle(listPreference.getTitle());
        if (!item.getString("summary").isEmpty()) listPreference.setSummary(item.getString("summary"));
        listPreference.setEnabled(item.getBoolean("enable"));
        this.applyPreferenceOptions(listPreference, item);
        listPreference.setIconSpaceReserved(false);
        listPreference.setOnPreferenceClickListener((pref) -> this.removeMultiSelectValue(listPreference, pref));
        boolean pinVerify = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean reload = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        listPreference.setOnPreferenceChangeListener((pref, newVal) ->
                this.onMultiSelectChanged(listPreference, pinVerify, key, item, reload, pref, newVal)
        );
        parent.addPreference(listPreference);
    }

    private boolean removeMultiSelectValue(MultiSelectListPreference pref, Preference preference){
        appSession.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * The new selection arrives as a set of strings and is sent joined by commas in the set's
     * iteration order: picking a and c sends "a,c".
     */
    private boolean onMultiSelectChanged(MultiSelectListPreference pref, boolean pinVerify, String key, JSONObject item, boolean reload, Preference preference, Object newValue){
        pref.setValues((Set)newValue);
        String[] selectedValues = new String[((Set)newValue).size()];
        int i = 0;
        for(Object val: (Set)newValue){
            selectedValues[i] = (String)val;
            i++;
        }
        if(pinVerify){
            new PinVerifyDialog(activity)
                    .setListener(new MultiSelectChangeConfirm(this, pref, key, item, StringUtils.join(selectedValues, ","), reload, preference))
                    .show();
        } else {
            saveSettingRemote(pref, key, item, StringUtils.join(selectedValues, ","), "", reload, null);
        }
        return false;
    }

    /**
     * Same construction pattern as the list rows; the initial checked state comes from
     * defaultValue through applyPreferenceOptions.
     */
    private void addCheckBoxPreference(PreferenceCategory parent, JSONObject item) throws JSONException {
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
        String key = item.getString("key");
        checkBoxPreference.setKey("custom_set_"+key);
        checkBoxPreference.setTitle(item.getString("title"));
        checkBoxPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) checkBoxPreference.setSummary(item.getString("summary"));
        this.applyPreferenceOptions(checkBoxPreference, item);
        checkBoxPreference.setIconSpaceReserved(false);
        checkBoxPreference.setOnPreferenceClickListener((pref) -> this.removeCheckBoxValue(checkBoxPreference, pref));
        boolean pinVerify = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean reload = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        checkBoxPreference.setOnPreferenceChangeListener((pref, newVal) ->
                this.onCheckBoxChanged(checkBoxPreference, pinVerify, key, item, reload, pref, newVal)
        );
        parent.addPreference(checkBoxPreference);
    }

    private boolean removeCheckBoxValue(CheckBoxPreference pref, Preference preference){
        appSession.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * The new state is shown at once and sent as "true" or "false".
     */
    private boolean onCheckBoxChanged(CheckBoxPreference pref, boolean pinVerify, String key, JSONObject item, boolean reload, Preference preference, Object newValue){
        pref.setChecked((Boolean) newValue);
        if(pinVerify){
            new PinVerifyDialog(activity)
                    .setListener(new CheckBoxChangeConfirm(this, pref, key, item, newValue, reload, preference))
                    .show();
        } else {
            saveSettingRemote(pref, key, item, newValue.toString(), "", reload, null);
        }
        return false;
    }

    /**
     * Same construction as addCheckBoxPreference, for a switch row.
     */
    private void addSwitchPreference(PreferenceCategory parent, JSONObject item) throws JSONException {
        SwitchPreference switchPreference = new SwitchPreference(activity);
        String key = item.getString("key");
        switchPreference.setKey("custom_set_"+key);
        switchPreference.setTitle(item.getString("title"));
        switchPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) switchPreference.setSummary(item.getString("summary"));
        this.applyPreferenceOptions(switchPreference, item);
        switchPreference.setIconSpaceReserved(false);
        switchPreference.setOnPreferenceClickListener((pref) -> this.removeSwitchValue(switchPreference, pref));
        boolean pinVerify = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean reload = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        switchPreference.setOnPreferenceChangeListener((pref, newVal) ->
                this.onSwitchChanged(switchPreference, pinVerify, key, item, reload, pref, newVal)
        );
        parent.addPreference(switchPreference);
    }

    private boolean removeSwitchValue(SwitchPreference pref, Preference preference){
        appSession.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    private boolean onSwitchChanged(SwitchPreference pref, boolean pinVerify, String key, JSONObject item, boolean reload, Preference preference, Object newValue){
        // The new state is shown at once and sent as "true" or "false"; with pinVerification the
        // save waits for the PIN dialog.
        pref.setChecked((Boolean) newValue);
        if(pinVerify){
            new PinVerifyDialog(activity)
                    .setListener(new SwitchChangeConfirm(this, pref, key, item, newValue, reload, preference))
                    .show();
        } else {
            saveSettingRemote(pref, key, item, newValue.toString(), "", reload, null);
        }
        return false;
    }

    /**
     * A url row has no key and stores nothing; clicking it opens the URL given in defaultValue.
     */
    private void addUrlPreference(PreferenceCategory parent, JSONObject item) throws JSONException {
        Preference urlPreference = new Preference(activity);
        urlPreference.setTitle(item.getString("title"));
        urlPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) urlPreference.setSummary(item.getString("summary"));
        urlPreference.setIconSpaceReserved(false);
        String targetUrl = item.getString("defaultValue");
        urlPreference.setOnPreferenceClickListener((pref) -> this.openUrlPreference(targetUrl, pref));
        parent.addPreference(urlPreference);
    }

    private boolean removeEditTextValue(EditTextPreference pref, Preference preference){
        appSession.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * The typed text is shown and sent unchanged; with pinVerification the save waits for the PIN
     * dialog.
     */
    private boolean onEditTextChanged(EditTextPreference pref, boolean pinVerify, String key, JSONObject item, boolean reload, Preference preference, Object newValue){
        pref.setText(newValue.toString());
        if(pinVerify){
            new PinVerifyDialog(activity)
                    .setListener(new EditTextChangeConfirm(this, pref, key, item, newValue, reload, preference))
                    .show();
        } else {
            saveSettingRemote(pref, key, item, newValue.toString(), "", reload, null);
        }
        return false;
    }

    private boolean removeDropDownValue(DropDownPreference pref, Preference preference){
        appSession.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * Same flow as onListChanged, for a drop-down row.
     */
    private boolean onDropDownChanged(DropDownPreference pref, boolean pinVerify, String key, JSONObject item, boolean reload, Preference preference, Object newValue){
        pref.setValue(newValue.toString());
        if(pinVerify){
            new PinVerifyDialog(activity)
                    .setListener(new DropDownChangeConfirm(this, pref, key, item, newValue, reload, preference))
                    .show();
        } else {
            saveSettingRemote(pref, key, item, newValue.toString(), "", reload, null);
        }
        return false;
    }

    /**
     * Needs no items array, unlike the list rows; defaultValue becomes the initial text.
     */
    private void addEditTextPreference(PreferenceCategory parent, JSONObject item) throws JSONException {
        EditTextPreference editTextPreference = new EditTextPreference(activity);
        String key = item.getString("key");
        editTextPreference.setKey("custom_set_"+key);
        editTextPreference.setTitle(item.getString("title"));
        editTextPreference.setDialogTitle(item.getString("title"));
        editTextPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) editTextPreference.setSummary(item.getString("summary"));
        this.applyPreferenceOptions(editTextPreference, item);
        editTextPreference.setIconSpaceReserved(false);
        editTextPreference.setOnPreferenceClickListener((pref) -> this.removeEditTextValue(editTextPreference, pref));
        boolean pinVerify = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean reload = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        editTextPreference.setOnPreferenceChangeListener((pref, newVal) ->
                this.onEditTextChanged(editTextPreference, pinVerify, key, item, reload, pref, newVal)
        );
        parent.addPreference(editTextPreference);
    }

    /**
     * Mirrors addListPreference for a drop-down; an item with no choices adds nothing.
     */
    private void addDropDownPreference(PreferenceCategory parent, JSONObject item) throws JSONException {
        if(item.getJSONArray("items").length() == 0)
            return;
        DropDownPreference dropDownPreference = new DropDownPreference(activity);
        String key = item.getString("key");
        dropDownPreference.setKey("custom_set_"+key);
        dropDownPreference.setTitle(item.getString("title"));
        dropDownPreference.setDialogTitle(dropDownPreference.getTitle());
        if (!item.getString("summary").isEmpty()) dropDownPreference.setSummary(item.getString("summary"));
        dropDownPreference.setEnabled(item.getBoolean("enable"));
        this.applyPreferenceOptions(dropDownPreference, item);
        dropDownPreference.setIconSpaceReserved(false);
        dropDownPreference.setOnPreferenceClickListener((pref) -> this.removeDropDownValue(dropDownPreference, pref));
        boolean pinVerify = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean reload = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        dropDownPreference.setOnPreferenceChangeListener((pref, newVal) ->
                this.onDropDownChanged(dropDownPreference, pinVerify, key, item, reload, pref, newVal)
        );
        parent.addPreference(dropDownPreference);
    }

    /**
     * Attaches the summary listener and calls it once with the string kept under the key in the
     * default shared preferences, or "" when none is kept, so the summary shows the current value
     * before any edit.
     */
    private void bindPreferenceSummary(Preference pref) {
        pref.setOnPreferenceChangeListener(valueChangeListener);
        valueChangeListener.onPreferenceChange(
                pref,
                PreferenceManager.getDefaultSharedPreferences(activity).getString(pref.getKey(), "")
        );
    }

    /**
     * Sends one setting to the server as a "set" action under requests[settings]. With reload, a
     * non-cancelable loading dialog blocks the whole screen, because the screen is rebuilt
     * afterwards. Otherwise only the row is disabled until the response arrives. Rows without PIN
     * verification pass an empty pin.
     */
    final void saveSettingRemote(Preference preference, String key, JSONObject item, String value, String pin, boolean reload, ResultCallback callback){
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        if(reload)
            loadingDialog.show();
        else if(preference != null)
            preference.setEnabled(false);

        Map<String, String> params = appSession.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", reload ? "1" : "0");
        apiClient.request(appSession.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // On both success and error, the copy kept under the prefixed key is removed, so
                // no local value is kept alongside the server's.
                appSession.getPrefs().edit().remove("custom_set_"+key).apply();
                if(reload)
                    loadingDialog.dismiss();
                else
                    if(preference != null) preference.setEnabled(true);
                // A caller-supplied callback takes over all response handling; none of the steps
                // below run then, including the rebuild.
                if(callback != null) {
                    callback.onResult(body);
                }
                else {
                    try {
                        JSONObject result = new JSONObject(body);
                        if (result.getBoolean("success")) {
                            if (result.has("settings")) {
                                if (result.getJSONObject("settings").getBoolean("success")) {
                                    if (result.getJSONObject("settings").has("results")) {
                                        // A returned section order replaces settingsOrder, so the
                                        // rebuild below shows the server's updated layout.
                                        settingsOrder = result.getJSONObject("settings").getJSONArray("results");
                                    }
                                    if (result.getJSONObject("settings").has("message") && !result.getJSONObject("settings").getString("message").isEmpty()) {
                                        ToastHelper.makeText(getContext(), result.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                                    }
                                } else {
                                    // A refused change is undone by reapplying the item's choices
                                    // and default.
                                    if (preference != null) {
                                        applyPreferenceOptions(preference, item);
                                    }

                                    if (result.getJSONObject("settings").has("message") && !result.getJSONObject("settings").getString("message").isEmpty()) {
                                        ToastHelper.makeText(getContext(), result.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                                    }
                                }
                            }
                            // The rebuild runs whenever the outer request succeeded, even if the
                            // settings part was refused, and redraws every row from the current
                            // settingsOrder.
                            if (reload) {
                                rebuildSettingsScreen();
                            }
                        } else {
                            ToastHelper.makeText(getContext(), result.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }
                    } catch (JSONException e) {
                        // A malformed body, or a JSONException thrown by the rebuild, ends in an
                        // error toast.
                        ToastHelper.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                }
            }

            @Override
            public void onError(String message) {
                // Network or server error: the same cleanup as on success, then the message is
                // shown.
                appSession.getPrefs().edit().remove("custom_set_"+key).apply();
                if(reload)
                    loadingDialog.dismiss();
                else
                    if (preference != null)
                        preference.setEnabled(true);
                ToastHelper.makeText(getContext(), message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }


    /**
     * Uses lossless PNG, where the quality argument has no effect; Base64.DEFAULT breaks long
     * output into lines.
     */
    private String encodeBitmapBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The password row is always added; the OTP and notification rows need the loaded account.
     */
    private void addSecuritySection(PreferenceScreen root) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        root.addPreference(category);

        Preference passwordPreference = new Preference(activity);
        passwordPreference.setTitle(R.string.password);
        passwordPreference.setSummary(R.string.change_password);
        passwordPreference.setIconSpaceReserved(false);
        passwordPreference.setOnPreferenceClickListener(this::openPasswordActivity);
        category.addPreference(passwordPreference);
        // Without the account (its load failed) its security options can't be shown.
        if (account == null) return;

        String otpLabel = getString(R.string.otp_to_sms);
        // On this one host the SMS option's label is changed; the value sent stays "sms".
        if(appSession.getHost().equals("shop.example")){
            otpLabel = otpLabel.replace("SMS", "WhatsApp");
        }
        // otpLabels and otpValues are parallel arrays; their order must match so that position
        // lookups pair each value with its label.
        String[] otpLabels = new String[]{getString(R.string.otp_to_email), otpLabel, getString(R.string.otp_disabled)};
        String[] otpValues = new String[]{"email", "sms", "none"};

        ListPreference otpPreference = new ListPreference(activity);
        otpPreference.setKey("pref_otp");
        otpPreference.setTitle(R.string.otp_label);
        otpPreference.setDialogTitle(R.string.otp_label);
        // A missing or empty method on the account counts as "none".
        otpPreference.setValue(account.getSecurity().getOtpMethod() != null && !account.getSecurity().getOtpMethod().isEmpty() ? account.getSecurity().getOtpMethod() : "none");
        otpPreference.setSummary(otpLabels[Arrays.asList(otpValues).indexOf(otpPreference.getValue())]);
        otpPreference.setIconSpaceReserved(false);
        otpPreference.setEntries(otpLabels);
        otpPreference.setEntryValues(otpValues);
        category.addPreference(otpPreference);

        SwitchPreference loginNotifyPreference = new SwitchPreference(activity);
        loginNotifyPreference.setKey("pref_login_notify");
        loginNotifyPreference.setTitle(R.string.login_notify);
        loginNotifyPreference.setIconSpaceReserved(false);
        loginNotifyPreference.setSummary(R.string.login_notify_label);
        loginNotifyPreference.setDefaultValue(account.getSecurity().isLoginNotifyEnabled());
        loginNotifyPreference.setChecked(loginNotifyPreference.isChecked());
        category.addPreference(loginNotifyPreference);

        SwitchPreference orderVerifyPreference = new SwitchPreference(activity);
        orderVerifyPreference.setKey("pref_order_verify");
        orderVerifyPreference.setTitle(R.string.order_verify_title);
        orderVerifyPreference.setIconSpaceReserved(false);
        orderVerifyPreference.setSummary(R.string.order_verify_label);
        orderVerifyPreference.setDefaultValue(account.getSecurity().isOrderVerifyEnabled());
        orderVerifyPreference.setChecked(orderVerifyPreference.isChecked());
        category.addPreference(orderVerifyPreference);

        // Listeners are attached only after all three rows exist, because each handler reads the
        // other two to send the full set.
        otpPreference.setOnPreferenceChangeListener((p, v) -> onOtpMethodChanged(otpPreference, otpLabels, otpValues, loginNotifyPreference, orderVerifyPreference, p, v));
        loginNotifyPreference.setOnPreferenceChangeListener((p, b) -> onLoginNotifyChanged(loginNotifyPreference, otpPreference, orderVerifyPreference, p, b));
        orderVerifyPreference.setOnPreferenceChangeListener((p, b) -> onOrderVerifyChanged(orderVerifyPreference, otpPreference, loginNotifyPreference, p, b));
    }

    /**
     * Unlike the server-defined rows, these rows let the framework store their values: header and
     * footer use the summary listener, which returns true, and the other rows have no change
     * listener.
     */
    private void addPrintSection(PreferenceScreen root) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.print_receipt);
        category.setIconSpaceReserved(false);
        root.addPreference(category);

        ListPreference paperSizePreference = new ListPreference(activity);
        paperSizePreference.setKey("print_size");
        paperSizePreference.setTitle(R.string.paper_size);
        // A missing size counts as "58mm".
        String value = appSession.getPrefs().getString("print_size", "58mm");
        paperSizePreference.setSummary(value);
        paperSizePreference.setEntries(appSession.getPaperSizes());
        paperSizePreference.setEntryValues(appSession.getPaperSizes());
        paperSizePreference.setDialogTitle(R.string.paper_size);
        // Index 0 is chosen only for "58mm"; any other stored size selects index 1, so this relies
        // on getPaperSizes listing 58mm first.
        paperSizePreference.setValueIndex(value.equals("58mm") ? 0 : 1);
        paperSizePreference.setIconSpaceReserved(false);
        category.addPreference(paperSizePreference);

        EditTextPreference headerPreference = new EditTextPreference(activity);
        headerPreference.setKey("print_header");
        headerPreference.setTitle(R.string.header);
        headerPreference.setDialogTitle(R.string.header);
        headerPreference.setSummary(appSession.getPrefs().getString("print_header", ""));
        headerPreference.setIconSpaceReserved(false);
        // Overwrites the summary set above with the text from the default shared preferences and
        // keeps it updated on edits.
        bindPreferenceSummary(headerPreference);
        category.addPreference(headerPreference);

        EditTextPreference footerPreference = new EditTextPreference(activity);
        footerPreference.setKey("print_footer");
        footerPreference.setDialogTitle(getString(R.string.footer));
        footerPreference.setTitle(getString(R.string.footer));
        footerPreference.setSummary(appSession.getPrefs().getString("print_footer", ""));
        footerPreference.setIconSpaceReserved(false);
        bindPreferenceSummary(footerPreference);
        category.addPreference(footerPreference);

        SwitchPreferenceCompat showFormPreference = new SwitchPreferenceCompat(activity);
        showFormPreference.setKey("print_show_form");
        showFormPreference.setTitle(getString(R.string.show_settings));
        showFormPreference.setSummary(getString(R.string.help_print_message));
        showFormPreference.setIconSpaceReserved(false);
        category.addPreference(showFormPreference);

    }

    private void addPinSection(PreferenceScreen root) {
        buildPinSection(root);
    }

    /**
     * Builds the PIN and fingerprint section: a change-PIN row, two PIN-gated switches and a
     * biometric-gated switch.
     */
    private void buildPinSection(PreferenceScreen root) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pin_and_finger_print);
        category.setIconSpaceReserved(false);
        root.addPreference(category);

        Preference changePinPreference = new Preference(activity);
        changePinPreference.setTitle(R.string.change_pin);
        changePinPreference.setIconSpaceReserved(false);
        changePinPreference.setOnPreferenceClickListener(this::openChangePinDialog);
        category.addPreference(changePinPreference);

        // A launch intent carrying action "edit-pin" opens the new-PIN dialog as soon as this
        // section is built.
        if(activity.getIntent().hasExtra("action") && activity.getIntent().getStringExtra("action").equals("edit-pin")){
            // Cleared once handled, so a rebuild of the screen does not open it again.
            activity.getIntent().removeExtra("action");
            new PinManager(activity).openNewPinDialog();
        }

        // Both PIN switches go through a PIN dialog and the server; their listeners return false,
        // so a switch flips only when handleToggleResponse sees success.
        SwitchPreferenceCompat usePinTrxPreference = new SwitchPreferenceCompat(activity);
        usePinTrxPreference.setKey("pref_use_pin_trx");
        usePinTrxPreference.setTitle(R.string.pin_trx);
        usePinTrxPreference.setIconSpaceReserved(false);
        usePinTrxPreference.setSummary(getString(R.string.pin_trx_summary));
        usePinTrxPreference.setOnPreferenceChangeListener((p, v) -> onTrxPinToggled(usePinTrxPreference, p, v));
        category.addPreference(usePinTrxPreference);

        SwitchPreferenceCompat usePinAppPreference = new SwitchPreferenceCompat(activity);
        usePinAppPreference.setKey("pref_use_pin_app");
        usePinAppPreference.setTitle(R.string.pin_app);
        usePinAppPreference.setIconSpaceReserved(false);
        usePinAppPreference.setSummary(getString(R.string.pin_app_summary));
        usePinAppPreference.setOnPreferenceChangeListener((p, v) -> onAppPinToggled(usePinAppPreference, p, v));
        category.addPreference(usePinAppPreference);

        SwitchPreferenceCompat fingerprintPreference = new SwitchPreferenceCompat(activity);
        fingerprintPreference.setKey("pref_fingerprint");
        fingerprintPreference.setTitle(R.string.finger_print);
        fingerprintPreference.setIconSpaceReserved(false);
        // Starts disabled and is enabled only when strong biometrics can be used.
        fingerprintPreference.setEnabled(false);
        fingerprintPreference.setSummary(getString(R.string.finger_print_summary));
        category.addPreference(fingerprintPreference);

        if (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            fingerprintPreference.setEnabled(true);
        } else {
            // Without usable strong biometrics the switch and the stored flag are both forced off,
            // so the flag cannot stay on while the prompt can't be used.
            fingerprintPreference.setChecked(false);
            appSession.getPrefs().edit().putBoolean(fingerprintPreference.getKey(), false).apply();
        }

        fingerprintPreference.setOnPreferenceChangeListener((p, v) -> onFingerprintToggled(fingerprintPreference, p, v));
    }

    /**
     * Rebuilds the whole screen from settingsOrder, then appends any built-in section the order
     * does not mention. Example: the order ["security", "_print"] shows security first, then pin
     * is appended, and print is hidden. A JSONException stops the build partway, leaving the
     * sections added so far.
     */
    public void rebuildSettingsScreen() throws JSONException {
        if(settingsOrder == null){
            // Without an order, the built-in default is used. "display" matches no case below, so
            // it is only recorded as listed.
            settingsOrder = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }
        // removeAll is needed because this method also runs after saves with refreshOnChange;
        // without it, sections would be added twice.
        PreferenceScreen root = getPreferenceScreen();
        root.removeAll();

        ArrayList<String> order = new ArrayList<>();
        for(int i=0; i < settingsOrder.length(); i++){
            // String elements name a built-in section. Names that match no case, including
            // "_"-prefixed ones, add nothing but are still recorded in order.
            if(settingsOrder.get(i) instanceof String){
                order.add(settingsOrder.getString(i));
                switch (settingsOrder.getString(i)){
                    case "pin":
                        addPinSection(root);
                        break;
                    case "security":
                        addSecuritySection(root);
                        break;
                    case "print":
                        addPrintSection(root);
                        break;
                }
            }

            // Object elements describe a custom category with a title, an enable flag and items,
            // each item handled by its type; unknown types are skipped.
            if(settingsOrder.get(i) instanceof JSONObject) {
                JSONObject categoryData = settingsOrder.getJSONObject(i);
                PreferenceCategory category = new PreferenceCategory(activity);
                category.setTitle(categoryData.getString("title"));
                // A disabled category also disables every row inside it.
                category.setEnabled(categoryData.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                root.addPreference(category);

                JSONArray items = categoryData.getJSONArray("items");
                for(int j=0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    switch (item.getString("type")) {
                        case "switch":
                            addSwitchPreference(category, item);
                            break;
                        case "checkbox":
                            addCheckBoxPreference(category, item);
                            break;
                        case "editText":
                            addEditTextPreference(category, item);
                            break;
                        case "list":
                            addListPreference(category, item);
                            break;
                        case "dropDown":
                            addDropDownPreference(category, item);
                            break;
                        case "url":
                            addUrlPreference(category, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectPreference(category, item);
                            break;

                    }
                }
            }
        }

        // Built-in sections not listed are appended; a "_"-prefixed entry hides them
        if(!order.contains("pin") && !order.contains("_pin")){
            addPinSection(root);
        }
        if(!order.contains("print") && !order.contains("_print")){
            addPrintSection(root);
        }
        if(!order.contains("security") && !order.contains("_security")){
            addSecuritySection(root);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Registered here, during creation, because activity-result launchers must be registered
        // before the fragment is started.
        logoPicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                result -> setLogoFromUri(result)
        );
        // The XML supplies the root screen; rebuildSettingsScreen removes its children and fills
        // it from settingsOrder.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // When both order and account were supplied, the screen is built at once; otherwise both
        // are fetched.
        if (settingsOrder != null && account != null) {
            try {
                rebuildSettingsScreen();
            } catch (JSONException e) {
                // A malformed order closes the screen after a toast.
                ToastHelper.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                activity.onBackPressed();
            }
            return;
        }

        loadAccountAndSettings();
    }

    /**
     * Asks for strong-biometric authentication before toggling the fingerprint switch.
     */
    private void showBiometricPrompt(SwitchPreferenceCompat fingerprintPreference) {
        BiometricPrompt biometricPrompt = new BiometricPrompt(
                SettingsFragment.this,
                ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    // Errors and failed attempts change nothing; the switch keeps its state.
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Flips the stored flag and the switch together; the change listener
                        // returned false, so this is the only place the switch changes.
                        appSession.getPrefs()
                                .edit()
                                .putBoolean(fingerprintPreference.getKey(), !fingerprintPreference.isChecked())
                                .apply();
                        fingerprintPreference.setChecked(!fingerprintPreference.isChecked());
                    }
                }
        );

        // Strong biometrics only, matching the check in buildPinSection. Because device
        // credentials are not allowed, a negative button text is required. "{APP_NAME}" in the
        // description is replaced with the app name.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.finger_print))
                .setDescription(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name)))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(getString(R.string.cancel))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Fetches account details and the settings layout in one request, while a non-cancelable
     * loading dialog is shown.
     */
    private void loadAccountAndSettings() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = appSession.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        apiClient.request(appSession.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseJson) {
                loadingDialog.dismiss();
                try {
                    JSONObject result = new JSONObject(responseJson);
                    if (result.getBoolean("success")) {
                        // The account is replaced only on overall success, and the order only when
                        // the settings part also succeeded; otherwise the default or given order
                        // is kept.
                        account = Account.fromJson(result.getJSONObject("account_details").getJSONObject("results"));
                        if (result.has("settings") && result.getJSONObject("settings").getBoolean("success")) {
                            settingsOrder = result.getJSONObject("settings").getJSONArray("results");
                        }
                        rebuildSettingsScreen();
                    } else {
                        // A refusal, malformed data or a network error still rebuilds the screen
                        // from whatever order and account are held, so the screen is always
                        // filled. A JSONException from the first rebuild lands in the outer catch
                        // and triggers one more rebuild.
                        try {
                            rebuildSettingsScreen();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e1) {
                    try {
                        rebuildSettingsScreen();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                try {
                    rebuildSettingsScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Receives the raw response body; when one is passed to saveSettingRemote, that method skips
     * its own parsing, toasts, revert and rebuild.
     */
    interface ResultCallback {
        void onResult(String responseJson);
    }
}
