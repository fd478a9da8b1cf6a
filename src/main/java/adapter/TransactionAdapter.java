/*
 * Lists Transaction objects in the order they are added, one row each from
 * adapter_transaction_item. addItem is the only way to add entries and announces just the inserted
 * row. The price is formatted through AppPrefs on each bind, and a click gives the listener both
 * the current position and the transaction at that position.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.adapter.HorizontalProductAdapter;
import app.data.AppPrefs;
import app.data.Transaction;

import java.util.ArrayList;

/** One row per transaction of the history: image (when shown), voucher, phone, price, status and date. */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    /**
     * Gets the row position at click time and the transaction stored there.
     */
    public interface ItemListener {
        void onItemClick(int position, Transaction transaction);
    }

    private final ArrayList<Transaction> items = new ArrayList<>();
    /**
     * Fixed at construction; when false, the image view is hidden and no image load is started.
     */
    private final boolean showImage;
    private ItemListener listener;

    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView voucher, phone, price, status, date;

        TransactionViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            voucher = view.findViewById(R.id.voucher);
            phone = view.findViewById(R.id.phoneNumber);
            price = view.findViewById(R.id.price);
            status = view.findViewById(R.id.status);
            date = view.findViewById(R.id.date);
        }
    }

    public TransactionAdapter(boolean showImage) {
        this.showImage = showImage;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void addItem(Transaction transaction) {
        items.add(transaction);
        // Only the new last index is announced, so existing rows are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransactionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_transaction_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        Transaction transaction = items.get(position);
        // Visibility is set on every bind because a reused holder must not keep another row's
        // state.
        holder.image.setVisibility(showImage ? View.VISIBLE : View.GONE);
        if (showImage) HorizontalProductAdapter.loadImage(transaction.getVoucherImage(), holder.image);
        holder.voucher.setText(transaction.getVoucherName());
        holder.phone.setText(transaction.getPhone());
        // The raw long price is formatted here on every bind, unlike Product, which formats its
        // price once when parsed.
        holder.price.setText(AppPrefs.getInstance(holder.itemView.getContext()).formatCurrency(transaction.getPrice()));
        holder.status.setText(transaction.getStatus());
        holder.date.setText(transaction.getDate());
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            // Reading the position again and skipping NO_POSITION keeps the items lookup within
            // range for a holder no longer tied to a row.
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onItemClick(at, items.get(at));
        });
    }
}
