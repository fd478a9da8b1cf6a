package dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.core.text.HtmlCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import apk.joytronik.com.R;

import java.util.ArrayList;

import data.MenuItem;
import navigation.NavigationHelper;

public class DialogHelper {

    /**
     * Shows a message with an OK button. With html true (a message from the server) the message
     * is read as HTML, so its markup shows as formatting; otherwise it is shown as plain text.
     */
    public static void show(Context context, String message, boolean html) {
        new MaterialAlertDialogBuilder(context)
                .setMessage(html ? HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY) : message)
                .setPositiveButton(R.string.util_ok, null)
                .show();
    }

    /**
     * A list of the items' names; a tap opens the item.
     */
    public static class ItemDialog {
        private final Context context;
        private final String title;
        private final ArrayList items;
        private final String source;

        public ItemDialog(Context context, String title, ArrayList items, String source) {
            this.context = context;
            this.title = title;
            this.items = items;
            this.source = source;
        }

        public Dialog build() {
            String[] names = new String[items.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = ((MenuItem) items.get(i)).getName();
            }
            return new MaterialAlertDialogBuilder(context)
                    .setTitle(title)
                    .setItems(names, (dialog, which) ->
                            NavigationHelper.openItem(context, source, (MenuItem) items.get(which), null))
                    .create();
        }
    }
}
