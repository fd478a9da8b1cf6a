package com.w38s;

import android.os.Bundle;

import apk.joytronik.com.R;

/** A plain screen: its title and the extras it is opened with. */
public class PasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(getString(R.string.activity_forgot_password), null);
    }
}
