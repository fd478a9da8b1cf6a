/*
 * Carries one pending text-field change between the settings fragment and the PIN dialog. The
 * constructor captures the key, item and entered value. A cancel passes the item to the fragment's
 * applyDefaultValues, and a confirm sends the value with the entered PIN.
 */
package app.settings;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import dialog.PinVerifier;

import org.json.JSONException;
import org.json.JSONObject;

class EditTextPreferenceCallback implements PinVerifier.Listener {
    final SettingsFragment fragment;
    final EditTextPreference editTextPreference;
    final String key;
    final JSONObject item;
    final Object value;
    final Preference preference;
    final boolean refreshOnChange;

    EditTextPreferenceCallback(
            SettingsFragment settingsFragment,
            EditTextPreference editTextPreference,
            String key,
            JSONObject item,
            Object value,
            boolean refreshOnChange,
            Preference preference) {

        fragment = settingsFragment;
        this.editTextPreference = editTextPreference;
        this.key = key;
        this.item = item;
        this.value = value;
        this.refreshOnChange = refreshOnChange;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinVerifier pinVerifier) {
        // A JSONException here is only printed, and the dialog is dismissed regardless.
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
        // value must be non-null because it is sent as its toString form, and the final argument
        // is passed as null.
        fragment.sendSetting(editTextPreference, key, item, value.toString(), pin, refreshOnChange, null);
    }
}
