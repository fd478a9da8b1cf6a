package com.w38s;

import android.os.Bundle;

import apk.joytronik.com.R;

/** A plain screen: its title and the extras it is opened with. */
public class ProductDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(getString(R.string.activity_product_details),
                getString(R.string.activity_product_id, getIntent().getIntExtra("id", 0)));
    }
}
