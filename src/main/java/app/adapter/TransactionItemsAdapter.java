/*
 * Shows each label/value pair of the given list as a row, then a final total row holding the
 * price, so the count is items.size() plus one. The list is kept by reference, and position
 * items.size() is reserved for the total.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import java.util.ArrayList;

/** The label/value rows of a transaction, then a total row with its price. */
public class TransactionItemsAdapter extends RecyclerView.Adapter<TransactionItemsAdapter.RowViewHolder> {

    /**
     * Each array needs at least two entries: index 0 is the label and index 1 the value; any
     * further entries are not shown.
     */
    private final ArrayList<String[]> items;
    private String price;

    static class RowViewHolder extends RecyclerView.ViewHolder {
        TextView label, value;

        RowViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.label);
            value = view.findViewById(R.id.value);
        }
    }

    public TransactionItemsAdapter(ArrayList<String[]> items, String price) {
        this.items = items;
        this.price = price;
    }

    public void setPrice(String price) {
        this.price = price;
        // Only the total row is refreshed, at index items.size(); with 3 pairs that is position 3.
        notifyItemChanged(items.size());
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_transaction_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        // An empty list still shows the total row, at position 0.
        if (position == items.size()) {
            holder.label.setText(R.string.adapter_total);
            holder.value.setText(price);
        } else {
            holder.label.setText(items.get(position)[0]);
            holder.value.setText(items.get(position)[1]);
        }
    }
}
