/*
 * Builds one home-screen row of products that scrolls sideways. bind wires a horizontal
 * RecyclerView, a show/hide-image button and a product request, then fills the adapter from the
 * response. Card image width comes from two layout measurements kept in imageWidth and frameWidth,
 * which both the layout listeners and toggleImage read: grid layout with images uses the frame
 * width, and every other case uses the shimmer-based width. The constructor only inflates and
 * looks up views, so bind must be called before the row shows anything. A failed or unsuccessful
 * request hides the whole root view.
 */
package app.home.sections;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.w38s.ProductChoicesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.HorizontalProductAdapter;
import app.adapter.SectionHost;
import app.data.Product;

import ui.ProductDetailScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiRequest;
import util.ToastHelper;

/**
 * Section Produk Horizontal (satu baris geser menyamping).
 *
 * - Layout: LinearLayoutManager horizontal (scroll samping).
 * - Lebar gambar dihitung dari lebar shimmer dibagi 1.4; mode grid dengan gambar memakai lebar frame.
 * - Hanya 10 id produk pertama yang diminta ke API.
 * - Jika request gagal atau respons tidak sukses, section disembunyikan.
 */
public class HorizontalProductSection {

    public final SectionHost host;
    public final HorizontalProductData data;
    public final View root;

    private final TextView titleView;
    private final ImageButton showHideButton;
    private final ShimmerFrameLayout shimmer;
    private final RecyclerView recycler;
    private final FrameLayout frame;
    /**
     * Shimmer width divided by 1.4, set once by the shimmer layout listener; it stays 0 until
     * measured.
     */
    int imageWidth;
    /**
     * Frame width, set once by the frame layout listener; it stays 0 until measured.
     */
    int frameWidth;

    public HorizontalProductSection(SectionHost host, HorizontalProductData data) {
        this.host = host;
        this.data = data;
        this.root = View.inflate(host.context, R.layout.main_content_product_horizontal, null);
        titleView = root.findViewById(R.id.title);
        showHideButton = root.findViewById(R.id.showHideImage);
        shimmer = root.findViewById(R.id.shimmer);
        recycler = root.findViewById(R.id.recyclerView);
        frame = root.findViewById(R.id.frameLayout);
    }

    /** Data yang dibutuhkan untuk merender section produk horizontal. */
    public static class HorizontalProductData {
        public String title;
        public List productIds = new ArrayList<>();
        /** Target untuk layar detail produk; jika null, detail tidak ditampilkan. */
        public ProductDetailScreen.DetailTarget target;
    }

