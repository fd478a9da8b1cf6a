package com.w38s;

import android.os.Bundle;

import apk.joytronik.com.R;

/** A plain screen: its title and the extras it is opened with. */
public class BalanceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(getString(getIntent().getBooleanExtra("transfer", false)
                ? R.string.activity_balance_transfer : R.string.activity_balance), null);
    }
}
