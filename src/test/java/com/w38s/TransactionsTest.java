/*
 * Exercises TransactionsActivity's history list under Robolectric against the local server. It
 * covers pages of ten rows loaded as the list scrolls to its end, an error dialog for a failing
 * page and a retry once the page recovers, the status tab and product filter, the empty state with
 * its refresh button, and the messages for a refused session or a server error. Broken
 * transactions are appended to the server's live data to make a chosen page fail.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import apk.joytronik.com.R;
import app.data.AppPrefs;
import stub.StubServer;

public class TransactionsTest extends AppTest {

    private TransactionsActivity launch() {
        return launch(TransactionsActivity.class, new Intent(application, TransactionsActivity.class));
    }

    private static RecyclerView list(TransactionsActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Counts the rows the adapter holds; the count grows as pages are appended.
     */
    private static int rows(TransactionsActivity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    /**
     * Text of the latest dialog's message, which is where the activity shows its errors.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void historyPagesOnScrollAndTapOpensDetails() throws Exception {
        JSONArray all = server.data().getJSONArray("transactions");
        // Voucher 999 is not in the data, so the server fails while building this row and answers
        // HTTP 500 for whichever page holds it. Its old date sorts it last, onto page three.
        all.put(new JSONObject().put("id", 1).put("date", "2000-01-01 00:00").put("voucher_id", 999)
                .put("status", "failed").put("payment", "balance"));
        TransactionsActivity activity = launch();
        assertTrue(waitFor(() -> rows(activity) == 10));
        assertTrue(list(activity).isShown());
        assertEquals("Telkomsel 50.000\nRp49.800\n081234567890\nMenunggu Pembayaran\n2025-06-30 20:10\n",
                texts(row(list(activity), 0)));
        list(activity).scrollToPosition(rows(activity) - 1);
        // Scrolling to the last row asks for the next page.
        assertTrue(waitFor(() -> rows(activity) == 20));
        list(activity).scrollToPosition(rows(activity) - 1);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && message().equals(activity.getString(R.string.util_http_error, 500))));
        // Once the broken record is removed, scrolling away and back to the end retries page
        // three, which brings the total to 25 rows.
        all.remove(all.length() - 1);
        list(activity).scrollToPosition(0);
        idleFor(100);
        list(activity).scrollToPosition(rows(activity) - 1);
        assertTrue(waitFor(() -> rows(activity) == 25));
        // Page three is the last page, so reaching its end again fetches nothing and the progress
        // bar stays hidden.
        list(activity).scrollToPosition(24);
        idleFor(500);
        assertEquals(25, rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // Rows run newest first, so the last row is the oldest transaction, 1001.
        row(list(activity), 24).performClick();
        Intent next = nextStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("id", 0));

        // A recreated activity starts again from the first page.
        TransactionsActivity again = recreated(TransactionsActivity.class, new Intent(application, TransactionsActivity.class));
        assertTrue(waitFor(() -> rows(again) == 10));
    }

    @Test
    public void statusTabAndFilterNarrowTheList() {
        TransactionsActivity activity = launch();
        assertTrue(waitFor(() -> rows(activity) == 10));
        ((BottomNavigationView) activity.findViewById(R.id.navigation_bottom)).setSelectedItemId(4);
        assertTrue(waitFor(() -> rows(activity) == 3));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.filterProduct)).setText("pulsa");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> rows(activity) == 2
                && texts(list(activity)).contains("Indosat 10.000\nRp11.200\n085700001111\nGagal")));
    }

    @Test
    public void emptyListThenRefresh() throws Exception {
        JSONArray all = server.data().getJSONArray("transactions");
        // The original array stays in all so it can be put back before the refresh.
        server.data().put("transactions", new JSONArray());
        TransactionsActivity activity = launch();
        View empty = activity.findViewById(R.id.layoutInfo);
        assertTrue(waitFor(empty::isShown));
        assertTrue(texts(empty).contains(activity.getString(R.string.lbl_no_transactions)));

        server.data().put("transactions", all);
        activity.findViewById(R.id.buttonRefresh).performClick();
        assertTrue(waitFor(() -> rows(activity) == 10));
        assertTrue(list(activity).isShown() && !empty.isShown());
    }

    @Test
    public void refusalAndServerErrorShowTheirMessage() throws Exception {
        // A wrong token is written straight into default shared preferences. The list request is
        // refused, and the info layout shows alongside the session-message dialog.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("token", "wrong").commit();
        TransactionsActivity refused = launch();
        assertTrue(waitFor(() -> refused.findViewById(R.id.layoutInfo).isShown()));
        assertEquals("Sesi login tidak valid, silakan login kembali", message());

        AppPrefs.getInstance(application).setToken(StubServer.TOKEN);
        // Its future date sorts this broken record first, so page one itself fails with HTTP 500.
        server.data().getJSONArray("transactions").put(new JSONObject().put("id", 1).put("date", "2099-01-01 00:00")
                .put("voucher_id", 999).put("status", "failed").put("payment", "balance"));
        TransactionsActivity failed = launch();
        assertTrue(waitFor(() -> failed.findViewById(R.id.layoutInfo).isShown()));
        assertEquals(failed.getString(R.string.util_http_error, 500), message());
    }
}
