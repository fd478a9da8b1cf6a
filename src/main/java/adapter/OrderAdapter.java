/*
 * Shows Product vouchers while keeping a full list and a visible list; the visible list is either
 * the same object or a filtered copy. addItem appends to the full list and, while a filtered copy
 * is shown, to that copy as well. The Filter from getFilter collects matches from a snapshot of
 * the full list, then publishResults swaps the visible list and refreshes. clear removes the items
 * and ends any filtered view at the same time.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.adapter.HorizontalProductAdapter;
import app.data.AppPrefs;
import app.data.Product;

import java.util.ArrayList;

/** The vouchers of one product on the order page, filtered by voucher name. */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> implements Filterable {

    /**
     * Gets the tapped position in the visible list together with the product shown there.
     */
    public interface ItemListener {
        void onItemClick(int position, Product product);
    }

    private final ArrayList<Product> allItems = new ArrayList<>();
    /**
     * Starts as the very same object as allItems; the identity check in addItem uses this to tell
     * whether a filtered copy is shown.
     */
    private ArrayList<Product> visibleItems = allItems;
    /**
     * Read from preferences once, at construction, so a later change of the setting does not reach
     * this adapter.
     */
    private final boolean showImage;
    private ItemListener listener;

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name, provider, price;

        OrderViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            provider = view.findViewById(R.id.provider);
            price = view.findViewById(R.id.price);
        }
    }

    public OrderAdapter(Activity activity) {
        showImage = AppPrefs.getInstance(activity).shouldShowProductImage();
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void addItem(Product product) {
        allItems.add(product);
        // When unfiltered, both fields point to one list and a second add would duplicate the
        // product; the notified index is the new last visible row.
        if (visibleItems != allItems) visibleItems.add(product);
        notifyItemInserted(visibleItems.size() - 1);
    }

    public void clear() {
        allItems.clear();
        // Pointing back at allItems ends any filtered view, so the next addItem appends only once.
        visibleItems = allItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_order_item, parent, false));
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        Product product = visibleItems.get(position);
        holder.name.setText(product.getVoucherName());
        holder.provider.setText(product.getProviderName());
        holder.price.setText(product.getPriceText());
        if (showImage) {
            holder.image.setVisibility(View.VISIBLE);
            HorizontalProductAdapter.loadImage(product.getImageUrl(), holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            // The position is read again at click time and NO_POSITION is skipped, so visibleItems
            // is only indexed for a holder still tied to a row.
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onItemClick(at, visibleItems.get(at));
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null becomes an empty query; matching is a case-insensitive substring test on
                // the trimmed text, so "  data " matches "Mega DATA Pack".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                ArrayList<Product> found = new ArrayList<>();
                // Iterates over a copy, because performFiltering runs on a worker thread while
                // addItem changes allItems from the main thread.
                for (Product product : new ArrayList<>(allItems)) {
                    if (query.isEmpty() || product.getVoucherName().toLowerCase().contains(query)) found.add(product);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty query shows allItems itself rather than the equal-content result list,
                // which restores the shared-list state that addItem checks for.
                visibleItems = constraint == null || constraint.toString().trim().isEmpty()
                        ? allItems : (ArrayList<Product>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
