/*
 * Handles the reply to a transaction cancel request. Both callbacks dismiss the progress dialog
 * first. Success replaces the details screen with a new instance for the same id. Transport
 * errors, server refusals and unparsable JSON each show one dialog and leave the screen as it is.
 */
package com.w38s;

import android.content.Intent;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.DialogHelper;
import dialog.ProgressDialog;
import util.ApiRequest;
import util.ToastHelper;

/**
 * Reply of cancel_transaction: a success toasts the server's message and reopens the details
 * screen so it shows the cancelled state; anything else shows the message.
 */
public class TransactionDetailsCancelCallback implements ApiRequest.ApiCallback {
    private final TransactionDetailsActivity activity;
    private final ProgressDialog progressDialog;

    public TransactionDetailsCancelCallback(TransactionDetailsActivity activity, ProgressDialog progressDialog) {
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
            if (jsonObject.getBoolean("success")) {
                ToastHelper.make(activity, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                // Reads the id from the activity's loaded transaction, which must be set by the
                // time the reply arrives.
                intent.putExtra("id", activity.transaction.getId());
                activity.startActivity(intent);
                // Finishing after starting the new instance leaves only one details screen for
                // this transaction.
                activity.finish();
            } else {
                DialogHelper.show(activity, jsonObject.getString("message"), false);
            }
        } catch (JSONException e) {
            DialogHelper.show(activity, e.getMessage(), false);
        }
    }
}
