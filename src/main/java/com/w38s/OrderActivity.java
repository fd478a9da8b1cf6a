/*
 * Fetches the vouchers of one product, then lists them and opens the order form. onCreate posts
 * one request. Every reply outcome then calls showVouchers exactly once: success, refusal,
 * malformed JSON or transport error. showVouchers reads the vouchers back from app storage rather
 * than from the reply, so a failed fetch still lists whatever app already holds for the product.
 * The list's click and the "voucher_id" match both go through openForm, which builds the form from
 * the same intent extras.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;

import apk.joytronik.com.R;

import app.data.Product;
import app.settings.OrderFragment;

import dialog.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.ProductDetailScreen;

import util.ApiRequest;

/**
 * The order page of one product ("product_id"): its vouchers are fetched and stored, then listed
 * (only those of "provider_id" or "provider_ids" when given). A picked voucher, or the one named
 * by "voucher_id", opens the order form, prefilled with "phone" and "customer_id".
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class OrderActivity extends BaseActivity2 {
    // Set once in onCreate. It is the storage key used by both the reply callback and
    // showVouchers.
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        productId = getIntent().getStringExtra("product_id");
        String title = getIntent().getStringExtra("attr_title");
        if (title == null) {
            // When no product is stored under this id, the title falls back to the generic order
            // string.
            title = app.getProduct(productId) != null
                    ? app.getProduct(productId).getName() : getString(R.string.activity_order);
        }
        setupToolbar(title);
        // Stays visible until showVouchers hides it after the reply.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        Map<String, String> params = app.buildRequestParams();
        params.put("requests[vouchers][product_id]", productId);
        new ApiRequest(this).post(app.buildApiUrl("get"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String message) {
                DialogHelper.show(context, message, false);
                // Even after a transport error the screen is built from the vouchers already
                // stored for this product.
                showVouchers();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject vouchers = json.optJSONObject("vouchers");
                    // Vouchers are saved only when both the top-level and the nested success flags
                    // are true. A reply like {"success":true} without "vouchers" goes to the else
                    // branch.
                    if (json.getBoolean("success") && vouchers != null && vouchers.getBoolean("success")) {
                        app.saveVouchers(productId, vouchers.getJSONArray("results"));
                    } else {
                        // The nested message is preferred. Otherwise optString yields the
                        // top-level message, or an empty string when it is absent.
                        DialogHelper.show(context, vouchers != null && vouchers.has("message")
                                ? vouchers.getString("message") : json.optString("message"), true);
                    }
                } catch (JSONException e) {
                    DialogHelper.show(context, e.getMessage(), false);
                }
                // Runs after every path through the try, including a JSONException.
                showVouchers();
            }
        });
    }

    private void showVouchers() {
        // The reply can arrive after the activity is gone. Returning here keeps it from touching
        // views or the fragment manager.
        if (isDestroyed()) return;
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        // An int "provider_id" takes priority over the "provider_ids" string. For example, "3, 7"
        // is split on commas with any surrounding spaces into "3" and "7".
        String providerIds = getIntent().hasExtra("provider_id")
                ? String.valueOf(getIntent().getIntExtra("provider_id", 0))
                : getIntent().getStringExtra("provider_ids");
        ArrayList vouchers = new ArrayList();
        for (Object item : app.getVouchers(productId)) {
            Product product = (Product) item;
            // A null providerIds means no filter, so every stored voucher is listed.
            if (providerIds == null
                    || Arrays.asList(providerIds.split("\\s*,\\s*")).contains(String.valueOf(product.getProviderId()))) {
                vouchers.add(product);
            }
            // Checked against all stored vouchers, including ones filtered out of the list. Each
            // matching voucher opens a form.
            if (String.valueOf(product.getId()).equals(getIntent().getStringExtra("voucher_id"))) {
                openForm(product);
            }
        }
        // commitAllowingStateLoss lets the replace go through even when the reply lands after the
        // state was saved, where commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new OrderFragment(this, vouchers, (position, product) -> openForm(product)))
                .commitAllowingStateLoss();
    }

    private void openForm(Product product) {
        ProductDetailScreen screen = new ProductDetailScreen(this);
        screen.setProduct(product);
        screen.setTarget(orderTarget());
        screen.setDefaultPhone(getIntent().getStringExtra("phone"));
        screen.setDefaultCustomerNumber(getIntent().getStringExtra("customer_id"));
        screen.show();
    }
}
