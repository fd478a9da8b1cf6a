package app.settings;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import dialog.PinVerifier;

import org.json.JSONException;
import org.json.JSONObject;

class DropDownPreferenceCallback implements PinVerifier.Listener {
    final SettingsFragment fragment;
    final DropDownPreference dropDownPreference;
    final String key;
    final JSONObject json;
    final Object value;
    final Preference preference;
    final boolean flag;

    DropDownPreferenceCallback(
            SettingsFragment settingsFragment,
            DropDownPreference dropDownPreference,
            String str,
            JSONObject jSONObject,
            Object obj,
            boolean flag,
            Preference preference) {

        fragment = settingsFragment;
        this.dropDownPreference = dropDownPreference;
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
        fragment.sendSetting(dropDownPreference, key, json, value.toString(), str, flag, null);
    }
}
