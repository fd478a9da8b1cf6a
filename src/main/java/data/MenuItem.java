/*
 * Holds one menu entry read from server JSON, with nested MenuConfig holding the display options
 * for a whole menu. parse fills only the id, name, subtitle, image, badge, colour, type and path.
 * Every other field keeps its Java default of null, false or 0 until its own setter is called.
 * MenuConfig.parse starts from a config with defaults and replaces only the keys the JSON carries.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class MenuItem {
    private String id;
    private String name;
    private String subtitle;
    private String image;
    /**
     * Drawable resource id, 0 until setIconRes is called, since parse does not read it.
     */
    private int iconRes;
    private String badge;
    private String color;
    private String type;
    private String path;
    private String provider;
    private String voucher;
    /**
     * getPayments returns null until setPayments is called, because parse leaves this list unset.
     */
    private ArrayList<String> payments;
    /**
     * false until setUsePhoneNumber is called; parse does not read it.
     */
    private boolean usePhoneNumber;
    private String phoneNumber;
    private String customerId;
    private String phoneInputType;
    private String customerInputType;

    /**
     * optString gives an empty string, not null, for a missing key, so each of these eight fields
     * is "" when the JSON lacks it.
     */
    public static MenuItem parse(JSONObject json) throws JSONException {
        MenuItem item = new MenuItem();
        item.setId(json.optString("id"));
        item.setName(json.optString("name"));
        item.setSubtitle(json.optString("subtitle"));
        item.setImage(json.optString("image"));
        item.setBadge(json.optString("badge"));
        item.setColor(json.optString("color"));
        item.setType(json.optString("type"));
        item.setPath(json.optString("path"));
        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Writes the same field as setImage, so whichever of the two runs last decides the image.
     */
    public void setImageUrl(String imageUrl) {
        this.image = imageUrl;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public ArrayList<String> getPayments() {
        return payments;
    }

    public void setPayments(ArrayList<String> payments) {
        this.payments = payments;
    }

    /**
     * Reads the flag that only setUsePhoneNumber writes.
     */
    public boolean isUsePhoneNumber() {
        return usePhoneNumber;
    }

    public void setUsePhoneNumber(boolean usePhoneNumber) {
        this.usePhoneNumber = usePhoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPhoneInputType() {
        return phoneInputType;
    }

    public void setPhoneInputType(String phoneInputType) {
        this.phoneInputType = phoneInputType;
    }

    public String getCustomerInputType() {
        return customerInputType;
    }

    public void setCustomerInputType(String customerInputType) {
        this.customerInputType = customerInputType;
    }

    public static class MenuConfig {
        /**
         * Each initial value also serves as parse's fallback for its key, so a config parsed from
         * an empty object equals a freshly built one.
         */
        private boolean headerVisible = true;
        private boolean fullWidth = true;
        private String backgroundColor = "";
        private String strokeColor = "";
        private String textColor = "";
        private boolean dividerVisible = true;
        private String dividerColor = "";
        private int spanCount = 4;
        private String layoutType = "grid";
        private String source = "menu";
        private String tag = "";
        private String footerText = "";

        public static MenuConfig parse(JSONObject json) throws JSONException {
            MenuConfig config = new MenuConfig();
            // Only keys present in the JSON replace a default: {"span_count": 3} gives spanCount 3
            // while layoutType stays "grid" and source stays "menu".
            config.headerVisible = json.optBoolean("header_visible", config.headerVisible);
            config.fullWidth = json.optBoolean("full_width", config.fullWidth);
            config.backgroundColor = json.optString("background_color", config.backgroundColor);
            config.strokeColor = json.optString("stroke_color", config.strokeColor);
            config.textColor = json.optString("text_color", config.textColor);
            config.dividerVisible = json.optBoolean("divider_visible", config.dividerVisible);
            config.dividerColor = json.optString("divider_color", config.dividerColor);
            // optInt also accepts a numeric string such as "3", and it falls back to 4 when the
            // value is missing or cannot be read as a number.
            config.spanCount = json.optInt("span_count", config.spanCount);
            config.layoutType = json.optString("layout_type", config.layoutType);
            config.source = json.optString("source", config.source);
            config.tag = json.optString("tag", config.tag);
            config.footerText = json.optString("footer_text", config.footerText);
            return config;
        }

        public boolean isHeaderVisible() {
            return headerVisible;
        }

        public boolean isFullWidth() {
            return fullWidth;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public String getStrokeColor() {
            return strokeColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public boolean isDividerVisible() {
            return dividerVisible;
        }

        public String getDividerColor() {
            return dividerColor;
        }

        public int getSpanCount() {
            return spanCount;
        }

        public String getLayoutType() {
            return layoutType;
        }

        public String getSource() {
            return source;
        }

        public String getTag() {
            return tag;
        }

        public String getFooterText() {
            return footerText;
        }
    }
}
