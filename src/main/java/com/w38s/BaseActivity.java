package com.w38s;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import apk.joytronik.com.R;

/**
 * Base of the app's screens. A screen with a toolbar uses it as its action bar, whose up button
 * goes back.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** Uses the layout's toolbar as the action bar, with the title and an up button. */
    protected void setupToolbar(CharSequence title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** A screen of a title and one line of text, hidden when there is none. */
    protected void setPlainContent(CharSequence title, CharSequence text) {
        setContentView(R.layout.activity_plain);
        setupToolbar(title);
        TextView textView = findViewById(R.id.text);
        textView.setText(text);
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
