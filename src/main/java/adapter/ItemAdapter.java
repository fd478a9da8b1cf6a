/*
 * Turns a raw list of MenuItem objects into RecyclerView rows, and adds one footer row after them
 * whenever the footer string is not empty. getItemCount, getItemViewType and the grid's span
 * lookup all compare a position with items.size(), so any index at or past that size is the
 * footer. The layout flag fixed in the constructor is read twice: when views are created, for
 * orientation and gravity, and when the grid assigns spans. Taps are passed to the listener with
 * the holder's position at click time.
 */
package adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.adapter.HorizontalProductAdapter;
import app.data.AppPrefs;

import data.MenuItem;

import java.util.ArrayList;

/**
 * The items of a home category, as a grid (icon over name) or a list (icon beside name),
 * with an optional footer text under them.
 */
@SuppressWarnings("rawtypes")
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps and long presses on item rows only; the footer row gets no click handlers.
     */
    public interface ItemListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    /**
     * Positions below items.size() use TYPE_ITEM; every position at or beyond it uses TYPE_FOOTER.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Stored by reference, not copied, and cast to MenuItem in getItem, so every element must be a
     * MenuItem or binding throws ClassCastException.
     */
    private final ArrayList items;
    /**
     * True only when the layout type is exactly "list"; any other value, null included, gives the
     * grid form.
     */
    private final boolean listLayout;
    private final boolean dark;
    /**
     * Empty means no footer row, and setFooter maps null to "", so getItemCount never calls
     * isEmpty on null.
     */
    private String footer = "";
    private ItemListener itemListener;

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ItemViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
        }
    }

    /** {@code source} tells where the items came from; they are data.MenuItem either way. */
    public ItemAdapter(ArrayList items, String layoutType, String source, boolean dark) {
        this.items = items;
        this.listLayout = "list".equals(layoutType);
        this.dark = dark;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public MenuItem getItem(int position) {
        return (MenuItem) items.get(position);
    }

    public void setFooter(String footer) {
        this.footer = footer == null ? "" : footer;
        // Setting the text can add or remove the footer row, so the whole list is refreshed
        // instead of a single item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: 5 items with footer "Done" give 6 rows, with position 5 as the footer; with an
        // empty footer there are 5.
        return footer.isEmpty() ? items.size() : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Span sizes only matter under a GridLayoutManager; other layout managers are left
        // unchanged.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Footer and list-mode rows span the full grid width, while grid items take
                    // one cell each; with 4 spans, a grid shows 4 items per row and the footer
                    // takes all 4 cells.
                    return getItemViewType(position) == TYPE_FOOTER || listLayout ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView text = new TextView(parent.getContext());
            text.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setGravity(Gravity.CENTER);
            // Converts 8dp to pixels: at density 2.0 this is 16 px, and Math.round turns 1.5 into
            // 12 px.
            int padding = Math.round(8 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(text) {};
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item, parent, false);
        // The cast requires adapter_item's root to be a LinearLayout; setting its orientation here
        // lets one XML file serve both the list and the grid form.
        LinearLayout layout = (LinearLayout) view;
        layout.setOrientation(listLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layout.setGravity(listLayout ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only the footer holder is not an ItemViewHolder, so this branch sets the footer text and
        // skips item binding.
        if (!(viewHolder instanceof ItemViewHolder)) {
            ((TextView) viewHolder.itemView).setText(footer);
            return;
        }
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        MenuItem item = getItem(position);
        holder.name.setText(item.getName());
        if (dark) holder.name.setTextColor(Color.WHITE);

        // A non-empty color string gets an oval background in that color, and Color.parseColor
        // throws IllegalArgumentException if it cannot parse it. The else branch removes a circle
        // left on a recycled holder.
        if (item.getColor() != null && !item.getColor().isEmpty()) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor(item.getColor()));
            holder.icon.setBackground(circle);
        } else {
            holder.icon.setBackground(null);
        }
        // Icons are tried in this order: a drawable resource id, then an image path resolved into
        // a URL and loaded, then no image when a colored circle already stands in, and finally the
        // default image.
        if (item.getIconRes() != 0) {
            holder.icon.setImageResource(item.getIconRes());
        } else if (item.getImage() != null && !item.getImage().isEmpty()) {
            HorizontalProductAdapter.loadImage(
                    AppPrefs.getInstance(holder.itemView.getContext()).resolveUrl(item.getImage()), holder.icon);
        } else if (holder.icon.getBackground() != null) {
            // Clearing the image stops a recycled holder from showing an earlier item's icon over
            // the circle.
            holder.icon.setImageDrawable(null);
        } else {
            holder.icon.setImageResource(R.drawable.image_default);
        }

        holder.itemView.setOnClickListener(v -> {
            if (itemListener != null) itemListener.onItemClick(holder.getAdapterPosition());
        });
        // With no listener the long press is not consumed (false); otherwise it is marked handled.
        holder.itemView.setOnLongClickListener(v -> {
            if (itemListener == null) return false;
            itemListener.onItemLongClick(holder.getAdapterPosition());
            return true;
        });
    }
}
