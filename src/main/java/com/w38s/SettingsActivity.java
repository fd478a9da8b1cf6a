package com.w38s;

import android.os.Bundle;

import apk.joytronik.com.R;

import app.data.UserAccount;
import app.settings.SettingsFragment;

/**
 * Hosts the settings, which load the account and the server's settings items themselves; until they
 * arrive (or when they can't be loaded) the screen is built for a blank account.
 */
public class SettingsActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setupToolbar(getString(R.string.activity_settings));
        // When the screen is recreated, the fragment manager brings back the settings it held
        if (savedInstanceState != null) return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment(this, new UserAccount(), null))
                .commit();
    }
}
