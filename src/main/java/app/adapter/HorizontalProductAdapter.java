/*
 * Feeds a horizontal RecyclerView with product cards, capped at maxCount, plus one trailing
 * view-more card when totalCount exceeds the cap. shownCount is the only place the cap is applied,
 * and both getItemCount and getItemViewType use it. Both card kinds share one layout and holder
 * and are told apart by position alone. setTotalCount and setMaxCount do not refresh anything, so
 * they should be called before addItem, whose full refresh picks them up. The static loadImage is
 * also used by the other adapters.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.data.AppPrefs;
import app.data.Product;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Product cards of the horizontal home section, at most {@link #setMaxCount max} of them,
 * followed by a "view more" card when the section has more products than that.
 */
public class HorizontalProductAdapter extends RecyclerView.Adapter<HorizontalProductAdapter.CardViewHolder> {

    /**
     * onItemClick gets a product position; onViewMoreClick gets the trailing card's position,
     * which equals the number of shown products.
     */
    public interface ProductActionListener {
        void onItemClick(int position);
        void onViewMoreClick(int position);
    }

    private static final int TYPE_PRODUCT = 0;
    private static final int TYPE_VIEW_MORE = 1;

    private final ArrayList<Product> items = new ArrayList<>();
    /**
     * Set by the caller and independent of items.size(); it is only compared with maxCount to
     * decide whether the view-more card appears.
     */
    private int totalCount;
    /**
     * Until setMaxCount is called, no int can exceed Integer.MAX_VALUE, so the view-more card
     * never appears.
     */
    private int maxCount = Integer.MAX_VALUE;
    /**
     * Card width in pixels; 0 or less keeps the sizes from the inflated layout.
     */
    private int imageWidth;
    private boolean showImage;
    private ProductActionListener actionListener;

    static class CardViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name, price;

        CardViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
        }
    }

    public HorizontalProductAdapter(Context context) {
        showImage = AppPrefs.getInstance(context).shouldShowProductImage();
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
        // Rebinds every card so images are shown or hidden right away.
        notifyDataSetChanged();
    }

    public void setActionListener(ProductActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public Product getItem(int position) {
        return items.get(position);
    }

    public void addItem(Product product) {
        items.add(product);
        // Uses a full refresh rather than an insert, because a new product can also shift the
        // view-more card or make it appear.
        notifyDataSetChanged();
    }

    private int shownCount() {
        // Example: 12 products with maxCount 8 show 8; 5 products with maxCount 8 show 5.
        return Math.min(items.size(), maxCount);
    }

    @Override
    public int getItemCount() {
        int shown = shownCount();
        // Example: 8 shown, maxCount 8 and totalCount 20 give 9 rows; totalCount 8, or no products
        // at all, gives no extra card.
        return shown > 0 && totalCount > maxCount ? shown + 1 : shown;
    }

    @Override
    public int getItemViewType(int position) {
        return position < shownCount() ? TYPE_PRODUCT : TYPE_VIEW_MORE;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_product_horizontal, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        if (imageWidth > 0) {
            holder.itemView.getLayoutParams().width = imageWidth;
            // The image height is half the card width, so a 300 px card gets a 150 px image.
            holder.image.getLayoutParams().height = imageWidth / 2;
        }
        // The view-more card reuses the product layout with image and price hidden; the product
        // branch below sets both again, because a recycled holder may have been the view-more
        // card.
        if (getItemViewType(position) == TYPE_VIEW_MORE) {
            holder.image.setVisibility(View.GONE);
            holder.price.setVisibility(View.GONE);
            holder.name.setText(R.string.adapter_view_more);
            holder.itemView.setOnClickListener(v -> {
                if (actionListener != null) actionListener.onViewMoreClick(holder.getAdapterPosition());
            });
            return;
        }
        Product product = items.get(position);
        holder.name.setText(product.getVoucherName());
        holder.price.setText(product.getPriceText());
        holder.price.setVisibility(View.VISIBLE);
        if (showImage) {
            holder.image.setVisibility(View.VISIBLE);
            loadImage(product.getImageUrl(), holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onItemClick(holder.getAdapterPosition());
        });
    }

    /** Loads an image URL through Picasso, or shows the default image when there is none. */
    public static void loadImage(String url, ImageView view) {
        // A null or empty URL first cancels any pending Picasso load into this view, so a late
        // result for a recycled view's earlier URL cannot replace the default image.
        if (url == null || url.isEmpty()) {
            Picasso.get().cancelRequest(view);
            view.setImageResource(R.drawable.image_default);
        } else {
            // The default image shows while loading, and image_broken shows if the load fails.
            Picasso.get().load(url).placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(view);
        }
    }
}
