/*
 * Displays a settings row whose layout adds a status text and an image to the usual preference
 * views. Each setter stores its values and calls notifyChanged, which makes the list bind the row
 * again. onBindViewHolder then copies the stored values into the views.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import apk.joytronik.com.R;

/** A preference row that shows an image (e.g. the receipt logo) under its title, with a status text. */
public class ImagePreference extends Preference {

    private CharSequence status;
    private boolean statusVisible;
    private Bitmap image;
    private boolean imageVisible;

    public ImagePreference(Context context) {
        super(context);
        setLayoutResource(R.layout.adapter_image_preference);
    }

    public void setStatus(CharSequence status, boolean visible) {
        this.status = status;
        this.statusVisible = visible;
        notifyChanged();
    }

    public void setImage(Bitmap image, boolean visible) {
        this.image = image;
        this.imageVisible = visible;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView statusView = (TextView) holder.findViewById(R.id.status);
        statusView.setText(status);
        statusView.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
        ImageView imageView = (ImageView) holder.findViewById(R.id.image);
        imageView.setImageBitmap(image);
        // The image shows only when it is asked for and a bitmap is set; a null bitmap hides the
        // view even when visible is true.
        imageView.setVisibility(imageVisible && image != null ? View.VISIBLE : View.GONE);
    }
}
