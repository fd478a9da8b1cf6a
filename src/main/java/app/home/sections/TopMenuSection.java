/*
 * Renders a top-menu card with three parts: a header row with an icon, two texts and a button; a
 * grid of menu items; and an info bar with scrolling text that opens a detail dialog. The
 * constructor inflates the layout and finds every view. bind() applies the layout, card and
 * divider colours, then hands views to three nested binders, each reading its own slice of
 * TopMenuData. parse() methods on the nested data classes build each slice from JSON. Custom text
 * and button colours are skipped whenever host.prefs reports dark mode.
 */
package app.home.sections;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.adapter.MenuAdapter;
import app.adapter.SectionHost;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Picasso;

import data.MenuItem;

import java.util.ArrayList;

import navigation.NavigationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TopMenuSection — top-menu block: header with icon, texts and button,
 * a menu grid and a scrolling info bar.
 */
public class TopMenuSection {

    public final SectionHost      host;
    public final View             root;

    private final LinearLayout     layout;
    private final ImageView        icon;
    private final TextView         text1;
    private final TextView         text2;
    private final MaterialButton   button;
    private final MaterialCardView card;
    private final View             divider;
    private final RecyclerView     menuList;
    private final LinearLayout     infoLayout;
    private final ImageView        infoIcon;
    private final TextView         infoText;

    public final TopMenuData      data;

    public TopMenuSection(SectionHost host, TopMenuData data) {
        this.host     = host;
        this.data     = data;
        this.root     = View.inflate(host.context, R.layout.main_content_custom_top_menu_v1, null);

        this.layout   = root.findViewById(R.id.layout);
        this.icon     = root.findViewById(R.id.icon);
        this.text1    = root.findViewById(R.id.topMenuText1);
        this.text2    = root.findViewById(R.id.topMenuText2);
        this.button   = root.findViewById(R.id.topMenuButton);
        this.card     = root.findViewById(R.id.cardView);
        this.divider  = root.findViewById(R.id.topMenuInfoDivider);
        this.menuList = root.findViewById(R.id.topMenuMenu);
        this.infoLayout = root.findViewById(R.id.topMenuInfoLayout);
        this.infoIcon   = root.findViewById(R.id.topMenuInfoIcon);
        this.infoText   = root.findViewById(R.id.topMenuInfo);
    }

