package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apk.joytronik.com.R;
import app.data.AppPrefs;

public class OrderTest extends AppTest {

    private OrderActivity activity;

    private RecyclerView openPulsa() {
        activity = launch(OrderActivity.class, new Intent(application, OrderActivity.class).putExtra("product_id", "pulsa"));
        assertTrue(waitFor(() -> rows() == 12));
        return activity.findViewById(R.id.recyclerView);
    }

    private int rows() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private void order(RecyclerView list, int position, String phone) {
        row(list, position).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.phone)).setText(phone);
        form.findViewById(R.id.submit).performClick();
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void pickedVoucherIsOrderedAndItsDetailsOpen() throws Exception {
        RecyclerView list = openPulsa();
        assertEquals(12, AppPrefs.getInstance(application).getVouchers("pulsa").size());
        assertEquals("Telkomsel 5.000\nTelkomsel\nRp6.500\n", texts(row(list, 0)));

        order(list, 1, "081299998888");
        Intent next = nextStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1026, next.getIntExtra("id", 0));
        JSONArray all = server.data().getJSONArray("transactions");
        JSONObject created = all.getJSONObject(all.length() - 1);
        assertEquals("1026 12 081299998888 balance success", created.getInt("id") + " " + created.getInt("voucher_id")
                + " " + created.getString("phone") + " " + created.getString("payment") + " " + created.getString("status"));
        assertEquals(500000 - 10500, server.data().getJSONObject("account").getLong("balance"));

        activity = recreated(OrderActivity.class, new Intent(application, OrderActivity.class).putExtra("product_id", "pulsa"));
        assertTrue(waitFor(() -> rows() == 12));
    }

    @Test
    public void searchSortLayoutAndRefusedOrder() throws Exception {
        RecyclerView list = openPulsa();
        TextView search = activity.findViewById(R.id.search);
        search.setText("indosat");
        assertTrue(waitFor(() -> rows() == 3));
        assertTrue(activity.findViewById(R.id.close).isShown());

        activity.findViewById(R.id.sort).performClick();
        assertEquals(activity.getString(R.string.sort_by_name), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> rows() == 12));
        assertEquals("", search.getText().toString());
        assertEquals("Indosat 10.000\nIndosat\nRp11.200\n", texts(row(list, 0)));
        assertFalse(AppPrefs.getInstance(application).isSorted());

        activity.findViewById(R.id.layout).performClick();
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("list", AppPrefs.getInstance(application).getPrefs().getString("list_mode", null));

        order(list, 2, "081299998888");
        assertTrue(waitFor(() -> "Produk sedang gangguan, silakan pilih produk lain".equals(message())));
        assertEquals(25, server.data().getJSONArray("transactions").length());
    }
}
