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
    final JSONObject json;
    final Object value;
    final Preference preference;
    final boolean flag;

    CheckBoxPreferenceCallback(
            SettingsFragment settingsFragment,
            CheckBoxPreference checkBoxPreference,
            String str,
            JSONObject jSONObject,
            Object obj,
            boolean flag,
            Preference preference) {

        fragment = settingsFragment;
        this.checkBoxPreference = checkBoxPreference;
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
        fragment.sendSetting(checkBoxPreference, key, json, value.toString(), str, flag, null);
    }
}
