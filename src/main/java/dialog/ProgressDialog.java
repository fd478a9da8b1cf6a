/*
 * Wraps an AlertDialog that shows a spinner layout with a message. Callers set it up through
 * ProgressDialogBuilder, whose build() creates the dialog at once. They then call show() and later
 * dismiss() on the same object.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import apk.joytronik.com.R;

/**
 * A dialog with a spinner and a message, shown while a request runs.
 */
public class ProgressDialog {

    private final AlertDialog dialog;

    /**
     * Private, so instances come only from the builder; the message goes onto the view before the
     * dialog is built.
     */
    private ProgressDialog(Context context, String message, boolean cancelable) {
        View view = View.inflate(context, R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.progressMessage)).setText(message);
        dialog = new MaterialAlertDialogBuilder(context).setView(view).setCancelable(cancelable).create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class ProgressDialogBuilder {
        private final Context context;
        private String message;
        /**
         * Cancellable unless setCancelable(false) is called; then back cannot close it and only
         * dismiss() does.
         */
        private boolean cancelable = true;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialog build() {
            return new ProgressDialog(context, message, cancelable);
        }
    }
}
