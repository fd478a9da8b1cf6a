package app.settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import dialog.PinVerifier;

import org.json.JSONException;
import org.json.JSONObject;

class ListPreferenceCallback implements PinVerifier.Listener {
    final SettingsFragment fragment;
    final ListPreference listPreference;
    final String key;
    final JSONObject json;
    final Object value;
    final Preference preference;
    final boolean flag;

    ListPreferenceCallback(
            SettingsFragment settingsFragment,
            ListPreference listPreference,
            String str,
            JSONObject jSONObject,
            Object obj,
            boolean flag,
            Preference preference) {

        fragment = settingsFragment;
        this.listPreference = listPreference;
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
        fragment.sendSetting(listPreference, key, json, value.toString(), str, flag, null);
    }
}
