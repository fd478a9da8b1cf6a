/*
 * Builds a home-screen product list that grows downward. bind sets the layout manager from the
 * show-image preference, attaches a ProductAdapter, requests up to 10 product ids and adds each
 * returned product to the adapter. That preference drives both the layout manager and the
 * adapter's image flag, and toggleImage changes the preference and both of them together. When
 * there are more than 10 ids, a View More button opens the full list in ProductChoicesActivity. A
 * failed request, an unsuccessful response or malformed JSON hides the whole root view.
 */
package app.home.sections;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.w38s.ProductChoicesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.ProductAdapter;
import app.adapter.SectionHost;
import app.data.Product;

import ui.ProductDetailScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiRequest;
import util.ToastHelper;

/**
 * Section Produk Vertikal (grid / daftar turun ke bawah).
 *
 * - Layout: RecyclerView vertikal, layout manager mengikuti setelan tampilan gambar.
 * - Toggle gambar: icon button pada header mematikan/menghidupkan tampilan gambar
 *   dan mengganti layout manager secara langsung.
 * - Hanya 10 id produk pertama yang diminta ke API; jika lebih dari 10, tombol "View More"
 *   ditampilkan dan membuka ProductChoicesActivity.
 */
public class VerticalProductSection {

    public final SectionHost host;
    public final VerticalProductData data;
    public final View root;

    private final TextView titleView;
    private final RecyclerView recycler;
    private final ShimmerFrameLayout shimmer;
    private final ImageButton showHideButton;
    private final MaterialButton viewMoreButton;

    public VerticalProductSection(SectionHost host, VerticalProductData data) {
        this.host = host;
        this.data = data;
        this.root = View.inflate(host.context, R.layout.main_content_product_vertical, null);
        titleView = root.findViewById(R.id.title);
        recycler = root.findViewById(R.id.recyclerView);
        shimmer = root.findViewById(R.id.shimmer);
        showHideButton = root.findViewById(R.id.showHideImage);
        viewMoreButton = root.findViewById(R.id.viewMore);
    }

    /** Data yang dibutuhkan untuk merender section produk vertikal. */
    public static class VerticalProductData {
        public String title;
        public List productIds = new ArrayList<>();
        /** Target untuk layar detail produk; jika null, detail tidak ditampilkan. */
        public ProductDetailScreen.DetailTarget target;
    }

