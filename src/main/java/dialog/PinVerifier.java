/*
 * Shows a PIN entry dialog whose input is capped at the length AppPrefs allows. It reports through
 * a Listener, which must be set with setCallback before show(). OK passes the typed text, which
 * may be empty, to onConfirm. The negative button and cancelling the dialog, e.g. with back, call
 * onCancel. The listener decides when to close it through dismiss().
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import apk.joytronik.com.R;

import app.data.AppPrefs;

/**
 * Asks for the PIN (AppPrefs.getMaxPinLength() digits at most) and hands it to the listener as typed.
 * The listener dismisses the dialog.
 */
public class PinVerifier {

    private final Activity activity;
    private Listener listener;
    /**
     * null until show() runs, which is why dismiss() checks it first.
     */
    private AlertDialog dialog;

    public PinVerifier(Activity activity) {
        this.activity = activity;
    }

    public PinVerifier setCallback(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        View view = View.inflate(activity, R.layout.pin_verifier, null);
        EditText input = view.findViewById(R.id.pinInput);
        // The filter stops input at the maximum: with a limit of 6, a seventh digit is not taken.
        // No minimum length is checked here.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(AppPrefs.getInstance(activity).getMaxPinLength())});

        dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.util_pin_title)
                .setView(view)
                .setPositiveButton(R.string.util_ok, null)
                .setNegativeButton(R.string.cancel, (d, which) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this))
                .create();
        dialog.show();
        // Set after show() so that OK leaves the dialog open: the listener dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                v -> listener.onConfirm(this, input.getText().toString()));
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public interface Listener {
        void onCancel(PinVerifier pinVerifier);

        void onConfirm(PinVerifier pinVerifier, String pin);
    }
}
