package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import dialog.DialogHelper;
import ui.ProductDetailScreen;

/**
 * What the pay-amount form reports on the details screen: its submit places the order, a created
 * transaction replaces this screen with its own details, and the pick buttons fill the field with
 * the picked number.
 */
public class TransactionDetailsPaymentListener implements ProductDetailScreen.DetailTarget {
    private final TransactionDetailsActivity activity;

    public TransactionDetailsPaymentListener(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransactionCreated(int transactionId, String message) {
        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);
        if (message != null) intent.putExtra("data", message);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onSubmit(ProductDetailScreen screen, Map data) {
        screen.processOrder(data);
    }

    @Override
    public void onPickPhone(TextInputEditText input) {
        activity.openInputPicker(input, (phone, name, photo) -> activity.fillInput(input, phone));
    }

    @Override
    public void onPickCustomerNumber(TextInputEditText input) {
        activity.openInputPicker(input, (phone, name, photo) -> activity.fillInput(input, phone));
    }

    @Override
    public void onError(String message) {
        DialogHelper.show(activity, message, false);
    }
}
