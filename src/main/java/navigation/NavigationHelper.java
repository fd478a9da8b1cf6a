package navigation;

import android.content.Context;
import android.content.Intent;

import app.data.AppPrefs;
import data.MenuItem;

/**
 * Opens a menu item: a product item (or any item of the "products" source) opens its order page,
 * any other item its link or path through AppPrefs.openLink.
 */
public class NavigationHelper {

    public static void open(Context context, boolean newTask, MenuItem item) {
        open(context, null, item, newTask);
    }

    public static void openMenuItem(Context context, boolean newTask, MenuItem item) {
        open(context, null, item, newTask);
    }

    public static void openItem(Context context, String source, MenuItem item, String tag) {
        open(context, source, item, false);
    }

    private static void open(Context context, String source, MenuItem item, boolean newTask) {
        AppPrefs prefs = AppPrefs.getInstance(context);
        if ("product".equals(item.getType()) || "products".equals(source)) {
            Intent intent = prefs.newOrderIntent().putExtra("product_id", item.getId());
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            prefs.openLink(item.getPath());
        }
    }
}
