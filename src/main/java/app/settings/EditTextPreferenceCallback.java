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
    final JSONObject json;
    final Object value;
    final Preference preference;
    final boolean flag;

    EditTextPreferenceCallback(
            SettingsFragment settingsFragment,
            EditTextPreference editTextPreference,
            String str,
            JSONObject jSONObject,
            Object obj,
            boolean flag,
            Preference preference) {

        fragment = settingsFragment;
        this.editTextPreference = editTextPreference;
        key = str;
        json = jSONObject;
        value = obj;
        this.flag = flag;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinVerifier pinVerifier) {
        try {
            fragment.applyDefaultValues(preference, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pinVerifier.dismiss();
    }

    @Override
    public void onConfirm(PinVerifier pinVerifier, String str) {
        pinVerifier.dismiss();
        fragment.sendSetting(editTextPreference, key, json, value.toString(), str, flag, null);
    }
}
