/*
 * Builds a Serializable product from JSON for the adapters to display. fromJson resolves the image
 * path into a URL, formats the price into priceText once and reads the favorite flag from
 * AppPrefs, so these derived values reflect the preferences at the moment of parsing. Apart from
 * setFavorite, the object is read-only after parsing.
 */
package app.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Product implements Serializable {
    private int voucherId;
    private String productCode;
    private int providerId;
    private String providerName;
    private String name;
    private int price;
    private String priceText;
    private int status;
    private String imageUrl;
    private int shipping;
    private boolean favorite;

    /**
     * Every key is read with a get call, so a missing key or a wrong type throws JSONException and
     * no partial product is returned; "image" must be present even if it is empty.
     */
    public static Product fromJson(Context context, JSONObject json) throws JSONException {
        AppPrefs prefs = AppPrefs.getInstance(context);
        Product product = new Product();
        product.voucherId = json.getInt("id");
        product.productCode = json.getString("product_id");
        product.providerId = json.getInt("provider_id");
        product.providerName = json.getString("provider");
        product.name = json.getString("name");
        product.price = json.getInt("price");
        product.priceText = prefs.formatCurrency(product.price);
        product.status = json.getInt("status");
        product.imageUrl = prefs.resolveUrl(json.getString("image"));
        product.shipping = json.getInt("shipping");
        product.favorite = prefs.isFavorite(product.voucherId);
        return product;
    }

    /**
     * getId and getVoucherId return the same value, as do getName and getVoucherName.
     */
    public int getId() {
        return voucherId;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getName() {
        return name;
    }

    public String getVoucherName() {
        return name;
    }

    public CharSequence getProviderName() {
        return providerName;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    public int getStatus() {
        return status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getShipping() {
        return shipping;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Changes only this object's flag, not what AppPrefs reports for the voucher.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
