/*
 * Sends a URL as plain text through the system chooser, titled with the app's share string, so the
 * user picks the app that receives it.
 */
package o8;

import android.app.Activity;
import android.content.Intent;

import apk.joytronik.com.R;

/**
 * Shares a link through the system share sheet.
 */
public class LinkSharer {

    private final Activity activity;

    public LinkSharer(Activity activity) {
        this.activity = activity;
    }

    public void share(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
