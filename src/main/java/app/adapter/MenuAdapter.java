/*
 * Binds MenuItem entries to menu cells, inflating whichever item layout has been set. A click
 * reaches up to two listeners, the menu-item one first, and both get the same position and item.
 * An icon comes from a drawable id when that id is non-zero, tinted white in dark mode; otherwise
 * it comes from an image path that AppPrefs resolves and HorizontalProductAdapter.loadImage shows.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.data.AppPrefs;

import data.MenuItem;

import java.util.ArrayList;

/** Menu grid of the top menus: icon (a drawable or an image URL), name and badge. */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, MenuItem item);
    }

    private final ArrayList<MenuItem> items = new ArrayList<>();
    private final boolean dark;
    /**
     * Read only in onCreateViewHolder, so setItemLayout must run before the first views are
     * created; views that already exist keep the old layout.
     */
    private int itemLayout = R.layout.adapter_menu_item;
    /**
     * Two independent slots: a click calls both when both are set.
     */
    private OnItemClickListener menuItemClickListener;
    private OnItemClickListener itemClickListener;

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name, badge;

        MenuViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            badge = view.findViewById(R.id.badge);
        }
    }

    /** The grid itself is laid out by the caller's layout manager. */
    public MenuAdapter(String layout, int spanCount, boolean dark) {
        this.dark = dark;
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    public void setOnMenuItemClickListener(OnItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void add(MenuItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void addItem(MenuItem item) {
        add(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        MenuItem item = items.get(position);
        holder.name.setText(item.getName());
        // dark is final, so the white color never needs resetting on reused holders of this
        // adapter.
        if (dark) holder.name.setTextColor(Color.WHITE);

        if (item.getIconRes() != 0) {
            holder.icon.setImageResource(item.getIconRes());
            // A white tint only in dark mode; null removes any tint.
            holder.icon.setImageTintList(dark ? ColorStateList.valueOf(Color.WHITE) : null);
        } else {
            String image = item.getImage();
            // A null or empty path passes null, so loadImage shows the default image; any other
            // path is first resolved into a URL.
            HorizontalProductAdapter.loadImage(image == null || image.isEmpty() ? null
                    : AppPrefs.getInstance(holder.itemView.getContext()).resolveUrl(image), holder.icon);
        }

        String badge = item.getBadge();
        holder.badge.setText(badge);
        // The text is set even when the badge is hidden, so a null badge also clears text left on
        // a reused holder.
        holder.badge.setVisibility(badge == null || badge.isEmpty() ? View.GONE : View.VISIBLE);

        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            // A holder no longer tied to a row is ignored before either listener runs.
            if (at == RecyclerView.NO_POSITION) return;
            if (menuItemClickListener != null) menuItemClickListener.onItemClick(at, items.get(at));
            if (itemClickListener != null) itemClickListener.onItemClick(at, items.get(at));
        });
    }
}
