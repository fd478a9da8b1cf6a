package app.adapter;

import android.app.Activity;

import app.data.AppPrefs;

/**
 * What every home section is built with: the activity that shows it, the app's preferences,
 * and what resolves and opens links (the same AppPrefs instance).
 */
public class SectionHost {

    public final Activity context;
    public final AppPrefs prefs;
    public final AppPrefs navigation;

    public SectionHost(Activity activity) {
        context = activity;
        prefs = AppPrefs.getInstance(activity);
        navigation = prefs;
    }
}
