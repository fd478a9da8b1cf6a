/*
 * Shows the QRIS screen: it runs the base activity setup and then inflates its own layout.
 */
package com.w38s.qris;

import android.os.Bundle;

import apk.joytronik.com.R;

import com.w38s.BaseActivity;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qris_main_activity);
    }
}
