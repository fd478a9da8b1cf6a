package util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import apk.joytronik.com.R;

/**
 * Toasts whose style is told apart by the background colour.
 */
public class ToastHelper {

    public static final int DEFAULT = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    public static final int INFO = 3;
    public static final int WARNING = 4;

    private static final int[] colors = {
            R.color.util_toast_default, R.color.util_toast_success, R.color.util_toast_error,
            R.color.util_toast_info, R.color.util_toast_warning
    };

    public static Toast make(Context context, CharSequence text, int duration, int style) {
        Toast toast = Toast.makeText(context, text, duration);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);

        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, colors[style]));
        background.setCornerRadius(padding * 2);

        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        view.setBackground(background);
        toast.setView(view);
        return toast;
    }

    public static Toast makeText(Context context, CharSequence text, int duration, int style) {
        return make(context, text, duration, style);
    }
}
