package app.home.sections;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import apk.joytronik.com.R;

import com.google.android.material.card.MaterialCardView;

import app.adapter.SectionHost;

/**
 * Section Teks Berjalan (marquee).
 *
 * Warna latar card (hex, atau "transparent") dan warna teks (hex) hanya diterapkan
 * jika mode gelap tidak aktif; pada mode gelap warna bawaan tetap dipakai.
 * Teks HTML dijalankan lewat TextView satu baris yang diset selected.
 */
public class RunningTextSection {

    public final SectionHost host;
    public final RunningTextData data;
    public final View root;

    private final MaterialCardView card;
    private final TextView text;

    public RunningTextSection(SectionHost host, RunningTextData data) {
        this.host = host;
        this.data = data;
        this.root = View.inflate(host.context, R.layout.main_content_running_text, null);
        card = root.findViewById(R.id.materialCardView);
        text = root.findViewById(R.id.text);
    }

    public RunningTextSection applyStyle() {
        if (!host.prefs.isDarkMode()) {
            if (data.backgroundColor != null && !data.backgroundColor.isEmpty()) {
                if (data.backgroundColor.equals("transparent")) {
                    card.setBackgroundColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(Color.TRANSPARENT);
                } else {
                    card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(data.backgroundColor)));
                }
            }
            if (data.textColor != null && !data.textColor.isEmpty()) {
                text.setTextColor(Color.parseColor(data.textColor));
            }
        }

        text.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(data.html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(data.html));
        text.setSelected(true);
        text.setSingleLine();
        return this;
    }

    /** Data yang dibutuhkan untuk merender section teks berjalan beserta styling. */
    public static class RunningTextData {
        /** HTML yang ditampilkan berjalan. */
        public String html;
        /** Hex warna teks. */
        public String textColor;
        /** Hex warna latar card. "transparent" jika transparan. */
        public String backgroundColor;
    }
}