    /** Apply the colours and wire up the three inner binders. */
    public TopMenuSection bind() {

        // Drop the layout background when the flag is set.
        if (data.transparentFlag) {
            // Removing the background drawable lets whatever is behind the section show through
            // the outer layout.
            layout.setBackground(null);
        }

        // ── Card background colour ──────────────────────────────────────
        if (data.background != null && !data.background.isEmpty()) {
            // The literal "transparent" clears both the view background and the card background
            // colour. Any other value goes through Color.parseColor, which throws
            // IllegalArgumentException for a colour it does not recognise.
            if (data.background.equals("transparent")) {
                card.setBackgroundColor(Color.TRANSPARENT);
                card.setCardBackgroundColor(Color.TRANSPARENT);
            } else {
                card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(data.background)));
            }
        }

        // ── Divider colour ──────────────────────────────────────────────
        if (data.dividerColor != null && !data.dividerColor.isEmpty()) {
            // The divider follows the same rule, and a null or empty value keeps the layout's
            // colour.
            if (data.dividerColor.equals("transparent")) {
                divider.setBackgroundColor(Color.TRANSPARENT);
            } else {
                divider.setBackgroundColor(Color.parseColor(data.dividerColor));
            }
        }

        // ── Sub-binders ─────────────────────────────────────────────────
        new TopMenuBinder(host, data.header).bind(icon, text1, text2, button);
        // The header binder and this one each touch only the views passed to them, so neither
        // depends on the other's result.
        new MenuListBinder(host, menuList, data.menu).bind();

        // The divider and the info bar share one visibility: both are shown only when info exists
        // with a non-empty title and message, and both are hidden otherwise.
        if (data.info != null && !data.info.title.isEmpty() && !data.info.message.isEmpty()) {
            divider.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            new TopMenuInfoBinder(host, data.info, infoLayout, infoIcon, infoText).bind();
        } else {
            divider.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
        }

        return this;
    }

    /** Parsed payload — layout flag, colours and the three sub-sections. */
    public static class TopMenuData {
        /**
         * When true, bind() drops the outer layout's background.
         */
        public boolean                           transparentFlag;
        /**
         * Card colour: null or empty keeps the layout default, "transparent" clears it, and
         * anything else must be a string Color.parseColor accepts.
         */
        public String                            background;
        /** Divider colour. */
        public String                            dividerColor;
        /**
         * The three slices start as empty objects, and bind() hands each to its binder as it is.
         */
        public TopMenuBinder.TopMenuItemData     header     = new TopMenuBinder.TopMenuItemData();
        public MenuListBinder.MenuData           menu       = new MenuListBinder.MenuData();
        public TopMenuInfoBinder.InfoData        info       = new TopMenuInfoBinder.InfoData();
    }

    /** Sub-binder for the top-of-menu icon + text + button. */
    public static class TopMenuBinder {

        private final SectionHost             host;
        private final TopMenuItemData item;

        public TopMenuBinder(SectionHost host, TopMenuItemData item) {
            this.host = host;
            this.item = item;
        }

        public void bind(ImageView icon, TextView text1, TextView text2, MaterialButton button) {

            // An empty icon hides the image view. Otherwise Picasso loads the resolved URL into
            // it, with no error drawable.
            if (!item.icon.isEmpty()) {
                icon.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(host.prefs.resolveUrl(item.icon))
                        .into(icon);
            } else {
                icon.setVisibility(View.GONE);
            }

            // Custom text colours are only applied outside dark theme.
            if (item.text1 != null && !item.text1.isEmpty()) {
                text1.setText(item.text1);
                text1.setVisibility(View.VISIBLE);
                // color1 styles text1 and color2 styles text2. Each applies only outside dark mode
                // and only when the string is non-empty; otherwise the text keeps its layout
                // colour.
                if (!host.prefs.isDarkMode() && item.color1 != null && !item.color1.isEmpty()) {
                    text1.setTextColor(Color.parseColor(item.color1));
                }
            } else {
                text1.setVisibility(View.GONE);
            }

            if (item.text2 != null && !item.text2.isEmpty()) {
                text2.setText(item.text2);
                text2.setVisibility(View.VISIBLE);
                if (!host.prefs.isDarkMode() && item.color2 != null && !item.color2.isEmpty()) {
                    text2.setTextColor(Color.parseColor(item.color2));
                }
            } else {
                text2.setVisibility(View.GONE);
            }

            // A null button, which parse() produces when the JSON has no button or an empty button
            // text, hides the view and returns before any click handler is set.
            if (item.button == null || item.button.text == null || item.button.text.isEmpty()) {
                button.setVisibility(View.GONE);
                return;
            }

            button.setText(item.button.text);
            button.setVisibility(View.VISIBLE);

            // Styling is skipped in dark mode or when parse() set colors to null because the JSON
            // had no colors object. Each of the three colours is applied only when non-empty, and
            // parse() turns missing keys into empty strings for this check.
            if (!host.prefs.isDarkMode() && item.button.colors != null) {
                if (!item.button.colors.background.isEmpty()) {
                    button.setBackgroundColor(Color.parseColor(item.button.colors.background));
                }
                if (!item.button.colors.border.isEmpty()) {
                    button.setStrokeColor(ColorStateList.valueOf(Color.parseColor(item.button.colors.border)));
                }
                if (!item.button.colors.textColor.isEmpty()) {
                    button.setTextColor(Color.parseColor(item.button.colors.textColor));
                }
            }

            // Without a URL the listener is cleared, which leaves the button visible but inert.
            button.setOnClickListener(item.button.url == null || item.button.url.isEmpty()
                    ? null
                    : this::onButtonClick);
        }

        private void onButtonClick(View v) {
            host.prefs.openLink(item.button.url);
        }

        /** Parsed payload — top-menu item with text + optional button. */
        public static class TopMenuItemData {
            public String           icon;
            public String           text1;
            public String           text2;
            public String           color1;
            public String           color2;
            /**
             * Starts non-null; parse() replaces it with null when there is no usable button.
             */
            public TopMenuButtonData button = new TopMenuButtonData();

            public static class TopMenuButtonData {
                public String             text;
                public String             url;
                public ButtonColors colors = new ButtonColors();

                public static class ButtonColors {
                    public String background;
                    public String border;
                    public String textColor;
                }
            }

            /** Parse {@code {icon, text: [..], button: {text, url, colors}}}. */
            public static TopMenuItemData parse(JSONObject src) throws JSONException {
                TopMenuItemData item = new TopMenuItemData();
                // icon is required, and a missing key makes getString throw JSONException.
                item.icon = src.getString("icon");

                // text must be an array. With fewer than two entries, text1 and text2 stay null
                // and bind() hides both. For example,
                // ["Hi","Name",{"colors":["#000000","#FFFFFF"]}] gives text1 "Hi" coloured #000000
                // and text2 "Name" coloured #FFFFFF.
                int textLength = src.getJSONArray("text").length();
                if (textLength >= 2) {
                    item.text1 = src.getJSONArray("text").getString(0);
                    item.text2 = src.getJSONArray("text").getString(1);

                    // A style entry is read only when the array has exactly three elements and the
                    // third is an object.
                    if (textLength == 3) {
                        Object textStyle = src.getJSONArray("text").get(2);
                        if (textStyle instanceof JSONObject) {
                            JSONObject style = (JSONObject) textStyle;
                            if (style.has("colors")) {
                                JSONArray textColors = style.getJSONArray("colors");
                                // A colors array with fewer than two entries is ignored, and both
                                // colours stay null.
                                if (textColors.length() >= 2) {
                                    item.color1 = textColors.getString(0);
                                    item.color2 = textColors.getString(1);
                                }
                            }
                        }
                    }
                }

                // A button object that is present must contain text, or getString throws; an empty
                // text counts as no button. Once the text is non-empty, url is required too.
                if (!src.has("button") || src.getJSONObject("button").getString("text").isEmpty()) {
                    item.button = null;
                    return item;
                }

                item.button.text = src.getJSONObject("button").getString("text");
                item.button.url  = src.getJSONObject("button").getString("url");

                // Without a colors object, colors becomes null and bind() skips styling. Inside
                // it, missing background, border or text keys become empty strings, and the JSON
                // key text fills textColor.
                if (src.getJSONObject("button").has("colors")) {
                    JSONObject colors = src.getJSONObject("button").getJSONObject("colors");
                    item.button.colors.background = colors.has("background")
                            ? colors.getString("background") : "";
                    item.button.colors.border = colors.has("border")
                            ? colors.getString("border") : "";
                    item.button.colors.textColor = colors.has("text")
                            ? colors.getString("text") : "";
                } else {
                    item.button.colors = null;
                }

                return item;
            }
        }
    }

    /**
     * Sub-binder for the menu items list (span-count grid).
     */
    public static class MenuListBinder {

        private final SectionHost                  host;
        private final RecyclerView     list;
        private final MenuData  data;

        public MenuListBinder(SectionHost host, RecyclerView list, MenuData data) {
            this.host = host;
            this.list = list;
            this.data = data;
        }

        public void bind() {
            // spanCount sets the grid columns. It is also passed to the adapter, together with the
            // "grid" mode and the current dark-mode flag.
            list.setLayoutManager(new GridLayoutManager(host.context, data.spanCount));
            list.setItemAnimator(new DefaultItemAnimator());

            MenuAdapter adapter = new MenuAdapter("grid", data.spanCount, host.prefs.isDarkMode());
            adapter.setOnMenuItemClickListener(this::onMenuItemClick);
            list.setAdapter(adapter);

            // Items are added one at a time after the adapter is attached to the list.
            for (MenuItem item : data.items) {
                adapter.add(item);
            }
        }

        private void onMenuItemClick(int position, MenuItem menuItem) {
            NavigationHelper.openMenuItem(host.context, false, menuItem);
        }

        /** Parsed payload — span count + menu items. */
        public static class MenuData {
            /**
             * Four columns, unless the object form of the JSON gives span_count.
             */
            public int              spanCount = 4;
            public ArrayList<MenuItem> items  = new ArrayList<>();

            /** Accepts either {@code {items: [...], span_count: N}} or a bare array. */
            public static MenuData parse(Object src) throws JSONException {
                MenuData menu = new MenuData();
                // An object must carry items and may carry span_count. A bare array is taken as
                // the items, with four columns. Any other input returns an empty menu with four
                // columns. Every element must be a JSON object, or getJSONObject throws
                // JSONException.
                if (src instanceof JSONObject) {
                    JSONObject menuJson = (JSONObject) src;
                    menu.spanCount = menuJson.has("span_count")
                            ? menuJson.getInt("span_count") : 4;
                    JSONArray items = menuJson.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        menu.items.add(MenuItem.parse(items.getJSONObject(i)));
                    }
                } else if (src instanceof JSONArray) {
                    JSONArray items = (JSONArray) src;
                    menu.spanCount = 4;
                    for (int i = 0; i < items.length(); i++) {
                        menu.items.add(MenuItem.parse(items.getJSONObject(i)));
                    }
                }
                return menu;
            }
        }
    }

    /**
     * Sub-binder for the bottom info-bar (icon + scrolling text, detail dialog on click).
     */
    public static class TopMenuInfoBinder {

        private final SectionHost        host;
        private final InfoData data;
        private final LinearLayout     layout;
        private final ImageView        iconView;
        private final TextView         textView;

        public TopMenuInfoBinder(SectionHost host, InfoData data, LinearLayout layout,
                                 ImageView iconView, TextView textView) {
            this.host      = host;
            this.data      = data;
            this.layout    = layout;
            this.iconView  = iconView;
            this.textView  = textView;
        }

        public void bind() {
            // The title is shown in bold and the message in italics, separated by four
            // non-breaking spaces. For example, title "Promo" and message "Today" become
            // <b>Promo</b> followed by the spaces and <i>Today</i>.
            String content = "<b>" + data.title + "</b>" + "&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "<i>" + data.message + "</i>";
            // The overload with flags exists from API 24 (Android N). Older versions use the
            // single-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(content));
            }
            // Selecting the TextView is what lets text with marquee ellipsizing keep scrolling;
            // without it the marquee does not start.
            textView.setSelected(true);

            // An empty icon falls back to the built-in campaign drawable.
            if (!data.icon.isEmpty()) {
                Picasso.get()
                        .load(host.prefs.resolveUrl(data.icon))
                        .into(iconView);
            } else {
                iconView.setImageResource(R.drawable.ic_baseline_campaign_24);
            }

            // The whole bar, not just the text, opens the dialog.
            layout.setOnClickListener(this::showInfoDialog);

            if (!host.prefs.isDarkMode() && data.textColor != null && !data.textColor.isEmpty()) {
                int color = Color.parseColor(data.textColor);
                textView.setTextColor(color);
                // The text colour also tints the icon, but only the built-in fallback; a loaded
                // remote icon keeps its own colours.
                if (data.icon.isEmpty()) {
                    iconView.setImageTintList(ColorStateList.valueOf(color));
                }
            }
        }

        private void showInfoDialog(View v) {
            // A fresh view and dialog are built on every tap, so nothing carries over between
            // taps.
            View childView = View.inflate(host.context, R.layout.popup_text_info_dialog, null);
            // An empty icon leaves the dialog's icon view as the layout defines it.
            if (!data.icon.isEmpty()) {
                Picasso.get()
                        .load(host.prefs.resolveUrl(data.icon))
                        .into((ImageView) childView.findViewById(R.id.infoIcon));
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(host.context);
            ((TextView) childView.findViewById(R.id.title)).setText(data.title);
            ((TextView) childView.findViewById(R.id.message)).setText(data.message);

            MaterialButton btn = childView.findViewById(R.id.button);
            btn.setText(data.button.text);

            builder.setView(childView);
            builder.setCancelable(true);
            androidx.appcompat.app.AlertDialog dialog = builder.create();

            // The button is wired once the dialog is shown.
            dialog.setOnShowListener(di -> btn.setOnClickListener(viewDialog -> {
                // The dialog is dismissed before the link opens. A null or empty url only closes
                // the dialog.
                dialog.dismiss();
                if (data.button.url != null && !data.button.url.isEmpty()) {
                    host.prefs.openLink(data.button.url);
                }
            }));

            // The window's default background is replaced with a transparent one, so only the
            // inflated view's own drawing shows.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.show();
        }

        /** Parsed payload — info bar content + button. */
        public static class InfoData {
            public String          icon;
            public String          title;
            public String          message;
            public String          textColor;
            /**
             * InfoButton starts non-null, and parse() fills both of its fields.
             */
            public InfoButton button = new InfoButton();

            public static class InfoButton {
                public String text;
                public String url;
            }

            /** Parse {@code {icon, title, message, text_color, button: {text, url}}}. */
            public static InfoData parse(JSONObject src) throws JSONException {
                // icon, title, message and a button with text and url are all required; any
                // missing key makes its getter throw JSONException. text_color is optional and
                // stays null if absent, which bind() treats as no custom colour.
                InfoData info = new InfoData();
                info.icon         = src.getString("icon");
                info.title        = src.getString("title");
                info.message      = src.getString("message");
                info.button.text  = src.getJSONObject("button").getString("text");
                info.button.url   = src.getJSONObject("button").getString("url");
                if (src.has("text_color")) {
                    info.textColor = src.getString("text_color");
                }
                return info;
            }
        }
    }
}
