/*
 * Shows products in one layout that holds both a grid variant and a list variant, with only one
 * made visible per row. allItems keeps the full set and visibleItems the rows on screen. Adding
 * writes to both lists, and the filter rebuilds allItems without duplicate voucher ids before it
 * matches voucher names. Binding sets the status styling, the buy label, images, prices and click
 * handlers from each Product. The favorite button adds or removes a row in the favorites table
 * through a database that binding opens lazily, so favorites can only be toggled on rows that have
 * already been bound.
 */
package app.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.data.AppPrefs;
import app.data.Product;
import util.DatabaseHelper;
import util.ToastHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ProductAdapter extends RecyclerView.Adapter implements Filterable {
    // When true, the end of bindProduct hides the second and third buy buttons and limits the
    // alternate voucher text to 3 lines. This overrides the visibility set earlier in the same
    // bind.
    private boolean compact = false;
    // Full product set; the filter replaces it with a copy that has no duplicate voucher ids.
    private ArrayList allItems = new ArrayList();
    // Rows currently shown; positions passed to click listeners and to getProduct index into this
    // list.
    private ArrayList visibleItems = new ArrayList();
    private final Activity activity;
    private final AppPrefs preferences;

    private ProductClickListener clickListener;
    private ProductCallback callback;

    // -1 means no selection; the constructor and clearProducts both reset it to that value.
    int selectedPosition;

    // Opened in bindProduct when null or closed; toggleFavorite writes through it.
    SQLiteDatabase database;

    private boolean showImage;
    // "grid" or "list"; it is forced to "list" whenever images are hidden, and otherwise read from
    // preferences.
    private String layoutMode;

    // Computed once from the first laid-out image area and reused for every later grid row.
    private LinearLayout.LayoutParams gridParams;

    public interface ProductClickListener {
        void onProductClick(int position);
    }

    public interface ProductCallback {
    }

    // Holds the views of both the grid and the list variant; bindProduct fills both and shows only
    // one container.
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        LinearLayout gridLayout;
        RelativeLayout listLayout,imageLayout;

        ImageView image, image2, shippingIcon, shippingIcon2;
        MaterialButton buyButton, buyButton3;
        ImageButton buyButton2, favoriteButton;
        TextView voucherView, providerView, productView, priceView,
                voucherAltView, providerAltView, priceAltView, status, status2;

        ProductViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.materialCardView);
            gridLayout = view.findViewById(R.id.grid);
            listLayout = view.findViewById(R.id.list);
            imageLayout = view.findViewById(R.id.imageLayout);

            image = view.findViewById(R.id.image);
            image2 = view.findViewById(R.id.image2);

            shippingIcon = view.findViewById(R.id.shipping);
            shippingIcon2 = view.findViewById(R.id.shipping2);

            voucherView = view.findViewById(R.id.voucher);
            providerView = view.findViewById(R.id.provider);
            productView = view.findViewById(R.id.product);
            priceView = view.findViewById(R.id.price);

            voucherAltView = view.findViewById(R.id.voucher2);
            providerAltView = view.findViewById(R.id.provider2);
            priceAltView = view.findViewById(R.id.price2);

            buyButton = view.findViewById(R.id.buttonBuy);
            buyButton2 = view.findViewById(R.id.buttonBuy2);
            buyButton3 = view.findViewById(R.id.buttonBuy3);
            favoriteButton = view.findViewById(R.id.buttonFavorite);

            status = view.findViewById(R.id.status);
            status2 = view.findViewById(R.id.status2);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // There is one view type, since one inflated layout serves both variants.
        return new ProductViewHolder(inflater.inflate(R.layout.product_list, parent, false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProduct((ProductViewHolder)holder, position);
    }

    public ProductAdapter(Activity activity) {
        this.activity = activity;
        preferences = AppPrefs.getInstance(activity);

        showImage = preferences.shouldShowProductImage();
        layoutMode = showImage ? preferences.getProductLayout() : "list";

        selectedPosition = -1;
    }

    public void addProduct(Product product) {
        allItems.add(product);
        visibleItems.add(product);
        // getItemCount is the size of visibleItems, so this is the index of the row just appended.
        // The product is shown even if it would not match an active filter.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearProducts() {
        // Skips clearing and the full redraw when there are no rows, but always resets the
        // selection.
        if (getItemCount() != 0) {
            allItems.clear();
            visibleItems.clear();
            notifyDataSetChanged();
        }
        selectedPosition = -1;
    }

    public Product getProduct(int index) {
        return (Product)visibleItems.get(index);
    }

    public ProductClickListener getClickListener() {
        return clickListener;
    }

    // Makes the image area square once the card has been laid out
    private void applyGridWidth(ProductViewHolder holder) {
        // getWidth is 0 before layout, which is why bindProduct posts this call. The width becomes
        // the height, and the params are stored so later rows skip the post.
        gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, holder.imageLayout.getWidth());
        holder.imageLayout.setLayoutParams(gridParams);
    }

    public void bindProduct(ProductViewHolder holder, int position) {

        // Reopens the database when it is missing or closed, so toggleFavorite always has one
        // after any bind.
        if (database == null || !database.isOpen()) database = new DatabaseHelper(activity).getReadableDatabase();

        Product product = (Product)visibleItems.get(position);

        if (layoutMode.equals("grid")) {
            if (gridParams == null) {
                // post runs after the card has been laid out, when the image area has a real
                // width.
                holder.card.post(() -> applyGridWidth(holder));
            } else {
                holder.imageLayout.setLayoutParams(gridParams);
            }
            holder.gridLayout.setVisibility(View.VISIBLE);
            holder.listLayout.setVisibility(View.GONE);
        } else {
            holder.listLayout.setVisibility(View.VISIBLE);
            holder.gridLayout.setVisibility(View.GONE);
        }

        // Status 1 hides both status labels and uses dark text. Any other value shows the close
        // label with the gg string and grays the voucher and price text with a fixed color.
        if (product.getStatus() == 1) {
            holder.status.setVisibility(View.GONE);
            holder.status2.setVisibility(View.GONE);
            holder.voucherView.setTextColor(activity.getResources().getColor(R.color.dark));
            holder.priceView.setTextColor(activity.getResources().getColor(R.color.dark));
        } else {
            holder.status.setBackgroundResource(R.drawable.bg_status_close_label);
            holder.status2.setBackgroundResource(R.drawable.bg_status_close_label2);
            holder.status.setText(R.string.gg);
            holder.status2.setText(R.string.gg);
            holder.status.setVisibility(View.VISIBLE);
            holder.status2.setVisibility(View.VISIBLE);
            holder.voucherView.setTextColor(Color.parseColor("#bbbbbb"));
            holder.priceView.setTextColor(Color.parseColor("#bbbbbb"));
        }

        // The first matching rule picks the label. A product code starting with "rental" or "sewa"
        // gives rent, "donasi" gives donation, and a lowercased voucher name starting with "cek"
        // or "bayar" gives cek or pay. Anything else gives buy. For example, code "sewa1" with
        // voucher "Bayar X" gets rent.
        int buy = R.string.buy;
        if (product.getProductCode().startsWith("rental") || product.getProductCode().startsWith("sewa")) {
            buy = R.string.rent;
            holder.buyButton.setText(buy);
        } else if (product.getProductCode().startsWith("donasi")) {
            buy = R.string.donation;
            holder.buyButton.setText(buy);
        } else if (product.getVoucherName().toLowerCase().startsWith("cek")) {
            buy = R.string.cek;
            holder.buyButton.setText(buy);
        } else if (product.getVoucherName().toLowerCase().startsWith("bayar")) {
            buy = R.string.pay;
            holder.buyButton.setText(buy);
        } else {
            holder.buyButton.setText(R.string.buy);
        }

        // The list-mode button always gets the same label as the main button.
        holder.buyButton3.setText(buy);

        if (showImage) {
            // Both image views are reset to the default drawable before loadImage is called, so a
            // recycled row starts from the default.
            holder.image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_default));
            holder.image2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_default));

            holder.image.setVisibility(View.VISIBLE);
            holder.image2.setVisibility(View.VISIBLE);

            String url = product.getImageUrl();
            HorizontalProductAdapter.loadImage(url, holder.image);
            HorizontalProductAdapter.loadImage(url, holder.image2);

            // With images shown, only the second buy button appears, and only for status 1;
            // without images, the third button plays that role.
            if (product.getStatus() == 1 ) {
                holder.buyButton2.setVisibility(View.VISIBLE);
            } else {
                holder.buyButton2.setVisibility(View.GONE);
            }

            holder.buyButton3.setVisibility(View.GONE);

        } else {
            holder.image.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.buyButton2.setVisibility(View.GONE);

            if (product.getStatus() == 1) {
                holder.buyButton3.setVisibility(View.VISIBLE);
            } else {
                holder.buyButton3.setVisibility(View.GONE);
            }
        }

        // A matching configured host lets voucher text wrap to 5 lines in both variants.
        if (preferences.getHost().equals("partner-store.example")) {
            holder.voucherView.setMaxLines(5);
            holder.voucherAltView.setMaxLines(5);
        }

        holder.providerView.setText(product.getProviderName());
        // The product name comes from preferences, looked up by product code, not from the Product
        // itself.
        holder.productView.setText(preferences.getProduct(product.getProductCode()).getName());
        holder.voucherView.setText(product.getVoucherName());
        holder.priceView.setText(product.getPriceText());
        holder.providerAltView.setText(product.getProviderName());
        holder.voucherAltView.setText(product.getVoucherName());
        holder.priceAltView.setText(product.getPriceText());

        // Any non-zero shipping value shows the shipping icon in both variants.
        if (product.getShipping() != 0) {
            holder.shippingIcon.setVisibility(View.VISIBLE);
            holder.shippingIcon2.setVisibility(View.VISIBLE);
        } else {
            holder.shippingIcon.setVisibility(View.GONE);
            holder.shippingIcon2.setVisibility(View.GONE);
        }

        // setTooltipText needs API 26, so older devices get no tooltip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.card.setTooltipText(product.getVoucherName());
        }

        if (clickListener != null) {
            // Only status 1 rows respond to taps, and all four views report the same adapter
            // position. Other rows clear their handlers so a recycled holder does not keep an
            // earlier product's handlers.
            if (product.getStatus() == 1) {
                holder.card.setOnClickListener(v -> {
                    handleItemClick(holder.getAdapterPosition(), v);
                });

                holder.buyButton.setOnClickListener(v -> {
                    handleBuyClick(holder, v);
                });

                holder.buyButton2.setOnClickListener(v -> {
                    handleSecondaryBuyClick(holder, v);
                });

                holder.buyButton3.setOnClickListener(v -> {
                    handleListBuyClick(holder, v);
                });
            } else {
                holder.card.setOnClickListener(null);
                holder.buyButton.setOnClickListener(null);
                holder.buyButton2.setOnClickListener(null);
                holder.buyButton3.setOnClickListener(null);
            }
        }


        if (compact) {
            holder.voucherAltView.setMaxLines(3);
            holder.buyButton2.setVisibility(View.GONE);
            holder.buyButton3.setVisibility(View.GONE);
        }

        // The favorite button's visibility doubles as the favorite state that toggleFavorite
        // reads.
        if (product.isFavorite()) {
            holder.favoriteButton.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteButton.setVisibility(View.GONE);
        }

        holder.favoriteButton.setOnClickListener(v -> {
            toggleFavorite(holder, product, v);
        });

        // performClick runs the favorite handler, so a long press toggles the favorite even while
        // the button is hidden.
        holder.card.setOnLongClickListener(v -> handleFavoriteLongClick(holder, v));
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public void removeProduct(int index) {
        // Removes by index from the visible list and by object from the full list, so both lose
        // the same product.
        Object product = visibleItems.remove(index);

        try {
            allItems.remove(product);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        notifyItemRemoved(index);
        // Rebinds every row from index to the end so their stored positions stay current. For
        // example, removing index 2 from 6 rows rebinds from 2 over the 5 remaining.
        notifyItemRangeChanged(index, visibleItems.size());
    }

    public void insertProduct(int index, Product product) {
        // The full list takes it before the product it is shown before, or last
        int at = index < visibleItems.size() ? allItems.indexOf(visibleItems.get(index)) : allItems.size();
        visibleItems.add(index, product);

        try {
            allItems.add(at, product);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        notifyItemInserted(index);
    }

    public void setCallback(ProductCallback cb) {
        callback = cb;
    }

    public void setClickListener(ProductClickListener listener) {
        clickListener = listener;
    }

    public void setCompact(boolean compact) {
        // No redraw happens here; the flag applies at the next bind.
        this.compact = compact;
    }

    public void setShowImage(boolean showImage) {
        // The layout mode is recomputed before the flag is stored, and every row is redrawn under
        // the new mode.
        layoutMode = (showImage? preferences.getProductLayout() : "list");
        this.showImage = showImage;
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                ArrayList result = new ArrayList();
                String query = constraint.toString();

                // Drop products with a voucher id already seen
                ArrayList noDuplicates = new ArrayList();
                // The first product with each voucher id wins; ids 3, 4, 3 keep the first 3 and
                // the 4. allItems is replaced, so the dropped duplicates are gone for good.
                List ids = new ArrayList();
                for (int i=0; i<allItems.size(); i++) {
                    if (!ids.contains(String.valueOf(((Product)allItems.get(i)).getVoucherId()))) {
                        ids.add(String.valueOf(((Product)allItems.get(i)).getVoucherId()));
                        noDuplicates.add(allItems.get(i));
                    }
                }
                allItems = noDuplicates;

                if (query.isEmpty()) {
                    // An empty query publishes a copy, so visibleItems and allItems stay separate
                    // lists and later adds or removes touch each one once.
                    result = new ArrayList(allItems);
                } else {
                    for (Product item: (ArrayList<Product>)allItems) {
                        // Only the voucher name is matched, as a case-insensitive substring.
                        if (item.getVoucherName().toLowerCase().contains(query.toLowerCase())) {
                            result.add(item);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the visible rows and redraws them all.
                visibleItems = (ArrayList)results.values;
                notifyDataSetChanged();
            }
        };
    }

    private void handleItemClick(int position, View view) {
        clickListener.onProductClick(position);
    }

    private void handleBuyClick(ProductViewHolder holder, View view) {
        clickListener.onProductClick(holder.getAdapterPosition());
    }

    private void handleSecondaryBuyClick(ProductViewHolder holder, View view) {
        clickListener.onProductClick(holder.getAdapterPosition());
    }

    private void handleListBuyClick(ProductViewHolder holder, View view) {
        clickListener.onProductClick(holder.getAdapterPosition());
    }

    private void toggleFavorite(ProductViewHolder holder, Product product, View view) {
        // A visible button means the product is a favorite, so the tap deletes its favorites rows
        // by voucher id. Otherwise the tap inserts a row with product, provider and voucher ids,
        // the last two stored as integers. The product flag and the button visibility are updated
        // to match.
        if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
            product.setFavorite(false);
            database.delete("favorites", "voucher_id=" + product.getVoucherId(), null);
            ToastHelper.makeText(activity, activity.getResources().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
            holder.favoriteButton.setVisibility(View.GONE);
        } else {
            product.setFavorite(true);
            ContentValues values = new ContentValues();
            values.put("product_id", product.getProductCode());
            values.put("provider_id", Integer.valueOf(product.getProviderId()));
            values.put("voucher_id", Integer.valueOf(product.getVoucherId()));
            database.insert("favorites", null, values);
            holder.favoriteButton.setVisibility(View.VISIBLE);
            ToastHelper.makeText(activity, activity.getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
        }
    }

    private static boolean handleFavoriteLongClick(ProductViewHolder holder, View view) {
        // Returning true consumes the long press, so the card's tap handler does not also run.
        holder.favoriteButton.performClick();
        return true;
    }
}
