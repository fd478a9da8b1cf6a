package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import apk.joytronik.com.R;
import app.settings.SettingsFragment;

public class SettingsTest extends AppTest {
    /** key, the new value the user picks (a click for switch and checkbox), the value the server then stores. */
    private static final String[][] CHANGES = {
            {"promo_notify", null, "false"}, {"language", "en", "en"}, {"auto_print", null, "true"},
            {"store_name", "Toko Baru", "Toko Baru"}, {"default_payment", "bank_bca", "bank_bca"},
            {"notify_channels", "sms,push", "push,sms"}};

    private SettingsActivity activity;
    private SettingsFragment fragment;

    private void open() {
        activity = launch(SettingsActivity.class, new Intent(application, SettingsActivity.class));
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(waitFor(() -> fragment.findPreference("custom_set_promo_notify") != null));
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private Preference titled(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.contentEquals(p.getTitle())) return p;
            if (p instanceof PreferenceGroup && (p = titled((PreferenceGroup) p, title)) != null) return p;
        }
        return null;
    }

    private JSONObject item(String key) {
        JSONArray items = server.data().optJSONArray("settings");
        for (int i = 0; i < items.length(); i++) {
            JSONArray group = items.optJSONObject(i) == null ? new JSONArray() : items.optJSONObject(i).optJSONArray("items");
            for (int j = 0; j < group.length(); j++) {
                if (key.equals(group.optJSONObject(j).optString("key"))) return group.optJSONObject(j);
            }
        }
        return null;
    }

    private String stored(String key) {
        String value = String.valueOf(item(key).opt("defaultValue"));
        return String.join(",", new TreeSet<>(Arrays.asList(value.split(","))));
    }

    private static String shown(Preference p) {
        if (p instanceof TwoStatePreference) return String.valueOf(((TwoStatePreference) p).isChecked());
        if (p instanceof ListPreference) return ((ListPreference) p).getValue();
        if (p instanceof EditTextPreference) return ((EditTextPreference) p).getText();
        return String.join(",", new TreeSet<>(((MultiSelectListPreference) p).getValues()));
    }

    private static void change(Preference p, String value) {
        if (p instanceof TwoStatePreference) {
            p.performClick();
        } else {
            p.callChangeListener(p instanceof MultiSelectListPreference
                    ? new HashSet<>(Arrays.asList(value.split(","))) : value);
        }
    }

    /** Waits for the server to hold the value and the screen to be done: rebuilt or the item enabled again. */
    private void assertSent(String[] change, Preference before) {
        boolean refresh = item(change[0]).optBoolean("refreshOnChange");
        assertTrue(change[0], waitFor(() -> change[2].equals(stored(change[0]))
                && (refresh ? pref("custom_set_" + change[0]) != before : before.isEnabled())));
        assertEquals(change[0], change[2], shown(pref("custom_set_" + change[0])));
    }

    private AlertDialog dialog() {
        idleFor(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void enterPin(AlertDialog pin, String code) {
        ((EditText) pin.findViewById(R.id.pinInput)).setText(code);
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void serverFails(Preference p, String toast) {
        p.performClick();
        assertTrue(waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && p.isEnabled()));
    }

    @Test
    public void showsAccountSectionsAndServerItems() throws Exception {
        open();
        for (String title : new String[]{"PIN", "PIN transaksi", "PIN aplikasi", "Cetak struk", "Logo", "Keamanan",
                "Preferensi", "Notifikasi Promo", "Bahasa", "Cetak Otomatis", "Nama Toko", "Pembayaran Utama",
                "Saluran Notifikasi", "Syarat dan Ketentuan"}) {
            assertTrue(title, titled(fragment.getPreferenceScreen(), title) != null);
        }
        assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("Kirim OTP ke email", pref("pref_otp").getSummary());
        assertEquals("true", shown(pref("pref_login_notify")));
        assertEquals("false", shown(pref("pref_order_verify")));
        for (String[] change : CHANGES) {
            assertEquals(change[0], stored(change[0]), shown(pref("custom_set_" + change[0])));
        }
        Object[][] opens = {{"PIN transaksi", PinTrxActivity.class}, {"PIN aplikasi", PinAppActivity.class},
                {"Kata sandi", PasswordActivity.class}};
        for (Object[] open : opens) {
            titled(fragment.getPreferenceScreen(), (String) open[0]).performClick();
            assertEquals(((Class<?>) open[1]).getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void aRefusedAccountLoadStillBuildsTheScreen() {
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("token", "wrong").apply();
        activity = launch(SettingsActivity.class, new Intent(application, SettingsActivity.class));
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(waitFor(() -> pref("pref_otp") != null));
        assertEquals("none", ((ListPreference) pref("pref_otp")).getValue());
        assertTrue(titled(fragment.getPreferenceScreen(), "Cetak struk") != null);

        activity = recreated(SettingsActivity.class, new Intent(application, SettingsActivity.class));
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(waitFor(() -> titled(fragment.getPreferenceScreen(), "Kata sandi") != null));
        assertNull(pref("pref_otp"));
    }

    @Test
    public void changedItemsAreSentAndTheUrlOpens() throws Exception {
        item("store_name").remove("pinVerification");
        item("notify_channels").remove("pinVerification");
        open();
        for (String[] change : CHANGES) {
            Preference before = pref("custom_set_" + change[0]);
            change(before, change[1]);
            assertSent(change, before);
        }
        assertEquals("Pengaturan berhasil disimpan", ShadowToast.getTextOfLatestToast());

        titled(fragment.getPreferenceScreen(), "Syarat dan Ketentuan").performClick();
        Intent link = nextStarted();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/page/terms", link.getStringExtra("url"));

        server.data().remove("settings");
        serverFails(pref("custom_set_auto_print"), activity.getString(R.string.util_http_error, 500));
    }

    @Test
    public void pinItemsAskThePin() throws Exception {
        for (String[] change : CHANGES) item(change[0]).put("pinVerification", true);
        open();
        EditTextPreference name = (EditTextPreference) pref("custom_set_store_name");
        name.callChangeListener("Toko Baru");
        AlertDialog pin = dialog();
        enterPin(pin, "0000");
        assertTrue(waitFor(() -> "PIN salah".equals(ShadowToast.getTextOfLatestToast()) && name.isEnabled()));
        assertFalse(pin.isShowing());
        assertEquals("Toko Demo", name.getText());

        for (String[] change : CHANGES) {
            Preference before = pref("custom_set_" + change[0]);
            String old = shown(before);
            change(before, change[1]);
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleFor(100);
            assertEquals(change[0], old, shown(before));
            assertEquals(change[0], old, stored(change[0]));
            change(before, change[1]);
            enterPin(dialog(), "1234");
            assertSent(change, before);
        }
    }

    @Test
    public void securityChangesAreStoredByTheServer() throws Exception {
        open();
        pref("pref_otp").callChangeListener("sms");
        assertTrue(waitFor(() -> "sms".equals(server.data().optJSONObject("account")
                .optJSONObject("security").optString("otp")) && pref("pref_otp").isEnabled()));
        assertEquals("Kirim OTP lewat SMS", pref("pref_otp").getSummary());
        pref("pref_login_notify").performClick();
        assertTrue(waitFor(() -> pref("pref_login_notify").isEnabled()));
        pref("pref_order_verify").performClick();
        assertTrue(waitFor(() -> pref("pref_order_verify").isEnabled()));
        JSONObject security = server.data().getJSONObject("account").getJSONObject("security");
        assertEquals("{\"otp\":\"sms\",\"login_notify\":false,\"order_verify\":true}", security.toString());
        assertEquals("false", shown(pref("pref_login_notify")));
        assertEquals("true", shown(pref("pref_order_verify")));

        server.data().getJSONObject("account").remove("security");
        serverFails(pref("pref_order_verify"), activity.getString(R.string.util_http_error, 500));
    }

    @Test
    public void printSettingsAreStoredAndTheLogoPicked() throws Exception {
        open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        pref("print_size").performClick();
        ListView sizes = dialog().getListView();
        assertEquals(1, sizes.getCount());
        assertEquals("58mm", sizes.getItemAtPosition(0));
        assertEquals(0, sizes.getCheckedItemPosition());
        sizes.performItemClick(null, 0, 0);
        idleFor(100);
        assertEquals("58mm", pref("print_size").getSummary());
        for (String key : new String[]{"print_header", "print_footer"}) {
            pref(key).performClick();
            AlertDialog edit = dialog();
            ((EditText) edit.findViewById(android.R.id.edit)).setText("Teks " + key);
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(100);
            assertEquals("Teks " + key, prefs.getString(key, null));
            assertEquals("Teks " + key, pref(key).getSummary());
        }
        pref("print_show_form").performClick();
        assertTrue(prefs.getBoolean("print_show_form", false));

        Preference logo = titled(fragment.getPreferenceScreen(), "Logo");
        logo.performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File png = File.createTempFile("logo", ".png");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(waitFor(() -> prefs.getBoolean("print_use_logo", false)));
        assertFalse(prefs.getString("logo", "").isEmpty());
        fragment.scrollToPreference(logo);
        idleFor(200);
        assertTrue(texts(fragment.getListView()).contains(activity.getString(R.string.used)));
    }
}
