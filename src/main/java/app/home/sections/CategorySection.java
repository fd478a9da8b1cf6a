/*
 * Renders a titled grid of items inside a card, with an optional header that holds a "more" link,
 * all styled from the section's MenuConfig. The constructor inflates the layout and finds its
 * views. bind() then applies header visibility, full-width margins, card background and stroke,
 * header text colour and divider spacing, in that order, and finally installs the grid adapter; it
 * returns the section for chaining. createAdapter() routes item taps to NavigationHelper and long
 * taps to an item dialog. Colour strings go through Color.parseColor, which throws
 * IllegalArgumentException on a value it does not recognise.
 */
package app.home.sections;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import adapter.ItemAdapter;
import app.adapter.SectionHost;

import com.google.android.material.card.MaterialCardView;

import data.MenuItem;

import dialog.DialogHelper;

import java.util.ArrayList;

import navigation.NavigationHelper;

/**
 * CategorySection — optional header with a "more" link plus an items grid,
 * styled from the item config.
 */
public class CategorySection {

    public final SectionHost            host;
    public final View                   root;
    private final RelativeLayout         header;
    private final TextView               title;
    private final TextView               more;
    private final View                   divider;
    private final RecyclerView           list;
    private final MaterialCardView       card;
    public final CategoryData           data;

    public CategorySection(SectionHost host, CategoryData data) {
        this.host    = host;
        this.data    = data;
        this.root    = View.inflate(host.context, R.layout.main_content_category, null);
        this.header  = root.findViewById(R.id.header);
        this.title   = root.findViewById(R.id.title);
        this.more    = root.findViewById(R.id.more);
        this.divider = root.findViewById(R.id.divider);
        this.list    = root.findViewById(R.id.recyclerView);
        this.card    = root.findViewById(R.id.cardView);
    }

    /** Wire up the category. */
    public CategorySection bind() {

        // ── Header visibility / placement ─────────────────────────────────
        if (!data.title.isEmpty() && data.config.isHeaderVisible()) {
            // The header stays only when there is a title and the config shows headers; otherwise
            // the header and divider are both hidden. The "more" text appears whenever header data
            // is non-null, but a click handler is added only when it has a link.
            title.setText(data.title);
            if (data.header != null) {
                more.setText(data.header.text);
                more.setVisibility(View.VISIBLE);
                if (!data.header.link.isEmpty()) {
                    more.setOnClickListener(this::onMoreClick);
                }
            }
        } else {
            header.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // ── Layout margins (full-width vs centered) ───────────────────────
        if (data.config.isFullWidth()) {
            // Full-width mode squares the corners and removes the side margins so the card spans
            // its parent.
            card.setRadius(0);
            LinearLayout.LayoutParams cardLp = (LinearLayout.LayoutParams) card.getLayoutParams();
            cardLp.leftMargin  = 0;
            cardLp.rightMargin = 0;
            card.setLayoutParams(cardLp);
        }

        // ── Card background ───────────────────────────────────────────────
        if (data.config.getBackgroundColor() != null && !data.config.getBackgroundColor().isEmpty()) {
            // The literal "transparent" is handled before parsing. It also drops elevation, so no
            // shadow is drawn under an invisible card.
            if (data.config.getBackgroundColor().equals("transparent")) {
                card.setCardBackgroundColor(ColorStateList.valueOf(Color.TRANSPARENT));
                card.setElevation(0);
            } else {
                card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(data.config.getBackgroundColor())));
            }
        }

        // ── Card stroke ───────────────────────────────────────────────────
        if (data.config.getStrokeColor() != null && !data.config.getStrokeColor().isEmpty()) {
            card.setStrokeColor(Color.parseColor(data.config.getStrokeColor()));
        } else {
            // Without a stroke colour the stroke width is zeroed, so no border is drawn.
            card.setStrokeWidth(0);
        }

        // ── Header text colour ────────────────────────────────────────────
        if (!data.config.isHeaderVisible()) {
            header.setVisibility(View.GONE);
        } else if (data.config.getTextColor() != null && !data.config.getTextColor().isEmpty()) {
            // The text colour only matters for a visible header, so it is skipped when headers are
            // off.
            title.setTextColor(Color.parseColor(data.config.getTextColor()));
        }

        // ── Divider / header spacing ──────────────────────────────────────
        if (!data.config.isDividerVisible()) {
            divider.setVisibility(View.GONE);
            // Without a divider, the bottom margins of title and more are cleared so the header
            // leaves no gap where the divider was.
            RelativeLayout.LayoutParams titleLp = (RelativeLayout.LayoutParams) title.getLayoutParams();
            titleLp.bottomMargin = 0;
            title.setLayoutParams(titleLp);
            RelativeLayout.LayoutParams moreLp = (RelativeLayout.LayoutParams) more.getLayoutParams();
            moreLp.bottomMargin = 0;
            more.setLayoutParams(moreLp);
        } else if (data.config.getDividerColor() != null && !data.config.getDividerColor().isEmpty()) {
            divider.setBackgroundColor(Color.parseColor(data.config.getDividerColor()));
        }

        // ── RecyclerView ──────────────────────────────────────────────────
        list.setLayoutManager(new GridLayoutManager(host.context, data.config.getSpanCount()));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(createAdapter(data.title, data.items, data.config));
        return this;
    }

    /**
     * Build the items adapter with its click handlers.
     */
    private ItemAdapter createAdapter(String title, ArrayList items, MenuItem.MenuConfig itemConfig) {

        ItemAdapter adapter = new ItemAdapter(items, itemConfig.getLayoutType(), itemConfig.getSource(), false);

        adapter.setItemListener(new ItemAdapter.ItemListener() {
            @Override public void onItemClick(int position) {
                // A tap resolves the item through adapter.getItem() and opens it with the config's
                // source and tag.
                NavigationHelper.openItem(host.context, itemConfig.getSource(), adapter.getItem(position), itemConfig.getTag());
            }

            @Override public void onItemLongClick(int position) {
                // A long tap ignores the position and opens a dialog built from the section title
                // and the whole item list.
                new DialogHelper.ItemDialog(host.context, title, items, itemConfig.getSource()).build().show();
            }
        });

        // A footer is added only when the footer text is non-empty.
        if (itemConfig.getFooterText() != null && !itemConfig.getFooterText().isEmpty()) {
            adapter.setFooter(itemConfig.getFooterText());
        }
        return adapter;
    }

    /** "More" button click. */
    private void onMoreClick(View v) {
        host.prefs.openLink(data.header.link);
    }

    /** Parsed payload — header (text + link), items[], config. */
    public static class CategoryData {
        /**
         * header starts as an empty object, so bind() treats it as present unless it is set to
         * null.
         */
        public CategoryHeaderData header = new CategoryHeaderData();
        public ArrayList          items  = new ArrayList();
        public MenuItem.MenuConfig config = new MenuItem.MenuConfig();
        public String              title;

        public static class CategoryHeaderData {
            public String text;
            public String link;
        }
    }
}
