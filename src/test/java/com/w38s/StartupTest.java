/*
 * Runs StartupActivity against the stub server and checks what it stores and which screens it
 * opens. The start helper launches it with action and data extras, waits until it finishes, and
 * collects the intents it started. The tests cover a plain start, notification actions that open
 * their target above Home, and starts that fail on a bad token or a stopped server.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.data.AppPrefs;

public class StartupTest extends AppTest {

    /** Starts the launcher with the given extras and returns the screens it opened once it finished. */
    private List<Intent> start(String action, String data) {
        StartupActivity activity = launch(StartupActivity.class,
                new Intent(application, StartupActivity.class).putExtra("action", action).putExtra("data", data));
        assertTrue(waitFor(activity::isFinishing));
        List<Intent> opened = new ArrayList<>();
        // Draining empties the queue, so each of several calls in one test sees only its own
        // screens; each intent goes to the front, reversing the order they are handed out, and the
        // tests expect Home at index 0.
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) opened.add(0, intent);
        return opened;
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void storesConfigProductsAndMainPageThenOpensHome() throws Exception {
        List<Intent> opened = start(null, null);
        assertEquals(1, opened.size());
        assertEquals(HomeActivity.class.getName(), target(opened.get(0)));
        AppPrefs app = AppPrefs.getInstance(application);
        assertEquals("DEMO PULSA", app.getConfig("receipt_header", null));
        assertEquals("#F5F5F5", app.getMainPageBgColor());
        assertEquals("Paket Data", app.getProduct("data").getName());
        JSONArray page = new JSONArray(app.getMainPage());
        assertEquals(9, page.length());
        assertEquals("Saldo Rp500.000", page.getJSONObject(0).getString("wallet_title"));
    }

    @Test
    public void notificationActionOpensItsTargetAboveHome() {
        // The data string "1025" reaches the details screen as an int id extra.
        List<Intent> opened = start("transaction_details", "1025");
        assertEquals(2, opened.size());
        assertEquals(HomeActivity.class.getName(), target(opened.get(0)));
        assertEquals(TransactionDetailsActivity.class.getName(), target(opened.get(1)));
        assertEquals(1025, opened.get(1).getIntExtra("id", -1));

        opened = start("webview", server.baseUrl() + "/page/terms");
        assertEquals(2, opened.size());
        assertEquals(WebViewActivity.class.getName(), target(opened.get(1)));
        assertEquals(server.baseUrl() + "/page/terms", opened.get(1).getStringExtra("url"));

        // An unknown action such as promo opens only Home.
        opened = start("promo", "x");
        assertEquals(1, opened.size());
        assertEquals(HomeActivity.class.getName(), target(opened.get(0)));
    }

    @Test
    public void failedStartupShowsTheReasonAndStays() throws Exception {
        // A wrong saved token makes startup fail with the server's session message in a dialog.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("token", "wrong").apply();
        StartupActivity activity = launch(StartupActivity.class, new Intent());
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Sesi login tidak valid, silakan login kembali"));

        // With the server stopped, a second launch shows the network error in a new dialog.
        server.stop();
        launch(StartupActivity.class, new Intent());
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != dialog));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(application.getString(apk.joytronik.com.R.string.util_network_error)));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(application).getNextStartedActivity());
        // The "{}" default means this passes whether the config key is missing or holds an empty
        // object; either way no config was stored.
        assertEquals("{}", AppPrefs.getInstance(application).getPrefs().getString("config", "{}"));
    }
}
