package app.settings;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import dialog.PinVerifier;

import org.json.JSONException;
import org.json.JSONObject;

class SwitchPreferenceCallback implements PinVerifier.Listener {
    final SettingsFragment fragment;
    final SwitchPreference switchPreference;
    final String key;
    final JSONObject json;
    final Object value;
    final Preference preference;
    final boolean flag;

    SwitchPreferenceCallback(
            SettingsFragment settingsFragment,
            SwitchPreference switchPreference,
            String str,
            JSONObject jSONObject,
            Object obj,
            boolean flag,
            Preference preference) {

        fragment = settingsFragment;
        this.switchPreference = switchPreference;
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
        fragment.sendSetting(switchPreference, key, json, value.toString(), str, flag, null);
    }
}