    /**
     * Does nothing until both widths are measured, so an early tap can never push a width of 0 to
     * the adapter.
     */
    private void toggleImage(HorizontalProductAdapter adapter, View view) {
        if (frameWidth == 0 || imageWidth == 0) return;
        if (host.prefs.shouldShowProductImage()) {
            host.prefs.setShowProductImage(false);
            adapter.setImageWidth(imageWidth);
            adapter.setShowImage(false);
            ToastHelper.make(host.context, host.context.getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        } else {
            host.prefs.setShowProductImage(true);
            // The layout is read fresh here, while the listeners use the value captured in bind.
            // Grid with a frameWidth of 1000 gives 1000, and list with an imageWidth of 500 gives
            // 500.
            adapter.setImageWidth(host.prefs.getProductLayout().equals("grid") ? frameWidth : imageWidth);
            adapter.setShowImage(true);
            ToastHelper.make(host.context, host.context.getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        }
    }

    public HorizontalProductSection bind() {
        String mode = host.prefs.getProductLayout();
        titleView.setText(data.title);

        recycler.setLayoutManager(new LinearLayoutManager(host.context, RecyclerView.HORIZONTAL, false));
        recycler.setItemAnimator(new DefaultItemAnimator());

        final HorizontalProductAdapter adapter = new HorizontalProductAdapter(host.context);
        adapter.setTotalCount(data.productIds.size());
        adapter.setMaxCount(10);

        // Global layout can fire before the shimmer has a width, so the listener stays attached
        // until the width is non-zero and then removes itself.
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Lebar gambar kartu dihitung dari lebar shimmer.
                if (imageWidth == 0) {
                    if (shimmer.getWidth() == 0) return;
                    // For example, a shimmer 700 px wide gives (int)(700 / 1.4) = 500 px.
                    imageWidth = (int) (shimmer.getWidth() / 1.4);
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!mode.equals("grid") || !host.prefs.shouldShowProductImage()) {
                        adapter.setImageWidth(imageWidth);
                        // Products usually arrive later from the request, so the width is normally
                        // just stored for them and no refresh is needed.
                        if (adapter.getItemCount() == 0) return;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // mode grid dengan gambar memakai lebar frame, bukan lebar dari shimmer
                    if (!mode.equals("grid") || !host.prefs.shouldShowProductImage()) {
                        adapter.setImageWidth(imageWidth);
                        if (adapter.getItemCount() == 0) return;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Uses the same measure-once pattern, but the frame width is applied only when the mode
        // captured in bind is grid and images are shown.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (frameWidth == 0) {
                    if (frame.getWidth() == 0) return;
                    frameWidth = frame.getWidth();
                    frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Hanya menggunakan lebar frame untuk grid mode
                    if (!mode.equals("grid") || !host.prefs.shouldShowProductImage()) return;
                    adapter.setImageWidth(frameWidth);
                    if (adapter.getItemCount() == 0) return;
                    adapter.notifyDataSetChanged();
                } else {
                    frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Hanya menggunakan lebar frame untuk grid mode
                    if (!mode.equals("grid") || !host.prefs.shouldShowProductImageButton()) return;
                    adapter.setImageWidth(frameWidth);
                    if (adapter.getItemCount() == 0) return;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        adapter.setActionListener(new HorizontalProductAdapter.ProductActionListener() {
            @Override
            public void onItemClick(int position) {
                // The product is set even without a target, but the screen is shown only when
                // data.target is non-null.
                ProductDetailScreen detailScreen = new ProductDetailScreen(host.context);
                detailScreen.setProduct(adapter.getItem(position));
                detailScreen.setListener(null);
                detailScreen.setExtras(null);
                if (data.target != null) {
                    detailScreen.setTarget(data.target);
                    detailScreen.show();
                }
            }

            @Override
            public void onViewMoreClick(int position) {
                Intent intent = new Intent(host.context, ProductChoicesActivity.class);
                // Passes the full id list in its toString form, not only the first 10 ids
                // requested.
                intent.putExtra("title", data.title);
                intent.putExtra("product", data.productIds.toString());
                host.context.startActivity(intent);
            }
        });
        recycler.setAdapter(adapter);

        // With the button preference off, the button is removed, so toggleImage cannot be reached
        // from this row.
        if (host.prefs.shouldShowProductImageButton()) {
            showHideButton.setOnClickListener(v -> toggleImage(adapter, v));
        } else {
            showHideButton.setVisibility(View.GONE);
        }

        // Susun string produk_id dibatasi 10 item untuk API.
        StringBuilder productIds = new StringBuilder();
        for (int i = 0; i < data.productIds.size(); i++) {
            // Ids after the tenth are skipped, and each id gets a leading comma: ids 5 and 7 give
            // ",5,7", and an empty list gives an empty string.
            if (i >= 10) continue;
            productIds.append(",").append(data.productIds.get(i));
        }

        Map<String, String> params = host.prefs.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", productIds.toString());

        new ApiRequest(host.context).post(host.prefs.buildApiUrl("get"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String message) {
                // The shimmer stops but keeps its visibility; it vanishes only because root is
                // hidden.
                shimmer.stopShimmer();
                root.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                // The UI update runs 400 ms later, through a Handler bound to the Looper of the
                // thread that calls onSuccess.
                new Handler().postDelayed(() -> {
                    // This runs before parsing, so the list shows and the shimmer goes even when
                    // parsing then hides root.
                    recycler.setVisibility(View.VISIBLE);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                    try {
                        JSONObject jsonData = new JSONObject(response);
                        // Both the outer success flag and the vouchers_by_id success flag must be
                        // true; otherwise the row is hidden.
                        if (jsonData.getBoolean("success") &&
                                jsonData.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray responseResult = jsonData.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptions = new HashMap<>();
                            // Every result becomes an adapter item in response order. A
                            // description is kept only when present, keyed by the id as a string.
                            for (int i = 0; i < responseResult.length(); i++) {
                                JSONObject responseResultItem = responseResult.getJSONObject(i);
                                if (responseResultItem.has("description")) {
                                    descriptions.put(
                                            String.valueOf(responseResultItem.getInt("id")),
                                            responseResultItem.getString("description"));
                                }
                                adapter.addItem(Product.fromJson(host.context, responseResultItem));
                            }
                            // Only a non-empty map is saved to prefs.
                            if (!descriptions.isEmpty()) {
                                host.prefs.saveVouchersDescription(descriptions);
                            }
                        } else {
                            root.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // A JSONException anywhere, even partway through the loop, hides the row;
                        // items added before it stay in the adapter.
                        root.setVisibility(View.GONE);
                    }
                }, 400);
            }
        });
        return this;
    }
}
