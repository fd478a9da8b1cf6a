/*
 * Carries one pending drop-down change between the settings fragment and the PIN dialog. The
 * constructor captures the key, item and chosen value. Cancelling hands the item to the fragment's
 * applyDefaultValues, and confirming sends the value together with the PIN that was typed.
 */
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
    final JSONObject item;
    final Object value;
    final Preference preference;
    final boolean refreshOnChange;

    DropDownPreferenceCallback(
            SettingsFragment settingsFragment,
            DropDownPreference dropDownPreference,
            String key,
            JSONObject item,
            Object value,
            boolean refreshOnChange,
            Preference preference) {

        fragment = settingsFragment;
        this.dropDownPreference = dropDownPreference;
        this.key = key;
        this.item = item;
        this.value = value;
        this.refreshOnChange = refreshOnChange;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinVerifier pinVerifier) {
        // A JSONException here is only printed, and the dialog still closes afterwards.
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
        // The dialog closes before sending; value must be non-null, since its toString form is
        // what gets sent.
        fragment.sendSetting(dropDownPreference, key, item, value.toString(), pin, refreshOnChange, null);
    }
}
