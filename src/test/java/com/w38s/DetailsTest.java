package com.w38s;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** Base of the TransactionDetailsActivity tests: opens the screen as StartupActivity left the app. */
public abstract class DetailsTest extends AppTest {

    /** The app's start; the home screen it opens is not launched. */
    @Before
    public void start() {
        startApp();
    }

    /** Opens the screen; the reply waits at the server (it answers under this lock) until the menu exists, as on a phone. */
    protected TransactionDetailsActivity open(Intent intent) {
        TransactionDetailsActivity a;
        synchronized (server) {
            a = launch(TransactionDetailsActivity.class, intent);
            waitFor(() -> a.menu != null || a.isFinishing());
        }
        waitFor(() -> a.transaction != null || a.isFinishing());
        idleFor(100);
        return a;
    }

    protected TransactionDetailsActivity open(int id) {
        return open(new Intent(application, TransactionDetailsActivity.class).putExtra("id", id));
    }

    protected JSONObject trx(int id) throws Exception {
        JSONArray all = server.data().getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    protected Dialog dialogWith(int viewId) {
        Dialog[] d = new Dialog[1];
        assertTrue(waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
                && d[0].findViewById(viewId) != null));
        return d[0];
    }

    protected static MenuItem menuItem(TransactionDetailsActivity a, int title) {
        for (int i = 0; a.menu != null && i < a.menu.size(); i++) {
            if (a.menu.getItem(i).getTitle().toString().equals(a.getString(title))) return a.menu.getItem(i);
        }
        return null;
    }

    protected void clickMenu(TransactionDetailsActivity a, int title) {
        MenuItem item = menuItem(a, title);
        assertNotNull(a.getString(title), item);
        ((MenuBuilder) a.menu).performItemAction(item, 0);
        idleFor(100);
    }
}
