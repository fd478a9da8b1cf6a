/*
 * Shows a list of products in a RecyclerView that the user can search, sort, and switch between
 * two columns and one. The products come from the constructor, are sorted by the flag stored in
 * AppPrefs, and are then copied into an OrderAdapter, whose filter handles the search text. The
 * sort and layout buttons flip values kept in AppPrefs, so both choices carry over to the next
 * view. A sort change also resorts the list and refills the adapter.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;

import adapter.OrderAdapter;
import app.data.AppPrefs;
import app.data.Product;

import util.ToastHelper;

public class OrderFragment extends Fragment {

    /**
     * Cached on the first onCreateView and returned as-is afterwards, so the list, adapter and
     * listeners are built once per fragment instance.
     */
    private View rootView;

    RecyclerView recyclerView;
    GridLayoutManager gridLayoutManager;
    OrderAdapter adapter;

    Activity activity;
    /**
     * This raw list must hold only Product objects, because every read casts to Product;
     * sortOrders reorders this same list in place.
     */
    ArrayList orders;
    OrderAdapter.ItemListener listener;

    AppPrefs prefs;

    /** The framework's constructor when it recreates the screen: empty until the activity shows its vouchers again. */
    public OrderFragment() {
        this(null, new ArrayList(), null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps an activity given to the constructor and otherwise takes the attaching context,
        // cast to Activity.
        if (activity == null) activity = (Activity) context;
    }

    public OrderFragment(Activity activity, ArrayList orders, OrderAdapter.ItemListener listener) {
        this.activity = activity;
        this.orders = orders;
        this.listener = listener;
        prefs = AppPrefs.getInstance(activity);
    }

    // override onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.order_fragment_v2, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView);

        // Any stored list_mode other than "grid" gives one column, and a missing value defaults to
        // "grid", so a first run shows two columns.
        gridLayoutManager = new GridLayoutManager(
                activity,
                prefs.getPreferences().getString("list_mode", "grid").equals("grid") ? 2 : 1
        );
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new OrderAdapter(activity);
        adapter.setListener(listener);

        // Sorting comes before adding, so the adapter receives the items already in the stored
        // order.
        sortOrders();
        for (int i = 0; i < orders.size(); i++) adapter.addItem((Product) orders.get(i));

        recyclerView.setAdapter(adapter);

        EditText edtSearch = rootView.findViewById(R.id.search);
        ImageButton btnClose = rootView.findViewById(R.id.close);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the adapter filter with the whole current text, and the close
                // button is shown only while the box holds text.
                adapter.getFilter().filter(s.toString());
                btnClose.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        btnClose.setOnClickListener(v -> clearSearch(edtSearch, v));
        rootView.findViewById(R.id.sort).setOnClickListener(v -> toggleSort(edtSearch, v));
        rootView.findViewById(R.id.sort2).setVisibility(View.GONE);

        MaterialButton btnLayout = rootView.findViewById(R.id.layout);
        // The icon shows the mode a tap switches to: the list icon while two columns are on
        // screen, the grid icon while one.
        btnLayout.setIcon(ContextCompat.getDrawable(
                activity,
                gridLayoutManager.getSpanCount() == 2
                        ? R.drawable.ic_baseline_view_list_24
                        : R.drawable.ic_baseline_grid_view_24
        ));
        btnLayout.setOnClickListener(v -> toggleLayout(btnLayout, v));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) rootView.requestLayout();
    }

    private void sortOrders() {
        // The stored sort flag picks the comparator: true sorts by ascending price, false by name.
        Collections.sort(
                orders,
                prefs.isSorted()
                        ? (a, b) -> compareByPrice((Product) a, (Product) b)
                        : (a, b) -> compareByName((Product) a, (Product) b)
        );
    }

    private static void clearSearch(EditText search, View v) {
        // Setting the text fires the watcher, which reruns the filter with an empty string and
        // hides the close button.
        search.setText("");
    }

    private void toggleSort(EditText search, View v) {
        if (prefs.isSorted()) {
            prefs.setSort(false);
            ToastHelper.makeText(activity, getString(R.string.sort_by_name), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
        } else {
            prefs.setSort(true);
            ToastHelper.makeText(activity, getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
        }
        // After the flag flips, the list is resorted and the adapter is refilled from scratch. The
        // search box is then cleared, so the new order shows unfiltered.
        sortOrders();
        adapter.clear();
        for (int i = 0; i < orders.size(); i++) adapter.addItem((Product) orders.get(i));
        search.setText("");
    }

    private void toggleLayout(MaterialButton layoutButton, View v) {
        if (gridLayoutManager.getSpanCount() == 2) {
            gridLayoutManager.setSpanCount(1);
            // Written to the same list_mode preference that onCreateView reads, so the next view
            // starts in this layout.
            prefs.getPreferences().edit().putString("list_mode", "list").apply();
            layoutButton.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_grid_view_24));
        } else {
            gridLayoutManager.setSpanCount(2);
            prefs.getPreferences().edit().putString("list_mode", "grid").apply();
            layoutButton.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_view_list_24));
        }
    }

    private static int compareByPrice(Product a, Product b) {
        // Negative when a is cheaper: prices 5000 and 10000 give -5000, which puts the 5000 item
        // first.
        return a.getPrice() - b.getPrice();
    }

    private static int compareByName(Product a, Product b) {
        // String.compareTo compares UTF-16 code units, so the order is case-sensitive and "Zeta"
        // sorts before "apple".
        return a.getName().compareTo(b.getName());
    }
}
