/*
 * Builds a settings screen from a JSON list of section entries and keeps its values in step with a
 * server. Each string entry names a built-in section (PIN, receipt printing, security). Each
 * object entry becomes a category of typed items. Every generated item posts its change through
 * sendSetting, either at once or after a PIN dialog. The server's answer can roll the row back to
 * its defaults or replace settingsItems and rebuild the screen. onCreatePreferences loads the XML
 * screen, then either draws it from data passed in or first fetches the account and settings with
 * loadAccount. The fields activity, config, httpClient, account and settingsItems are shared by
 * every builder and network callback, and refreshScreen always redraws from the current
 * settingsItems.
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
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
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

import apk.joytronik.com.R;

import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.utils.ImagePreference;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dialog.PinVerifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppPrefs;
import app.data.UserAccount;

import dialog.ProgressDialog;

import util.ApiRequest;
import util.ApiRequest.ApiCallback;
import util.ToastHelper;

/**
 * Every builder below adds rows to the screen that refreshScreen has just cleared. Because of
 * that, references such as logoPreference always point at rows from the latest rebuild.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Used as the Context for every preference built here and to start the PIN and password
     * screens. It is set either by the four-argument constructor or by onAttach.
     */
    Activity activity;
    /**
     * Shared store that supplies SharedPreferences, base request parameters, API URLs, the current
     * host, the paper sizes and a URL opener.
     */
    AppPrefs config;
    /**
     * Client for every POST made here. Its callbacks drive the progress dialog, re-enable rows and
     * trigger rebuilds.
     */
    ApiRequest httpClient;
    /**
     * Account whose security flags fill the OTP, login-notify and order-verify rows. While it is
     * null, addSecuritySection shows only the password row.
     */
    UserAccount account;
    /**
     * Mixed array of section entries: a string names a built-in section, and an object describes a
     * server category with an "items" array. It is null until the constructor parses it or the
     * server returns one, and refreshScreen then fills in a default list.
     */
    JSONArray settingsItems;
    /**
     * Registered in onCreatePreferences and launched by the logo row. The picked image's Uri is
     * delivered to applyLogo.
     */
    ActivityResultLauncher<String> pickImageLauncher;
    /**
     * Replaced each time the print section is built, so applyLogo updates the row that is
     * currently on screen.
     */
    ImagePreference logoPreference;
    /**
     * One listener shared by every row that bindSummary is applied to; here that is the print
     * header and footer.
     */
    Preference.OnPreferenceChangeListener summaryListener = SettingsFragment::syncSummary;

    /** The framework's constructor when it recreates the screen: the activity and store are taken on attach, the account loaded. */
    public SettingsFragment() {
    }

    /**
     * When the framework recreates the fragment through the no-argument constructor, these fields
     * are still null and are filled from the attach context. The null check keeps the values from
     * the four-argument constructor when that one was used.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (activity == null) {
            activity = (Activity) context;
            config = AppPrefs.getInstance(context);
            httpClient = new ApiRequest(context);
        }
    }

    /**
     * Used when the caller already has the account and the settings JSON. If the items text cannot
     * be parsed, settingsItems stays null, and onCreatePreferences then fetches everything through
     * loadAccount.
     */
    public SettingsFragment(Activity activity, UserAccount account, String items) {
        this.activity = activity;
        this.config = AppPrefs.getInstance(getContext());
        this.httpClient = new ApiRequest(activity);
        this.account = account;

        if (items != null) {
            try {
                this.settingsItems = new JSONArray(items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The labels and values arrays are parallel, so the summary is the label at the index of the
     * new value; for example, "sms" is at index 1, which gives the second label. The stored key is
     * removed and all three security values are sent together, because the endpoint takes them as
     * one set. Returning false stops the framework from persisting newValue; the row has already
     * been updated here.
     */
    private boolean onOtpChanged(ListPreference pref, String[] labels, String[] values,
            SwitchPreference loginNotify, SwitchPreference orderVerify, Preference preference, Object newValue) {
        pref.setValue(newValue.toString());
        pref.setSummary(labels[Arrays.asList(values).indexOf(newValue.toString())]);
        config.getPrefs().edit().remove(pref.getKey()).apply();
        sendOtpUpdate(pref, pref.getValue(), loginNotify.isChecked(), orderVerify.isChecked());
        return false;
    }

    /**
     * Sends the new login-notify state together with the current OTP choice and order-verify
     * state, since the update call always carries all three.
     */
    private boolean onLoginNotifyChanged(SwitchPreference pref, ListPreference otpPref,
            SwitchPreference orderVerify, Preference preference, Object newValue) {
        pref.setChecked((boolean) newValue);
        config.getPrefs().edit().remove(pref.getKey()).apply();
        sendOtpUpdate(pref, otpPref.getValue(), pref.isChecked(), orderVerify.isChecked());
        return false;
    }

    /**
     * Same pattern as onLoginNotifyChanged: the new order-verify state is sent with the other two
     * current security values.
     */
    private boolean onOrderVerifyChanged(SwitchPreference pref, ListPreference otpPref,
            SwitchPreference loginNotify, Preference preference, Object newValue) {
        pref.setChecked((boolean) newValue);
        config.getPrefs().edit().remove(pref.getKey()).apply();
        sendOtpUpdate(pref, otpPref.getValue(), loginNotify.isChecked(), pref.isChecked());
        return false;
    }

    /**
     * Click listener for generated switches. It deletes whatever the preference library stored
     * under the "custom_set_" key, so the value shown comes from the server data rather than from
     * local storage. It returns false so the click is not marked as handled.
     */
    private boolean onSwitchCleared(SwitchPreference pref, Preference preference) {
        config.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * The switch flips at once so the user sees the choice while the request is in flight. With
     * pinVerification, a PinVerifier dialog is shown, carrying a callback built from the same data
     * sendSetting needs. Without it, the value is sent right away with an empty PIN. Returning
     * false keeps the framework from storing the value itself; if the server refuses, sendSetting
     * restores the item's defaults.
     */
    private boolean onSwitchChanged(SwitchPreference pref, boolean pinVerification, String key,
            JSONObject item, boolean refreshOnChange, Preference preference, Object newValue) {
        pref.setChecked((boolean) newValue);
        if (pinVerification) {
            new PinVerifier(activity)
                    .setCallback(new SwitchPreferenceCallback(this, pref, key, item, newValue, refreshOnChange, preference))
                    .show();
        } else {
            sendSetting(pref, key, item, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * For URL rows, the target is the item's defaultValue captured when the row was built. The
     * click is only forwarded to config.openUrl.
     */
    private boolean onUrlClicked(String url, Preference preference) {
        config.openUrl(url);
        return false;
    }

    private boolean onCheckBoxCleared(CheckBoxPreference pref, Preference preference) {
        config.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * Same flow as onSwitchChanged, for checkbox items: show the value, then send it either
     * through the PIN dialog or immediately.
     */
    private boolean onCheckBoxChanged(CheckBoxPreference pref, boolean pinVerification, String key,
            JSONObject item, boolean refreshOnChange, Preference preference, Object newValue) {
        pref.setChecked((boolean) newValue);
        if (pinVerification) {
            new PinVerifier(activity)
                    .setCallback(new CheckBoxPreferenceCallback(this, pref, key, item, newValue, refreshOnChange, preference))
                    .show();
        } else {
            sendSetting(pref, key, item, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onDropDownCleared(DropDownPreference pref, Preference preference) {
        config.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * Same flow for drop-down items: the selected entry value becomes the string sent to the
     * server.
     */
    private boolean onDropDownChanged(DropDownPreference pref, boolean pinVerification, String key,
            JSONObject item, boolean refreshOnChange, Preference preference, Object newValue) {
        pref.setValue(newValue.toString());
        if (pinVerification) {
            new PinVerifier(activity)
                    .setCallback(new DropDownPreferenceCallback(this, pref, key, item, newValue, refreshOnChange, preference))
                    .show();
        } else {
            sendSetting(pref, key, item, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onEditTextCleared(EditTextPreference pref, Preference preference) {
        config.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * Same flow for text items: the typed text is set on the row and sent as is.
     */
    private boolean onEditTextChanged(EditTextPreference pref, boolean pinVerification, String key,
            JSONObject item, boolean refreshOnChange, Preference preference, Object newValue) {
        pref.setText(newValue.toString());
        if (pinVerification) {
            new PinVerifier(activity)
                    .setCallback(new EditTextPreferenceCallback(this, pref, key, item, newValue, refreshOnChange, preference))
                    .show();
        } else {
            sendSetting(pref, key, item, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onListCleared(ListPreference pref, Preference preference) {
        config.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * Same flow for list items: the chosen entry value is shown at once and sent directly or after
     * the PIN dialog.
     */
    private boolean onListChanged(ListPreference pref, boolean pinVerification, String key,
            JSONObject item, boolean refreshOnChange, Preference preference, Object newValue) {
        pref.setValue(newValue.toString());
        if (pinVerification) {
            new PinVerifier(activity)
                    .setCallback(new ListPreferenceCallback(this, pref, key, item, newValue, refreshOnChange, preference))
                    .show();
        } else {
            sendSetting(pref, key, item, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onMultiSelectCleared(MultiSelectListPreference pref, Preference preference) {
        config.getPrefs().edit().remove(pref.getKey()).apply();
        return false;
    }

    /**
     * The chosen set is copied into an array so it can be joined with commas for the server; for
     * example, {"a","b"} becomes "a,b". The order follows the set's iteration, not the entry
     * order, and an empty selection sends an empty string.
     */
    private boolean onMultiSelectChanged(MultiSelectListPreference pref, boolean pinVerification, String key,
            JSONObject item, boolean refreshOnChange, Preference preference, Object newValue) {
        Set<String> values = (Set<String>) newValue;
        pref.setValues(values);

        String[] selected = new String[values.size()];

        int i = 0;
        for (String value : values) {
            selected[i] = value;
            i++;
        }

        if (pinVerification) {
            new PinVerifier(activity)
                    .setCallback(new MultiSelectPreferenceCallback(this, pref, key, item, TextUtils.join(",", selected), refreshOnChange, preference))
                    .show();
        } else {
            sendSetting(pref, key, item, TextUtils.join(",", selected), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * For a list, the summary becomes the label of the entry whose value matches, or blank when no
     * entry matches. For an edit text, the raw text is used. Other preference types keep their
     * summary. It always returns true, so the new value is accepted and stored by the framework.
     */
    private static boolean syncSummary(Preference preference, Object value) {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            if (index >= 0) {
                // Example: if the value is at index 1 of getEntryValues, the summary shows
                // getEntries()[1], the readable label.
                stringValue = listPreference.getEntries()[index].toString();
            } else {
                stringValue = "";
            }

        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }

        preference.setSummary(stringValue);
        return true;
    }

    /**
     * Sets a row to its item's "defaultValue" and, for list-type rows, rebuilds the entries from
     * the label/value pairs in "items". It runs when a row is built and again when a change fails,
     * which rolls the row back. A null item leaves the row untouched, and a missing field throws
     * JSONException to the caller.
     */
    final void applyDefaultValues(Preference preference, JSONObject item) throws JSONException {
        if (item != null) {
            // DropDownPreference extends ListPreference, so it has to be tested before the
            // ListPreference branch or it would be handled as a plain list.
            if (preference instanceof DropDownPreference) {
                DropDownPreference dropDownPreference = (DropDownPreference) preference;
                JSONArray jsonArray = item.getJSONArray("items");
                // With no options there is nothing to select, so the row keeps whatever entries it
                // had.
                if (jsonArray.length() == 0) {
                    return;
                }

                String[] labels = new String[jsonArray.length()];
                String[] values = new String[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject option = jsonArray.getJSONObject(i);
                    labels[i] = option.getString("label");
                    values[i] = option.getString("value");
                }

                dropDownPreference.setEntries(labels);
                dropDownPreference.setEntryValues(values);
                dropDownPreference.setValue(item.getString("defaultValue"));

            } else if (preference instanceof SwitchPreference) {
                SwitchPreference switchPreference = (SwitchPreference) preference;
                // The boolean is set both as the default and as the current state, so the row
                // shows it even when nothing is stored for the key.
                switchPreference.setDefaultValue(item.getBoolean("defaultValue"));
                switchPreference.setChecked(item.getBoolean("defaultValue"));

            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                JSONArray jsonArray = item.getJSONArray("items");
                // The default selection is a comma-separated string; for example, "a,b" becomes
                // the set {"a","b"}, matching how onMultiSelectChanged joins values.
                Set<String> defaultValues = new HashSet<>(Arrays.asList(item.getString("defaultValue").split(",")));
                String[] labels = new String[jsonArray.length()];
                String[] values = new String[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject option = jsonArray.getJSONObject(i);
                    labels[i] = option.getString("label");
                    values[i] = option.getString("value");
                }

                multiSelectListPreference.setEntries(labels);
                multiSelectListPreference.setEntryValues(values);
                multiSelectListPreference.setValues(defaultValues);

            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                JSONArray jsonArray = item.getJSONArray("items");

                if (jsonArray.length() <= 0) {
                    return;
                }

                String[] labels = new String[jsonArray.length()];
                String[] values = new String[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject option = jsonArray.getJSONObject(i);
                    labels[i] = option.getString("label");
                    values[i] = option.getString("value");
                }

                listPreference.setEntries(labels);
                listPreference.setEntryValues(values);
                listPreference.setValue(item.getString("defaultValue"));

            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                checkBoxPreference.setDefaultValue(item.getBoolean("defaultValue"));
                checkBoxPreference.setChecked(item.getBoolean("defaultValue"));

            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                editTextPreference.setText(item.getString("defaultValue"));
            }
        }
    }

    /**
     * Posts a "set" request for one key under the requests[settings] parameters. With
     * refreshOnChange, a non-cancellable progress dialog blocks the screen and the server is asked
     * (refresh=1) to return the fresh settings. Otherwise only the row is disabled while the
     * request runs. In both result callbacks, the dialog or row is released before anything else
     * happens.
     */
    final void sendSetting(Preference preference, String key, JSONObject item, String value, String pin,
            boolean refreshOnChange, ResultCallback callback) {
        ProgressDialog pd = new ProgressDialog.ProgressDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        if (refreshOnChange) {
            pd.show();

        } else if (preference != null) {
            preference.setEnabled(false);
        }

        // Starts from config's base parameters, then adds the setting fields. The pin is empty
        // when no PIN dialog was involved.
        Map<String, String> params = config.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refreshOnChange ? "1" : "0");

        httpClient.post(config.buildApiUrl("get"), params, new ApiCallback() {

            @Override
            public void onError(String message) {
                // On transport failure, the locally stored value is dropped and the row is reset
                // to the item's defaults, so the screen does not show a value the server never
                // accepted.
                config.getPrefs().edit().remove("custom_set_" + key).apply();

                if (refreshOnChange) {
                    pd.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }

                try {
                    if (preference != null) applyDefaultValues(preference, item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ToastHelper.make(getContext(), message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }

            @Override
            public void onSuccess(String message) {
                // The stored key is cleared on success too, so the next rebuild takes the value
                // from settingsItems instead of local storage.
                config.getPrefs().edit().remove("custom_set_" + key).apply();

                if (refreshOnChange) {
                    pd.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }

                try {
                    JSONObject response = new JSONObject(message);

                    // There are two success flags: the outer one covers the whole request and the
                    // one inside "settings" covers this change. Only when both are true are the
                    // returned results adopted as the new settingsItems. If the inner flag is
                    // false, the row is rolled back to its defaults and the server's message is
                    // shown as an error.
                    if (response.getBoolean("success")) {
                        if (response.has("settings")) {
                            if (response.getJSONObject("settings").getBoolean("success")) {
                                if (response.getJSONObject("settings").has("results")) {
                                    settingsItems = response.getJSONObject("settings").getJSONArray("results");
                                }

                                if (response.getJSONObject("settings").has("message")
                                        && !response.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(getContext(),
                                            response.getJSONObject("settings").getString("message"),
                                            Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                                }

                            } else {
                                if (preference != null) {
                                    applyDefaultValues(preference, item);
                                }

                                if (response.getJSONObject("settings").has("message")
                                        && !response.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(getContext(),
                                            response.getJSONObject("settings").getString("message"),
                                            Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                                }
                            }
                        }

                        // The rebuild happens after the new results are adopted, so the redrawn
                        // screen reflects the server's state. When the inner request failed, it
                        // redraws from the previous settingsItems.
                        if (refreshOnChange) {
                            refreshScreen();
                        }

                    } else {
                        ToastHelper.make(getContext(), response.getString("message"), Toast.LENGTH_SHORT,
                                ToastHelper.ERROR).show();

                    }

                } catch (JSONException e) {
                    // A reply that isn't valid JSON, or lacks the expected fields, shows the
                    // parser's message and leaves the row as it is.
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        });
    }

    /**
     * Posts all three security values to "update-security". The row is disabled until the reply
     * arrives. Login notify is encoded as "1"/"0", and the order-verify switch travels as
     * password_verify "yes"/"no". A successful reply is silent; only failures produce a toast.
     */
    private void sendOtpUpdate(Preference preference, String otpChannel, boolean loginNotifyStatus,
            boolean orderVerifyStatus) {
        preference.setEnabled(false);

        Map<String, String> params = config.buildRequestParams();
        params.put("otp", otpChannel);
        params.put("login_notify", loginNotifyStatus ? "1" : "0");
        params.put("password_verify", orderVerifyStatus ? "yes" : "no");

        httpClient.post(config.buildApiUrl("update-security"), params, new ApiCallback() {

            @Override
            public void onError(String message) {
                preference.setEnabled(true);

                ToastHelper.make(getContext(), message,
                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }

            @Override
            public void onSuccess(String message) {
                preference.setEnabled(true);

                try {
                    JSONObject response = new JSONObject(message);

                    if (!response.getBoolean("success")) {
                        ToastHelper.make(getContext(), response.getString("message"), Toast.LENGTH_SHORT,
                                ToastHelper.ERROR).show();
                    }

                } catch (JSONException e) {
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        });
    }

    /**
     * Fetches the account details and the current settings in one request. In each outcome shown —
     * transport error, negative reply or bad JSON — the dialog is dismissed and refreshScreen
     * still runs, so the screen is drawn at least from the default section list.
     */
    private void loadAccount() {
        ProgressDialog pd = new ProgressDialog.ProgressDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        pd.show();

        Map<String, String> params = config.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        httpClient.post(config.buildApiUrl("get"), params, new ApiCallback() {

            @Override
            public void onError(String message) {
                pd.dismiss();

                try {
                    refreshScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String message) {
                pd.dismiss();

                JSONObject data;
                try {
                    data = new JSONObject(message);

                    if (data.getBoolean("success")) {
                        // The account is replaced before the settings are read, so the security
                        // section built by the rebuild below uses the fresh flags.
                        account = UserAccount.fromJson(data.getJSONObject("account_details").getJSONObject("results"));

                        // Settings are adopted only when their own success flag is true; otherwise
                        // settingsItems keeps its previous value or null, and refreshScreen falls
                        // back to the defaults.
                        if (data.has("settings") && data.getJSONObject("settings").getBoolean("success")) {
                            settingsItems = data.getJSONObject("settings").getJSONArray("results");
                        }

                        refreshScreen();

                    } else {
                        try {
                            refreshScreen();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    try {
                        refreshScreen();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The "custom_set_" prefix keeps generated keys apart from built-in keys such as "print_size"
     * and "pref_otp", and sendSetting clears the same prefixed key. The fields key, title, enable
     * and summary are required; pinVerification and refreshOnChange are optional and default to
     * false.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        SwitchPreference switchPreference = new SwitchPreference(activity);
        String prefKey = item.getString("key");
        switchPreference.setKey("custom_set_" + prefKey);
        switchPreference.setTitle(item.getString("title"));
        switchPreference.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            switchPreference.setSummary(item.getString("summary"));
        }

        // Defaults are applied before the change listener is attached, so setting the initial
        // state does not send anything to the server.
        applyDefaultValues(switchPreference, item);

        switchPreference.setIconSpaceReserved(false);
        switchPreference.setOnPreferenceClickListener(pref -> onSwitchCleared(switchPreference, pref));

        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        switchPreference
                .setOnPreferenceChangeListener((preference, newValue) -> onSwitchChanged(switchPreference,
                        pinVerification, prefKey, item, refreshOnChange, preference, newValue));

        category.addPreference(switchPreference);
    }

    /**
     * A drop-down with an empty "items" array is skipped entirely rather than shown with no
     * choices.
     */
    private void addDropDownPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        if (item.getJSONArray("items").length() == 0) {
            return;
        }

        DropDownPreference pref = new DropDownPreference(activity);
        String prefKey = item.getString("key");
        pref.setKey("custom_set_" + prefKey);
        pref.setTitle(item.getString("title"));
        // Reuses the row title as the title of the selection dialog.
        pref.setDialogTitle(pref.getTitle());

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        pref.setEnabled(item.getBoolean("enable"));

        applyDefaultValues(pref, item);

        pref.setIconSpaceReserved(false);
        pref.setOnPreferenceClickListener(preference -> onDropDownCleared(pref, preference));

        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        pref.setOnPreferenceChangeListener((preference, newValue) -> onDropDownChanged(pref, pinVerification,
                prefKey, item, refreshOnChange, preference, newValue));

        category.addPreference(pref);
    }

    /**
     * Builds a checkbox row with the same field rules, prefix and listener wiring as
     * addSwitchPreference.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        CheckBoxPreference pref = new CheckBoxPreference(activity);
        String prefKey = item.getString("key");
        pref.setKey("custom_set_" + prefKey);
        pref.setTitle(item.getString("title"));
        pref.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        applyDefaultValues(pref, item);

        pref.setIconSpaceReserved(false);
        pref.setOnPreferenceClickListener(preference -> onCheckBoxCleared(pref, preference));

        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        pref.setOnPreferenceChangeListener((preference, newValue) -> onCheckBoxChanged(pref, pinVerification,
                prefKey, item, refreshOnChange, preference, newValue));

        category.addPreference(pref);
    }

    /**
     * Builds a text row; the dialog title repeats the item title, and defaultValue becomes the
     * initial text.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        EditTextPreference pref = new EditTextPreference(activity);
        String prefKey = item.getString("key");
        pref.setKey("custom_set_" + prefKey);
        pref.setTitle(item.getString("title"));
        pref.setDialogTitle(item.getString("title"));
        pref.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        applyDefaultValues(pref, item);

        pref.setIconSpaceReserved(false);
        pref.setOnPreferenceClickListener(preference -> onEditTextCleared(pref, preference));

        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        pref.setOnPreferenceChangeListener((preference, newValue) -> onEditTextChanged(pref, pinVerification,
                prefKey, item, refreshOnChange, preference, newValue));

        category.addPreference(pref);
    }

    /**
     * As with drop-downs, a list item without options adds no row.
     */
    private void addListPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        if (item.getJSONArray("items").length() == 0) {
            return;
        }

        ListPreference pref = new ListPreference(activity);
        String prefKey = item.getString("key");
        pref.setKey("custom_set_" + prefKey);
        pref.setTitle(item.getString("title"));
        pref.setDialogTitle(pref.getTitle());

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        pref.setEnabled(item.getBoolean("enable"));

        applyDefaultValues(pref, item);

        pref.setIconSpaceReserved(false);
        pref.setOnPreferenceClickListener(preference -> onListCleared(pref, preference));

        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        pref.setOnPreferenceChangeListener((preference, newValue) -> onListChanged(pref, pinVerification,
                prefKey, item, refreshOnChange, preference, newValue));

        category.addPreference(pref);
    }

    /**
     * Builds a multi-select row. Unlike the single-choice lists, it is added even when "items" is
     * empty.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        MultiSelectListPreference pref = new MultiSelectListPreference(activity);
        String prefKey = item.getString("key");
        pref.setKey("custom_set_" + prefKey);
        pref.setTitle(item.getString("title"));
        pref.setDialogTitle(pref.getTitle());

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        pref.setEnabled(item.getBoolean("enable"));

        applyDefaultValues(pref, item);

        pref.setIconSpaceReserved(false);
        pref.setOnPreferenceClickListener(preference -> onMultiSelectCleared(pref, preference));

        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        pref.setOnPreferenceChangeListener((preference, newValue) -> onMultiSelectChanged(pref,
                pinVerification, prefKey, item, refreshOnChange, preference, newValue));

        category.addPreference(pref);
    }

    /**
     * URL rows get no key, so nothing is stored for them; the item's defaultValue holds the
     * address that the click opens.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject item)
            throws JSONException {
        Preference pref = new Preference(activity);
        pref.setTitle(item.getString("title"));
        pref.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        pref.setIconSpaceReserved(false);

        String url = item.getString("defaultValue");
        pref.setOnPreferenceClickListener(preference -> onUrlClicked(url, preference));

        category.addPreference(pref);
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #syncSummary(Preference, Object)
     */
    private void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(preference.getKey(), ""));
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output. Base64.DEFAULT
     * output contains line breaks, and that text is what gets stored as the logo.
     */
    private String toBase64Png(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Receipt-printing options are kept only in local preferences and never sent to the server.
     * The section is rebuilt on every refreshScreen, so the logo row and its field are recreated
     * each time.
     */
    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.print_receipt);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        ListPreference paperSize = new ListPreference(activity);
        paperSize.setKey("print_size");
        paperSize.setTitle(R.string.paper_size);
        // A missing value is treated as "58mm"; the same string is also the row's initial summary.
        String paperSizeValue = config.getPrefs().getString("print_size", "58mm");
        paperSize.setSummary(paperSizeValue);
        paperSize.setEntries(config.getPrintPaperSizes());
        paperSize.setEntryValues(config.getPrintPaperSizes());
        paperSize.setDialogTitle(R.string.paper_size);
        // "58mm" selects the first paper size, and any other stored value selects the second entry
        // of getPrintPaperSizes.
        paperSize.setValueIndex(!paperSizeValue.equals("58mm") ? 1 : 0);
        paperSize.setIconSpaceReserved(false);
        category.addPreference(paperSize);

        EditTextPreference header = new EditTextPreference(activity);
        header.setKey("print_header");
        header.setTitle(R.string.header);
        header.setDialogTitle(R.string.header);
        header.setSummary(config.getPrefs().getString("print_header", ""));
        header.setIconSpaceReserved(false);
        // bindSummary immediately reruns syncSummary with the stored text, so the summary keeps
        // tracking later edits, not only the value read above.
        bindSummary(header);
        category.addPreference(header);

        EditTextPreference footer = new EditTextPreference(activity);
        footer.setKey("print_footer");
        footer.setDialogTitle(getString(R.string.footer));
        footer.setTitle(getString(R.string.footer));
        footer.setSummary(config.getPrefs().getString("print_footer", ""));
        footer.setIconSpaceReserved(false);
        bindSummary(footer);
        category.addPreference(footer);

        // A compat switch with a fixed key and no listeners; its state is stored by the framework
        // under "print_show_form".
        SwitchPreferenceCompat showSettings = new SwitchPreferenceCompat(activity);
        showSettings.setKey("print_show_form");
        showSettings.setTitle(getString(R.string.show_settings));
        showSettings.setSummary(getString(R.string.help_print_message));
        showSettings.setIconSpaceReserved(false);
        category.addPreference(showSettings);

        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle("Logo");
        logoPreference.setIconSpaceReserved(false);
        // Clicking opens the image picker; the picked image is handled by applyLogo through
        // pickImageLauncher.
        logoPreference.setOnPreferenceClickListener(pref -> pickLogo(pref));
        category.addPreference(logoPreference);
    }

    private boolean pickLogo(Preference pref) {
        pickImageLauncher.launch("image/*");
        return false;
    }

    /**
     * Opens the app-PIN screen; the PIN itself is managed there, not in this fragment.
     */
    private boolean openPinApp(Preference pref) {
        activity.startActivity(new Intent(activity, PinAppActivity.class));
        return false;
    }

    /**
     * Opens the transaction-PIN screen, the counterpart of openPinApp.
     */
    private boolean openPinTrx(Preference pref) {
        activity.startActivity(new Intent(activity, PinTrxActivity.class));
        return false;
    }

    private void addPinSection(PreferenceScreen screen) {
        buildPinSection(screen);
    }

    /**
     * Adds a category with two plain rows, each launching its own PIN screen; neither row has a
     * key or stored value.
     */
    private void buildPinSection(PreferenceScreen screen) {
        PreferenceCategory pinCategory = new PreferenceCategory(activity);
        pinCategory.setTitle(R.string.pin);
        pinCategory.setIconSpaceReserved(false);
        screen.addPreference(pinCategory);

        Preference pinTrx = new Preference(activity);
        pinTrx.setTitle(R.string.pin_trx);
        pinTrx.setIconSpaceReserved(false);
        pinTrx.setOnPreferenceClickListener(pref -> openPinTrx(pref));
        pinCategory.addPreference(pinTrx);

        Preference pinApp = new Preference(activity);
        pinApp.setTitle(R.string.pin_app);
        pinApp.setIconSpaceReserved(false);
        pinApp.setOnPreferenceClickListener(pref -> openPinApp(pref));
        pinCategory.addPreference(pinApp);
    }

    /**
     * Opens the password screen from the security section's first row.
     */
    private boolean openPassword(Preference pref) {
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }

    /**
     * The password row is always shown. The OTP, login-notify and order-verify rows need the
     * loaded account and are wired to sendOtpUpdate.
     */
    private void addSecuritySection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference password = new Preference(activity);
        password.setTitle(R.string.password);
        password.setSummary(R.string.change_password);
        password.setIconSpaceReserved(false);
        password.setOnPreferenceClickListener(this::openPassword);
        category.addPreference(password);

        // The OTP, login notify and order verify settings are the account's; without it they aren't shown
        if (account == null) return;

        String otpToSms = getString(R.string.otp_to_sms);

        // For one specific host, only the word "SMS" in the label is swapped for "WhatsApp"; the
        // value sent stays "sms".
        if (config.getHost().equals("reseller.example")) {
            otpToSms = otpToSms.replace("SMS", "WhatsApp");
        }

        String[] labels = new String[]{
                getString(R.string.otp_to_email),
                otpToSms,
                getString(R.string.otp_disabled)
        };

        // Values are parallel to labels by index; both the summary lookup below and onOtpChanged
        // rely on this pairing.
        String[] values = new String[]{"email", "sms", "none"};

        // OTP
        ListPreference otpPref = new ListPreference(activity);
        otpPref.setKey("pref_otp");
        otpPref.setTitle(R.string.otp_label);
        otpPref.setDialogTitle(R.string.otp_label);
        // A null or empty OTP setting from the account is shown as "none", the disabled option.
        otpPref.setValue(account.getSecurity().getOtp() == null || account.getSecurity().getOtp().isEmpty()
                ? "none" : account.getSecurity().getOtp());
        otpPref.setSummary(labels[Arrays.asList(values).indexOf(otpPref.getValue())]);
        otpPref.setIconSpaceReserved(false);
        otpPref.setEntries(labels);
        otpPref.setEntryValues(values);

        category.addPreference(otpPref);

        // Login notify
        SwitchPreference loginNotify = new SwitchPreference(activity);
        loginNotify.setKey("pref_login_notify");
        loginNotify.setTitle(R.string.login_notify);
        loginNotify.setIconSpaceReserved(false);
        loginNotify.setSummary(R.string.login_notify_label);
        // The account's flag becomes the switch's default, so a row with nothing stored for its
        // key starts from the server's value.
        loginNotify.setDefaultValue(account.getSecurity().isLoginNotify());
        loginNotify.setChecked(loginNotify.isChecked());

        category.addPreference(loginNotify);

        // Order verify
        SwitchPreference orderVerify = new SwitchPreference(activity);
        orderVerify.setKey("pref_order_verify");
        orderVerify.setTitle(R.string.order_verify_title);
        orderVerify.setIconSpaceReserved(false);
        orderVerify.setSummary(R.string.order_verify_label);
        orderVerify.setDefaultValue(account.getSecurity().isOrderVerify());
        orderVerify.setChecked(orderVerify.isChecked());

        category.addPreference(orderVerify);

        // The listeners are attached only after all three rows exist, because each handler reads
        // the other two rows' current state to send the full set.
        otpPref.setOnPreferenceChangeListener((preference, newValue) -> onOtpChanged(otpPref, labels, values,
                loginNotify, orderVerify, preference, newValue));

        loginNotify.setOnPreferenceChangeListener((preference, newValue) -> onLoginNotifyChanged(loginNotify,
                otpPref, orderVerify, preference, newValue));

        orderVerify.setOnPreferenceChangeListener((preference, newValue) -> onOrderVerifyChanged(orderVerify,
                otpPref, loginNotify, preference, newValue));
    }

    /**
     * Redraws the whole screen from settingsItems. String entries add built-in sections in list
     * order, and object entries add server categories. Afterwards, any of pin, print and security
     * not listed is appended at the end. Listing "_pin", "_print" or "_security" hides that
     * section, because the name counts as listed but matches no case. For example, ["security",
     * {…}] draws security, the category, then pin and print.
     */
    public void refreshScreen() throws JSONException {
        if (settingsItems == null) {
            // Default when nothing was loaded. "display" has no builder, so it adds nothing; the
            // other three draw their sections in this order.
            settingsItems = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }

        PreferenceScreen screen = getPreferenceScreen();
        // Clearing first means each call replaces the screen instead of adding to it. A name
        // listed twice is drawn twice.
        screen.removeAll();

        List<String> builtInSections = new ArrayList<>();

        for (int i = 0; i < settingsItems.length(); i++) {
            if (settingsItems.get(i) instanceof String) {
                builtInSections.add(settingsItems.getString(i));

                switch (settingsItems.getString(i)) {
                    case "pin":
                        addPinSection(screen);
                        break;

                    case "print":
                        addPrintSection(screen);
                        break;

                    case "security":
                        addSecuritySection(screen);
                        break;
                }

            } else if (settingsItems.get(i) instanceof JSONObject) {
                JSONObject settingCategory = settingsItems.getJSONObject(i);

                PreferenceCategory category = new PreferenceCategory(activity);
                category.setTitle(settingCategory.getString("title"));
                // When a category is disabled, its child rows appear disabled as well.
                category.setEnabled(settingCategory.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                screen.addPreference(category);

                JSONArray categoryItems = settingCategory.getJSONArray("items");

                for (int j = 0; j < categoryItems.length(); j++) {
                    JSONObject categoryItem = categoryItems.getJSONObject(j);

                    // Unknown item types are skipped silently, and entries that are neither
                    // strings nor objects are ignored by the outer loop.
                    switch (categoryItem.getString("type")) {
                        case "switch":
                            addSwitchPreference(category, categoryItem);
                            break;

                        case "dropDown":
                            addDropDownPreference(category, categoryItem);
                            break;

                        case "checkbox":
                            addCheckBoxPreference(category, categoryItem);
                            break;

                        case "editText":
                            addEditTextPreference(category, categoryItem);
                            break;

                        case "list":
                            addListPreference(category, categoryItem);
                            break;

                        case "multiSelectList":
                            addMultiSelectPreference(category, categoryItem);
                            break;

                        case "url":
                            addUrlPreference(category, categoryItem);
                            break;
                    }
                }
            }
        }

        if (!builtInSections.contains("pin") && !builtInSections.contains("_pin")) {
            addPinSection(screen);
        }

        if (!builtInSections.contains("print") && !builtInSections.contains("_print")) {
            addPrintSection(screen);
        }

        if (!builtInSections.contains("security") && !builtInSections.contains("_security")) {
            addSecuritySection(screen);
        }
    }

    /**
     * A null Uri, as when the picker is cancelled, does nothing. The image is scaled to two fixed
     * widths while keeping its aspect ratio; for example, a 640×320 image has ratio 2, giving a
     * 252×126 preview and a 320×160 receipt image. Only the 320-wide copy is stored as base64 PNG
     * under "logo", with "print_use_logo" set to true. A read failure is only logged.
     */
    private void applyLogo(Uri uri) {
        if (uri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        activity.getContentResolver(), uri
                );

                // The cast to float avoids integer division; without it, 640/480 would give 1
                // instead of about 1.33 and distort the height.
                float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
                int width = 252;
                int height = Math.round(width / ratio);
                Bitmap preview = Bitmap.createScaledBitmap(bitmap, width, height, false);

                width = 320;
                height = Math.round(width / ratio);
                Bitmap receipt = Bitmap.createScaledBitmap(bitmap, width, height, false);

                config.getPrefs().edit().putBoolean("print_use_logo", true)
                        .putString("logo", toBase64Png(receipt)).apply();
                logoPreference.setStatus(SpannableString.valueOf(getString(R.string.used)), true);
                logoPreference.setImage(preview, true);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Result launchers have to be registered while the fragment is being created. Registering
        // later throws, so this happens before any screen building.
        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> applyLogo(uri));

        // Loading the XML first provides the PreferenceScreen that refreshScreen clears and
        // refills.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Data from the four-argument constructor allows drawing right away. If either the account
        // or the settings is missing, both are fetched, and loadAccount redraws when the reply
        // comes.
        if (settingsItems == null || account == null) {
            loadAccount();

        } else {
            try {
                refreshScreen();

            } catch (JSONException e) {
                // If the passed-in settings cannot be drawn, the parser message is shown and the
                // screen is closed instead of staying half built.
                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                activity.onBackPressed();
            }
        }
    }

    /**
     * Type of sendSetting's last parameter. It declares no methods, and the calls shown pass null.
     */
    interface ResultCallback {
    }
}
