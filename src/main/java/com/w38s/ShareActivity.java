/*
 * Builds a receipt image in two passes. onCreate turns the receipt into a list of styled Line
 * entries through addText and addRow, measuring each with the shared paint. draw then sizes a
 * bitmap from those entries and paints them. setStyle changes the shared paint's size and
 * typeface, so every measurement or draw must follow a setStyle call for that line's style. The
 * activity has no UI and finishes right after writing the PNG. On an IOException it only toasts,
 * and the result stays unset.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.data.AppPrefs;
import app.data.Transaction;
import util.ToastHelper;

/**
 * Draws a transaction's receipt ("data") as an image: the logo when "print_logo" allows one, the
 * "header", the receipt's own texts and rows with {HARGA} replaced by "harga", and the "footer".
 * The PNG is saved in the cache under "file_name" and handed back as a content uri in the
 * "image_uri" result extra.
 */
public class ShareActivity extends AppCompatActivity {
    /**
     * Image width in pixels. Text gets WIDTH minus padding on both sides: 576 - 48 = 528 px.
     */
    private static final int WIDTH = 576;
    private static final int PADDING = 24;
    /**
     * Values for Line.align. LEFT starts at PADDING; CENTER centres on the image width.
     */
    private static final int LEFT = 0;
    private static final int CENTER = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Line> lines = new ArrayList<>();

    /**
     * One drawn row. A non-null value is drawn right-aligned on the same baseline as text.
     */
    private static class Line {
        String text;
        String value;
        float size;
        boolean bold;
        int align;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Transaction.Receipt receipt = (Transaction.Receipt) getIntent().getSerializableExtra("data");
        String price = getIntent().getStringExtra("harga");
        // The logo is only loaded when "print_logo" is true; otherwise draw leaves no room for it.
        Bitmap logo = getIntent().getBooleanExtra("print_logo", false) ? AppPrefs.getInstance(this).getLogo(1) : null;

        addText(getIntent().getStringExtra("header"), 26, true);
        addText(receipt.getHeaderText(), 20, false);
        // An empty string yields one empty line of size 20, i.e. a 28 px blank gap.
        addText("", 20, false);
        addText(receipt.getTitle(), 30, true);
        if (!receipt.getSubtitle().isEmpty()) addText(receipt.getSubtitle(), 20, false);
        addText("", 20, false);
        for (String[] row : receipt.getRows()) {
            // Two cells form a label/value row. Any other length prints only the first cell,
            // centred.
            if (row.length == 2) {
                addRow(row[0], row[1].replace("{HARGA}", price));
            } else {
                addText(row[0], 20, false);
            }
        }
        if (!receipt.getHighlight().isEmpty()) {
            addText("", 20, false);
            addText(receipt.getHighlightLabel(), 20, false);
            // "2wh" maps to size 40, "2h" to 32, and anything else to 22.
            addText(receipt.getHighlight(), receipt.getHighlightSize().equals("2wh") ? 40
                    : receipt.getHighlightSize().equals("2h") ? 32 : 22, true);
        }
        addText("", 20, false);
        addText(receipt.getFooterText(), 20, false);
        String footer = getIntent().getStringExtra("footer");
        if (footer != null && !footer.isEmpty()) addText(footer, 20, false);

        try {
            File dir = new File(getCacheDir(), "images");
            // Creates the images folder if needed. If it cannot exist, opening the file below
            // throws an IOException.
            dir.mkdirs();
            File file = new File(dir, getIntent().getStringExtra("file_name"));
            // The stream is closed before the uri is built, so the file is complete when handed
            // back.
            try (FileOutputStream out = new FileOutputStream(file)) {
                draw(logo).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            setResult(RESULT_OK, new Intent().putExtra("image_uri", uri.toString()));
        } catch (IOException e) {
            ToastHelper.make(this, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        }
        // Runs on both paths. After a failure the caller gets the default cancelled result with no
        // "image_uri".
        finish();
    }

    /** Centred text, broken into lines that fit the image. */
    private void addText(String text, float size, boolean bold) {
        setStyle(size, bold);
        // The -1 limit keeps trailing empty pieces, so "a\n" gives "a" plus a blank line.
        for (String paragraph : text.split("\n", -1)) {
            do {
                int count = paint.breakText(paragraph, true, WIDTH - PADDING * 2, null);
                // For "Total amount due" with only 10 characters fitting: the last space at or
                // before index 10 is 5, so count becomes 6, the line is "Total" and "amount due"
                // continues.
                int space = paragraph.lastIndexOf(' ', count);
                if (count < paragraph.length() && space > 0) count = space + 1;
                // If nothing fits, or the paragraph is empty, the whole remainder becomes one line
                // so the loop always ends.
                if (count <= 0) count = paragraph.length();
                lines.add(newLine(paragraph.substring(0, count).trim(), size, bold, CENTER));
                paragraph = paragraph.substring(count);
            } while (!paragraph.isEmpty());
        }
    }

    /** Label on the left and value on the right, the value on its own line when both do not fit. */
    private void addRow(String label, String value) {
        setStyle(20, false);
        Line line = newLine(label, 20, false, LEFT);
        // Measured at the row style set above, with at least two spaces between label and value.
        if (paint.measureText(label + "  " + value) <= WIDTH - PADDING * 2) {
            line.value = value;
            lines.add(line);
        } else {
            lines.add(line);
            // Empty text with only a value puts the value alone on the right.
            Line valueLine = newLine("", 20, false, LEFT);
            valueLine.value = value;
            lines.add(valueLine);
        }
    }

    private Line newLine(String text, float size, boolean bold, int align) {
        Line line = new Line();
        line.text = text;
        line.size = size;
        line.bold = bold;
        line.align = align;
        return line;
    }

    private void setStyle(float size, boolean bold) {
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    private Bitmap draw(Bitmap logo) {
        // Top and bottom padding, plus the logo and a padding gap under it. Each line adds
        // round(size × 1.4). Three size-20 lines without a logo give 48 + 3 × 28 = 132.
        int height = PADDING * 2 + (logo != null ? logo.getHeight() + PADDING : 0);
        for (Line line : lines) height += Math.round(line.size * 1.4f);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        float y = PADDING;
        if (logo != null) {
            canvas.drawBitmap(logo, (WIDTH - logo.getWidth()) / 2f, y, null);
            y += logo.getHeight() + PADDING;
        }
        for (Line line : lines) {
            setStyle(line.size, line.bold);
            // y moves to the bottom of the line's slot, and the baseline sits 0.4 × size above it.
            // The first size-20 line has its slot at 24–52 and its baseline at 44.
            y += line.size * 1.4f;
            float x = line.align == CENTER ? (WIDTH - paint.measureText(line.text)) / 2f : PADDING;
            canvas.drawText(line.text, x, y - line.size * 0.4f, paint);
            if (line.value != null) {
                // The value ends at WIDTH - PADDING, using the same style and baseline as its
                // label.
                canvas.drawText(line.value, WIDTH - PADDING - paint.measureText(line.value), y - line.size * 0.4f, paint);
            }
        }
        return bitmap;
    }
}
