package com.w38s.settings;

import android.os.Bundle;

import apk.joytronik.com.R;

import com.w38s.BaseActivity;

/** A plain screen: its title and the extras it is opened with. */
public class PinTrxActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(getString(R.string.activity_pin_trx), getIntent().getStringExtra("action"));
    }
}
