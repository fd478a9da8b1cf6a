/*
 * Builds the home screen from the stored main-page JSON array. onCreate reads the array and passes
 * each entry to buildSection. buildSection switches on the entry's "type", fills that section's
 * data object and returns the bound section's root view, which is appended in array order. Product
 * sections get an order target from BaseActivity2, so the pickers and order flow there serve the
 * home screen too.
 */
package com.w38s;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import apk.joytronik.com.R;

import app.adapter.SectionHost;
import app.home.sections.BannerSection;
import app.home.sections.CategorySection;
import app.home.sections.HorizontalProductSection;
import app.home.sections.RunningTextSection;
import app.home.sections.TopMenuSection;
import app.home.sections.TopMenuSection2;
import app.home.sections.VerticalProductSection;
import app.home.sections.WebViewSection;

import data.MenuItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: each entry of the stored main page, in order, becomes its section. An entry
 * whose type is unknown or whose payload cannot be read is left out.
 */
@SuppressWarnings("unchecked")
public class HomeActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calling super first sets app and context, which the rest of this method uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        LinearLayout sections = findViewById(R.id.sections);
        // The background is changed only when a colour is stored. Color.parseColor must then
        // accept the string, for example "#FFFFFF".
        if (app.getMainPageBgColor() != null) {
            sections.setBackgroundColor(Color.parseColor(app.getMainPageBgColor()));
        }

        SectionHost host = new SectionHost(this);
        JSONArray page;
        try {
            // An unreadable main page becomes an empty array, leaving the section container empty.
            page = new JSONArray(app.getMainPage());
        } catch (JSONException e) {
            page = new JSONArray();
        }
        for (int i = 0; i < page.length(); i++) {
            // Each entry has its own try, so one bad entry drops only itself. For example, if
            // entry 2 of 5 lacks a required key, sections 1 and 3 to 5 still appear.
            try {
                View section = buildSection(host, page.getJSONObject(i));
                // A null from an unknown type is skipped rather than added.
                if (section != null) sections.addView(section);
            } catch (JSONException ignored) {
            }
        }
    }

    private View buildSection(SectionHost host, JSONObject entry) throws JSONException {
        // A missing "type" throws here, and the entry is skipped by the caller.
        switch (entry.getString("type")) {
            case "top_menu_default": {
                TopMenuSection2.TopMenuData data = new TopMenuSection2.TopMenuData();
                // The opt* readers fall back to false, "" and 0, so all three keys may be absent.
                data.hideBackground = entry.optBoolean("hide_background");
                data.walletTitle = entry.optString("wallet_title");
                data.notificationCount = entry.optLong("notification_count");
                return new TopMenuSection2(host, data).bind().root;
            }
            case "top_menu": {
                TopMenuSection.TopMenuData data = new TopMenuSection.TopMenuData();
                data.transparentFlag = entry.optBoolean("transparent");
                data.background = entry.optString("background");
                data.dividerColor = entry.optString("title");
                // "top_menu" is required, while "menu" may be any value or absent. "info" stays
                // null when missing.
                data.header = TopMenuSection.TopMenuBinder.TopMenuItemData.parse(entry.getJSONObject("top_menu"));
                data.menu = TopMenuSection.MenuListBinder.MenuData.parse(entry.opt("menu"));
                data.info = entry.has("info")
                        ? TopMenuSection.TopMenuInfoBinder.InfoData.parse(entry.getJSONObject("info")) : null;
                return new TopMenuSection(host, data).bind().root;
            }
            case "banner": {
                BannerSection.BannerData data = new BannerSection.BannerData();
                JSONArray items = entry.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    BannerSection.BannerData.BannerItem item = new BannerSection.BannerData.BannerItem();
                    // "image" is required for every item, but "link" defaults to "".
                    item.imageUrl = items.getJSONObject(i).getString("image");
                    item.link = items.getJSONObject(i).optString("link");
                    data.items.add(item);
                }
                data.config = BannerSection.BannerData.BannerConfig.parse(
                        entry.has("config") ? entry.getJSONObject("config") : new JSONObject());
                return new BannerSection(host, data).attach().root;
            }
            case "category": {
                CategorySection.CategoryData data = new CategorySection.CategoryData();
                data.title = entry.optString("title");
                if (entry.has("header")) {
                    data.header.text = entry.getJSONObject("header").optString("text");
                    data.header.link = entry.getJSONObject("header").optString("link");
                } else {
                    // Without a "header" key the header is null instead of an empty text and link.
                    data.header = null;
                }
                data.config = MenuItem.MenuConfig.parse(
                        entry.has("config") ? entry.getJSONObject("config") : new JSONObject());
                // With source "products", the items list is replaced by the store's products and
                // "items" is not read. Any other source requires "items".
                if ("products".equals(data.config.getSource())) {
                    data.items = app.getProducts();
                } else {
                    JSONArray items = entry.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        data.items.add(MenuItem.parse(items.getJSONObject(i)));
                    }
                }
                return new CategorySection(host, data).bind().root;
            }
            case "running_text": {
                RunningTextSection.RunningTextData data = new RunningTextSection.RunningTextData();
                // "html" is required, while both colours default to "".
                data.html = entry.getString("html");
                data.textColor = entry.optString("text_color");
                data.backgroundColor = entry.optString("background_color");
                return new RunningTextSection(host, data).applyStyle().root;
            }
            case "products_horizontal": {
                HorizontalProductSection.HorizontalProductData data = new HorizontalProductSection.HorizontalProductData();
                data.title = entry.optString("title");
                JSONArray products = entry.getJSONArray("products");
                // Ids are added as the raw JSON values, numbers or strings as stored.
                for (int i = 0; i < products.length(); i++) data.productIds.add(products.get(i));
                // The target sends picks, submits, errors and created transactions back through
                // this activity.
                data.target = orderTarget();
                return new HorizontalProductSection(host, data).bind().root;
            }
            case "products_vertical": {
                VerticalProductSection.VerticalProductData data = new VerticalProductSection.VerticalProductData();
                data.title = entry.optString("title");
                JSONArray products = entry.getJSONArray("products");
                for (int i = 0; i < products.length(); i++) data.productIds.add(products.get(i));
                data.target = orderTarget();
                return new VerticalProductSection(host, data).bind().root;
            }
            case "webview": {
                WebViewSection.WebViewData data = new WebViewSection.WebViewData();
                // A missing "url" throws, so the entry is skipped.
                data.url = entry.getString("url");
                return new WebViewSection(host, data).load().root;
            }
            default:
                return null;
        }
    }
}
