/*
 * Handles the reply to a vouchers_by_id request. The reply is checked at two levels: the top-level
 * success flag, then the nested object's own flag. Only when both hold and results is non-empty
 * does the first result become a Product, which the activity turns into a payment form and shows.
 * Every path dismisses the progress dialog first, and each failure shows one dialog and returns.
 */
package com.w38s;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apk.joytronik.com.R;
import app.data.Product;
import dialog.DialogHelper;
import dialog.ProgressDialog;
import util.ApiRequest;

/**
 * Reply of vouchers_by_id for re-ordering: the transaction's voucher opens in the payment form,
 * prefilled with the transaction's numbers. A missing voucher or a refusal shows a message.
 */
public class TransactionDetailsReorderCallback implements ApiRequest.ApiCallback {
    private final TransactionDetailsActivity activity;
    private final ProgressDialog progressDialog;

    public TransactionDetailsReorderCallback(TransactionDetailsActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onError(String message) {
        progressDialog.dismiss();
        DialogHelper.show(activity, message, false);
    }

    @Override
    public void onSuccess(String response) {
        progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.getBoolean("success")) {
                DialogHelper.show(activity, jsonObject.getString("message"), false);
                return;
            }
            JSONObject vouchers = jsonObject.getJSONObject("vouchers_by_id");
            if (!vouchers.getBoolean("success")) {
                // The nested message is optional; without it the generic error string is shown.
                DialogHelper.show(activity, vouchers.optString("message", activity.getString(R.string.error)), false);
                return;
            }
            JSONArray results = vouchers.getJSONArray("results");
            // An empty list means the voucher is no longer available to order.
            if (results.length() == 0) {
                DialogHelper.show(activity, activity.getString(R.string.order_product_unavailable), false);
                return;
            }
            // Only the first result is used; any others are ignored.
            Product product = Product.fromJson(activity, results.getJSONObject(0));
            activity.createPaymentForm(product).show();
        } catch (JSONException e) {
            DialogHelper.show(activity, e.getMessage(), false);
        }
    }
}
