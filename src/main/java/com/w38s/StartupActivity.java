package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import apk.joytronik.com.R;

import com.w38s.services.W38sService;

import dialog.DialogHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiRequest;

/**
 * The launcher. One request loads the config, the products, the main page and the payments into the store, then
 * the home screen opens. A notification's tap action opens its target above the home screen:
 * transaction_details the transaction whose id is in "data", webview the URL in "data".
 */
@SuppressWarnings("unchecked")
public class StartupActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        Map<String, String> params = app.buildRequestParams();
        params.put("requests[0]", "config");
        params.put("requests[1]", "products");
        params.put("requests[2]", "main_page");
        params.put("requests[3]", "payments");
        new ApiRequest(this).post(app.buildApiUrl("get"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String message) {
                DialogHelper.show(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        DialogHelper.show(context, json.getString("message"), true);
                        return;
                    }
                    app.applyConfig(json);
                    app.setProducts(json.getJSONObject("products").getJSONArray("results"));
                    app.setMainPage(json.getJSONObject("main_page").getJSONArray("results"));
                    app.setPayments(json.getJSONObject("payments").getJSONArray("results"));
                } catch (JSONException e) {
                    DialogHelper.show(context, e.getMessage(), false);
                    return;
                }
                // The contact sync runs only when the config allows it and the permission is granted
                startService(new Intent(context, W38sService.class));
                openTarget();
            }
        });
    }

    private void openTarget() {
        String action = getIntent().getStringExtra("action");
        String data = getIntent().getStringExtra("data");
        startActivity(new Intent(this, HomeActivity.class));
        if ("transaction_details".equals(action)) {
            startActivity(new Intent(this, TransactionDetailsActivity.class)
                    .putExtra("id", data != null && data.matches("\\d+") ? Integer.parseInt(data) : 0));
        } else if ("webview".equals(action)) {
            startActivity(new Intent(this, WebViewActivity.class).putExtra("url", data));
        }
        finish();
    }
}
