package com.w38s;

import android.os.Bundle;

import apk.joytronik.com.R;

import app.data.Transaction;

/** A plain screen: its title and the extras it is opened with. */
public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Transaction transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        setPlainContent(getString(R.string.activity_contact_us),
                transaction != null ? getString(R.string.activity_contact_us_transaction, transaction.getId()) : null);
    }
}
