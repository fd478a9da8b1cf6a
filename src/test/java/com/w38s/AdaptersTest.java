package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import apk.joytronik.com.R;
import app.adapter.CouponAdapter;
import app.adapter.CouponAdapter.Coupon;

public class AdaptersTest extends AppTest {

    private static JSONObject contact(String name, String phone, String photo) throws Exception {
        return new JSONObject().put("name", name).put("phone", phone).put("photo", photo);
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void contactPickerListsFiltersAndFillsTheInput() throws Exception {
        OrderActivity activity = launch(OrderActivity.class,
                new Intent(application, OrderActivity.class).putExtra("product_id", "pulsa").putExtra("voucher_id", "12"));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.pickPhone).performClick();
        assertEquals(activity.getString(R.string.activity_contacts_empty), ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("contact_list", new JSONArray()
                .put(contact("Budi", "081211112222", "")).put(contact("Ani", "085633334444", server.baseUrl() + "/images/ani.png"))
                .put(contact("Budi Kantor", "081211112222", "")).put(contact("Kantor", "", "")).toString()).commit();
        form.findViewById(R.id.pickPhone).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        idleFor(100);
        assertEquals(4, list.getAdapter().getItemCount());
        View ani = row(list, 1);
        assertEquals("Ani\n085633334444\n", texts(ani));
        assertTrue(ani.findViewById(R.id.icon).isShown() && !ani.findViewById(R.id.icon2).isShown());
        assertEquals("Kantor\n", texts(row(list, 3)));

        TextView search = picker.findViewById(R.id.search);
        search.setText("budi");
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        search.setText("0856");
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1
                && texts(row(list, 0)).startsWith("Ani")));
        search.setText("");
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 3));

        row(list, 1).performClick();
        assertFalse(picker.isShowing());
        assertEquals("085633334444", ((TextView) form.findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void couponRowsSelectedLookAndDelete() {
        FavoritesActivity activity = launch(FavoritesActivity.class, new Intent(application, FavoritesActivity.class));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        CouponAdapter adapter = new CouponAdapter();
        List<Integer> inserted = new ArrayList<>(), deleted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        adapter.setDeleteListener(deleted::add);
        list.setAdapter(adapter);
        adapter.addCoupon(new Coupon().setName("Cashback").setDescription("Untuk pulsa").setCode(""));
        adapter.addCoupon(new Coupon().setName("Diskon 5%").setDescription("Min. Rp50.000").setCode("HEMAT5").setSelected(true));
        assertEquals("[0, 1]", inserted.toString());
        activity.setContentView(list);
        idleFor(100);

        View plain = row(list, 0);
        View selected = row(list, 1);
        assertEquals("Cashback\nUntuk pulsa\n", texts(plain));
        assertEquals("Diskon 5%\nHEMAT5\nMin. Rp50.000\n" + application.getString(R.string.lbl_delete) + "\n", texts(selected));
        assertEquals(application.getColor(R.color.gray), ((ColorDrawable) plain.getBackground()).getColor());
        assertEquals(application.getColor(R.color.colorAccent), ((ColorDrawable) selected.getBackground()).getColor());
        assertEquals(Color.GRAY, ((TextView) plain.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) selected.findViewById(R.id.name)).getCurrentTextColor());
        RecyclerView.LayoutParams first = (RecyclerView.LayoutParams) plain.getLayoutParams();
        assertTrue(first.topMargin > 0 && first.topMargin == first.bottomMargin);
        assertEquals(0, ((RecyclerView.LayoutParams) selected.getLayoutParams()).topMargin);

        selected.findViewById(R.id.button).performClick();
        assertEquals("[1]", deleted.toString());
    }
}
