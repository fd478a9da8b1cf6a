/*
 * Shows a TransactionsFragment for one status and rebuilds it whenever the status or the filter
 * changes. Two fields hold the state: type, the status last shown, and filter, the current
 * criteria. showTransactions records the type and replaces the fragment with both, so applying or
 * resetting the filter keeps the current status. Bottom navigation item ids are indexes into
 * TYPES.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import apk.joytronik.com.R;

import app.data.Transaction;
import app.settings.TransactionsFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import data.TransactionFilter;

/**
 * The transaction history. The bottom navigation picks the status shown, the toolbar's filter
 * narrows it by product, transaction id and dates, and a tapped transaction opens its details.
 */
public class TransactionsActivity extends BaseActivity2 {
    /**
     * Parallel to LABELS. Index i is also the navigation item's id and order. Five entries is the
     * most a BottomNavigationView menu accepts.
     */
    private static final String[] TYPES = {"all", "success", "process", "unpaid", "failed"};
    private static final int[] LABELS = {
            R.string.activity_transactions_all, R.string.activity_transactions_success,
            R.string.activity_transactions_process, R.string.activity_transactions_unpaid,
            R.string.activity_transactions_failed};

    private TransactionFilter filter = new TransactionFilter();
    /**
     * Neither field is saved in the bundle, so a recreated screen starts again from "all" with an
     * empty filter.
     */
    private String type = TYPES[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        setupToolbar(getString(R.string.activity_transactions));

        BottomNavigationView navigation = findViewById(R.id.navigation_bottom);
        // Using the index as item id lets the listener map the selection straight back through
        // TYPES.
        for (int i = 0; i < TYPES.length; i++) navigation.getMenu().add(Menu.NONE, i, i, LABELS[i]);
        navigation.setOnItemSelectedListener(item -> {
            showTransactions(TYPES[item.getItemId()]);
            return true;
        });
        // Builds the first list. This runs on every onCreate, replacing any fragment the manager
        // restored.
        showTransactions(type);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The filter action is always shown on the toolbar rather than in the overflow.
        menu.add(R.string.activity_filter)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(item -> {
                    showFilter();
                    return true;
                });
        return true;
    }

    private void showTransactions(String type) {
        this.type = type;
        // A new fragment each time receives the current type and filter object.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new TransactionsFragment(type, filter, null, this::openTransaction))
                .commit();
    }

    private void openTransaction(int position, Transaction transaction) {
        startActivity(new Intent(context, TransactionDetailsActivity.class).putExtra("id", transaction.getId()));
    }

    private void showFilter() {
        View view = View.inflate(context, R.layout.activity_transactions_filter, null);
        TextInputEditText product = view.findViewById(R.id.filterProduct);
        TextInputEditText sid = view.findViewById(R.id.filterSid);
        TextInputEditText fromDate = view.findViewById(R.id.filterFromDate);
        TextInputEditText toDate = view.findViewById(R.id.filterToDate);
        // The dialog opens prefilled with the criteria now in use.
        product.setText(filter.getProduct());
        sid.setText(filter.getSid());
        fromDate.setText(filter.getFromDate());
        toDate.setText(filter.getToDate());
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.activity_filter)
                .setView(view)
                .setPositiveButton(R.string.activity_filter_apply, (dialog, which) -> {
                    // Builds a new filter from the trimmed fields and reloads the same status.
                    // Blank fields are passed as empty strings.
                    filter = new TransactionFilter()
                            .setProduct(product.getText().toString().trim())
                            .setSid(sid.getText().toString().trim())
                            .setFromDate(fromDate.getText().toString().trim())
                            .setToDate(toDate.getText().toString().trim());
                    showTransactions(type);
                })
                .setNegativeButton(R.string.activity_filter_reset, (dialog, which) -> {
                    // Reset swaps in an empty filter and reloads the current status.
                    filter = new TransactionFilter();
                    showTransactions(type);
                })
                .show();
    }
}
