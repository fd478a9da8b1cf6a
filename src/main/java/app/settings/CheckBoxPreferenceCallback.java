/*
 * Carries one pending checkbox change between the settings fragment and the PIN dialog. The
 * constructor captures the key, item and new value. The dialog's cancel callback hands the item to
 * the fragment's applyDefaultValues, and its confirm callback sends the value with the entered
 * PIN.
 */
package app.settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import dialog.PinVerifier;

import org.json.JSONException;
import org.json.JSONObject;

class CheckBoxPreferenceCallback implements PinVerifier.Listener {
    final SettingsFragment fragment;
    final CheckBoxPreference checkBoxPreference;
    final String key;
    final JSONObject item;
    final Object value;
    final Preference preference;
    final boolean refreshOnChange;

    CheckBoxPreferenceCallback(
            SettingsFragment settingsFragment,
            CheckBoxPreference checkBoxPreference,
            String key,
            JSONObject item,
            Object value,
            boolean refreshOnChange,
            Preference preference) {

        fragment = settingsFragment;
        this.checkBoxPreference = checkBoxPreference;
        this.key = key;
        this.item = item;
        this.value = value;
        this.refreshOnChange = refreshOnChange;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinVerifier pinVerifier) {
        // A JSONException here is only printed, and the dialog is dismissed either way.
        try {
            fragment.applyDefaultValues(preference, item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pinVerifier.dismiss();
    }

    @Override
    public void onConfirm(PinVerifier pinVerifier, String pin) {
        pinVerifier.dismiss();
        // value must be non-null because it is sent in its toString form; the last argument is
        // always null here.
        fragment.sendSetting(checkBoxPreference, key, item, value.toString(), pin, refreshOnChange, null);
    }
}
