/*
 * Carries one pending list choice between the settings fragment and the PIN dialog. The
 * constructor captures the key, item and selected value. Cancelling gives the item to the
 * fragment's applyDefaultValues, and confirming sends the value with the entered PIN.
 */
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
    final JSONObject item;
    final Object value;
    final Preference preference;
    final boolean refreshOnChange;

    ListPreferenceCallback(
            SettingsFragment settingsFragment,
            ListPreference listPreference,
            String key,
            JSONObject item,
            Object value,
            boolean refreshOnChange,
            Preference preference) {

        fragment = settingsFragment;
        this.listPreference = listPreference;
        this.key = key;
        this.item = item;
        this.value = value;
        this.refreshOnChange = refreshOnChange;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinVerifier pinVerifier) {
        // A JSONException here is only printed, and the dialog closes in every case.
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
        // The dialog closes first; value must be non-null because its toString form is what is
        // sent.
        fragment.sendSetting(listPreference, key, item, value.toString(), pin, refreshOnChange, null);
    }
}
