/*
 * Opens the change-password screen through BaseActivity's setPlainContent, passing its title
 * string and null as the second argument.
 */
package com.w38s.settings;

import android.os.Bundle;

import apk.joytronik.com.R;

import com.w38s.BaseActivity;

/** A plain screen showing only its title. */
public class PasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(getString(R.string.activity_change_password), null);
    }
}
