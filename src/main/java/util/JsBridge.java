package util;

import android.app.Activity;

/**
 * The object the app's web views expose to their pages as "w38s" (AppPrefs.configureWebView).
 */
public class JsBridge {

    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }
}