    /**
     * Flips the preference, then replaces the layout manager with a fresh one from prefs before
     * updating the adapter flag, so the list is laid out again in the new arrangement.
     */
    private void toggleImage(ProductAdapter adapter, View view) {
        if (host.prefs.shouldShowProductImage()) {
            host.prefs.setShowProductImage(false);
            recycler.setLayoutManager(host.prefs.createLayoutManager(false));
            adapter.setShowImage(false);
            ToastHelper.make(host.context, host.context.getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        } else {
            host.prefs.setShowProductImage(true);
            recycler.setLayoutManager(host.prefs.createLayoutManager(true));
            adapter.setShowImage(true);
            ToastHelper.make(host.context, host.context.getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        }
    }

    private void openProductChoices(View v) {
        Intent intent = new Intent(host.context, ProductChoicesActivity.class);
        intent.putExtra("title", data.title);
        // Sends every id in the list's toString form, not only the first 10 that were requested.
        intent.putExtra("product", data.productIds.toString());
        host.context.startActivity(intent);
    }

    public VerticalProductSection bind() {
        ApiRequest apiRequest = new ApiRequest(host.context);
        titleView.setText(data.title);

        // Layout manager mengikuti setelan tampilan gambar.
        recycler.setLayoutManager(host.prefs.createLayoutManager(host.prefs.shouldShowProductImage()));
        recycler.setItemAnimator(new DefaultItemAnimator());

        final ProductAdapter adapter = new ProductAdapter(host.context);
        adapter.setClickListener(new ProductAdapter.ProductClickListener() {
            @Override
            public void onProductClick(int position) {
                ProductDetailScreen detailScreen = new ProductDetailScreen(host.context);
                detailScreen.setProduct(adapter.getProduct(position));
                detailScreen.setListener(null);
                detailScreen.setExtras(null);
                // The product is set even without a target, but the detail screen opens only when
                // data.target is non-null.
                if (data.target != null) {
                    detailScreen.setTarget(data.target);
                    detailScreen.show();
                }
            }
        });
        recycler.setAdapter(adapter);

        // Without the button preference, the button is removed and toggleImage cannot be reached.
        if (host.prefs.shouldShowProductImageButton()) {
            showHideButton.setOnClickListener(v -> toggleImage(adapter, v));
        } else {
            showHideButton.setVisibility(View.GONE);
        }

        // Susun string produk_id dibatasi 10 item untuk parameter API.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < data.productIds.size(); i++) {
            // Ids after the tenth are skipped, and each id gets a leading comma: 12 ids numbered 1
            // to 12 give ",1,2,3,4,5,6,7,8,9,10".
            if (i >= 10) continue;
            ids.append(",").append(data.productIds.get(i));
        }

        // Hanya atur tombol "view more" jika ada lebih dari 10 produk.
        if (data.productIds.size() > 10) {
            // {NAME} is replaced by the lowercased title; for example, a title "Pulsa" puts
            // "pulsa" into the label.
            viewMoreButton.setText(host.context.getString(R.string.view_more).replace("{NAME}", data.title.toLowerCase()));
            viewMoreButton.setVisibility(View.VISIBLE);
            viewMoreButton.setOnClickListener(this::openProductChoices);
        }

        Map<String, String> requestParams = host.prefs.buildRequestParams();
        requestParams.put("requests[vouchers_by_id][id]", ids.toString());

        apiRequest.post(host.prefs.buildApiUrl("get"), requestParams,
                new ApiRequest.ApiCallback() {
                    @Override
                    public void onError(String message) {
                        // The shimmer stops but is not hidden itself; hiding root covers it.
                        shimmer.stopShimmer();
                        root.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Runs directly in the callback with no delay. The list is shown and the
                        // shimmer removed before parsing, so this holds even when parsing then
                        // hides root.
                        recycler.setVisibility(View.VISIBLE);
                        shimmer.stopShimmer();
                        shimmer.setVisibility(View.GONE);
                        try {
                            JSONObject jsonData = new JSONObject(response);
                            // Both the outer success flag and the vouchers_by_id success flag must
                            // be true; otherwise the section is hidden.
                            if (jsonData.getBoolean("success") &&
                                    jsonData.getJSONObject("vouchers_by_id").getBoolean("success")) {
                                JSONArray responseResult = jsonData.getJSONObject("vouchers_by_id").getJSONArray("results");
                                Map<String, String> descriptions = new HashMap<>();
                                // Each result becomes a product in response order. Descriptions
                                // are collected only for results that have one, keyed by the id as
                                // a string.
                                for (int i = 0; i < responseResult.length(); i++) {
                                    JSONObject responseResultItem = responseResult.getJSONObject(i);
                                    if (responseResultItem.has("description")) {
                                        descriptions.put(
                                                String.valueOf(responseResultItem.getInt("id")),
                                                responseResultItem.getString("description"));
                                    }
                                    adapter.addProduct(Product.fromJson(host.context, responseResultItem));
                                }
                                // Only a non-empty map is saved, so prefs is not touched when no
                                // result has a description.
                                if (!descriptions.isEmpty()) {
                                    host.prefs.saveVouchersDescription(descriptions);
                                }
                            } else {
                                root.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // A JSONException anywhere, including partway through the loop, hides
                            // the section; products added before it stay in the adapter.
                            root.setVisibility(View.GONE);
                        }
                    }
                });
        return this;
    }
}
