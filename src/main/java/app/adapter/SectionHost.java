package app.adapter;

import android.app.Activity;

import app.data.AppPrefs;

/**
 * What every home section is built with: the activity that shows it and the app's preferences,
 * which also resolve and open links.
 */
public class SectionHost {

    public final Activity context;
    public final AppPrefs prefs;

    public SectionHost(Activity activity) {
        context = activity;
        prefs = AppPrefs.getInstance(activity);
    }
}
