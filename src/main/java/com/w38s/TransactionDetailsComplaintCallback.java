package com.w38s;

import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppPrefs;
import dialog.DialogHelper;
import dialog.ProgressDialog;
import util.ApiRequest;
import util.ToastHelper;

/**
 * Reply of the transfer complaint form's send-feedback: a success stores the feedback time that
 * starts the two-minute limit, toasts the server's message and closes the form; anything else
 * shows the message and leaves the form open.
 */
public class TransactionDetailsComplaintCallback implements ApiRequest.ApiCallback {
    private final TransactionDetailsActivity activity;
    private final ProgressDialog progressDialog;
    private final DialogInterface sheet;

    public TransactionDetailsComplaintCallback(TransactionDetailsActivity activity, ProgressDialog progressDialog, DialogInterface sheet) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.sheet = sheet;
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
                AppPrefs.getInstance(activity).setLastSendFeedback(System.currentTimeMillis() / 1000);
                ToastHelper.make(activity, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                sheet.dismiss();
            } else {
                DialogHelper.show(activity, jsonObject.getString("message"), false);
            }
        } catch (JSONException e) {
            DialogHelper.show(activity, e.getMessage(), false);
        }
    }
}
