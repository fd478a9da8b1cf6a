/*
 * Holds one shared object that wraps the app's default SharedPreferences and turns stored JSON
 * strings into app objects such as payments, vouchers, regions, products and checkers, keeping a
 * few values cached in fields. It also builds site and API URLs from a single base URL, maps site
 * paths to in-app Intents, and opens links in an activity, an in-app WebView or an external app.
 * applyConfig saves the server config as one JSON string under "config", and getConfig,
 * getAppConfig and the feature switches re-parse that string on each call. Callers get the object
 * through getInstance, and cached fields are filled lazily on first read; only some setters
 * refresh them.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import apk.joytronik.com.R;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.ConvertPulsaActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.MenuListPageActivity;
import com.w38s.NotificationActivity;
import com.w38s.OrderActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.EditPinActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import data.MenuItem;
import util.ApiRequest;
import util.Crypto;
import util.DatabaseHelper;
import util.ImageUtils;
import util.JsBridge;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private constructor forces callers through getInstance, so every caller shares one
 * preferences handle and one set of caches.
 */
public class AppPrefs {

    /**
     * Guards only the creation of instance in getInstance; no other method here synchronizes on
     * it.
     */
    private static final Object lock = new Object();
    /**
     * Keeps the Context passed on the first getInstance call; contexts passed on later calls are
     * ignored.
     */
    private static AppPrefs instance;
    // Hosts whose links are handled inside the app
    public static final String[] trustedHosts = {"t.me", "telegram.org", "partner-shop.example"};

    /**
     * Default shared preferences for the held context; every stored key in this class lives here.
     */
    private final SharedPreferences prefs;
    private final Context context;
    /**
     * Maps product id strings to MenuItem objects. getProduct fills it in bulk and setProducts
     * empties it.
     */
    private final HashMap productCache;
    /**
     * A null value means the field has not been loaded yet. getToken, getUsername and getPinApp
     * replace null with the stored value or "", so after the first read they stay non-null.
     * cachedHost stays null while URI parsing fails.
     */
    private String token, username, pinApp, cachedHost;
    /**
     * Lazy copy of the "validators" preference. It is null until getValidators or setValidators
     * runs, and clearValidators sets it back to null.
     */
    private JSONArray validators;
    /**
     * Built once by getPermissions and then reused for the life of the singleton.
     */
    private Permissions permissions;
    /**
     * List of Checker objects. It is null until findChecker or loadCheckers fills it from config.
     */
    private ArrayList checkers;

    /**
     * Only reached from getInstance, so it runs once per process.
     */
    private AppPrefs(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        productCache = new HashMap<>();
    }

    /**
     * Turns a touch y into a layout line: subtracts the top padding, clamps to the range [0,
     * height - bottom padding - 1], then adds the vertical scroll. For example, with top padding
     * 10, a touch at y=5 clamps to 0 and maps to the first visible line.
     */
    private int lineAtY(TextView textView, float y) {
        y = Math.max(0, y - textView.getTotalPaddingTop());
        y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
        y += textView.getScrollY();
        return textView.getLayout().getLineForVertical((int)y);
    }
    /**
     * Finds the character offset on the given line once x has been moved into content coordinates
     * by horizontalOffset.
     */
    private int offsetAtX(TextView textView, int line, float x) {
        x = horizontalOffset(textView, x);
        return textView.getLayout().getOffsetForHorizontal(line, x);
    }
    /**
     * Returns -1 before the TextView has a Layout, which is the case before it is measured.
     * Otherwise it maps the point to a line, then to a character offset on that line.
     */
    public int offsetAtPoint(TextView textView, float x, float y) {
        if (textView.getLayout() == null)
            return -1;

        int line = lineAtY(textView, y);
        return offsetAtX(textView, line, x);
    }

    /**
     * Builds an insertion-ordered map of query parameters, and the first occurrence of a key wins.
     * For example, "a=1&a=2&b" gives {a="1", b=""}. A pair that has no '=' or starts with '='
     * keeps its raw, undecoded text as the key with an empty value. When the URL has no query,
     * getQuery returns null and the split throws NullPointerException, which resolveIntent
     * catches.
     */
    public static Map parseQuery(URL url) throws UnsupportedEncodingException {
        Map query_pairs = new LinkedHashMap();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                // The ++idx steps past '=', so "a=" has nothing after it and yields "" rather than
                // a substring call at the end of the string.
                String value = idx > 0 && pair.length() > ++idx ? URLDecoder.decode(pair.substring(idx), "UTF-8") : "";
                query_pairs.put(key, value);
            }
        }
        return query_pairs;
    }

    /**
     * Same clamping as lineAtY but on the x axis. It subtracts the left padding, clamps to the
     * content width, and adds the horizontal scroll.
     */
    private float horizontalOffset(TextView textView, float x) {
        x = Math.max(0, x - textView.getTotalPaddingLeft());
        x = Math.min(textView.getWidth() - textView.getTotalPaddingRight() - 1, x);
        x += textView.getScrollX();
        return x;
    }

    /**
     * Scales to a fixed width of 252 px and keeps the aspect ratio. For example, 504x200 gives
     * ratio 2.52 and a height of round(252/2.52)=100. The false argument turns off bilinear
     * filtering.
     */
    private Bitmap scaleLogo(Bitmap bitmap) {
        int maxWidth = 252;
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        float ratio = (float)originalWidth / (float)originalHeight;
        int maxHeight = Math.round(maxWidth / ratio);
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it. startActivity throws
     * ActivityNotFoundException if no app does.
     */
    private static void openDownload(final Activity activity,
                                     final String url,
                                     final String userAgent,
                                     final String contentDisposition,
                                     final String mimeType,
                                     final long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Opens the URL in the app's WebView with the autologin extra set to true.
     */
    private void openInWebView(String url) {
        openWebView(url, true);
    }

    /**
     * Starts WebViewActivity from the singleton's stored context, passing the URL and the
     * autologin flag as extras.
     */
    private void openWebView(String url, boolean autologin) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("autologin", autologin);
        context.startActivity(intent);
    }

    /**
     * Produces the base URL by calling Crypto.transform on two constant strings. Nothing is cached
     * here, so each call recomputes it. buildUrl, buildApiUrl and getHost all depend on this
     * value.
     */
    private String getBaseUrl() {
        return Crypto.transform("8b59cb9396cd9dd1", "YzA0WKLgXGT0IYKwGRR0FILVzHi3lXLn8xgxwaOl/wJEVKTa2iJTeKvvSwdeXPcj").toString();
    }

    /**
     * Double-checked creation is not used; every call takes the lock.
     */
    public static AppPrefs getInstance(Context context) {
        synchronized (lock) {
            if (instance == null)
                instance = new AppPrefs(context);
            return instance;
        }
    }

    /**
     * Maps a site path to an Intent for a native screen, or returns null so that openLink falls
     * back to the WebView. Prefix tests run in order, so more specific prefixes must come before
     * shorter ones: "/in-app/settings/pin-app" is tested before "/in-app/settings", which would
     * otherwise catch it. An "/in-app/" path that matches nothing here falls through to the
     * standard paths below.
     */
    public Intent resolveIntent(String url, String pathname) {
        if (pathname != null) {
            // In-App Path
            if (pathname.startsWith("/in-app/")) {
                // startsWith also matches longer paths that begin with this prefix, such as a
                // trailing slash or query.
                if (pathname.startsWith("/in-app/edit-profile")) {
                    return new Intent(context, EditProfileActivity.class);
                } else if (pathname.startsWith("/in-app/convert-pulsa")) {
                    return new Intent(context, ConvertPulsaActivity.class);
                } else if (pathname.startsWith("/in-app/order-page")) {
                    try {
                        // Parses the query from the full URL. resolveUrl makes a relative link
                        // absolute so the URL constructor accepts it.
                        final Map query = parseQuery(
                            new URL(resolveUrl(url))
                        );
                        // Without a product parameter the order page cannot be built, so the
                        // method returns null and the link opens in the WebView.
                        if (query.containsKey("product")) {
                            // ORDER-PAGE
                            final Intent intent = newOrderIntent();
                            intent.putExtra("product_id", (String)query.get("product"));
                            if (query.containsKey("provider_id")) {
                                // provider_id takes precedence over provider_ids. A non-numeric
                                // provider_id throws NumberFormatException, which the catch below
                                // turns into null for the whole link.
                                intent.putExtra("provider_id", Integer.parseInt((String)query.get("provider_id")));
                            } else if (query.containsKey("provider_ids")) {
                                try {
                                    // parseQuery has already decoded the value once, so this is a
                                    // second decode. For example, "%252C" in the link becomes
                                    // "%2C" and then ",".
                                    intent.putExtra(
                                        "provider_ids",
                                        URLDecoder.decode((String)query.get("provider_ids"), StandardCharsets.UTF_8.name())
                                    );
                                } catch (UnsupportedEncodingException ex) {
                                    // Keeps the once-decoded value if the second decode throws.
                                    intent.putExtra("provider_ids", (String)query.get("provider_ids"));
                                }
                            }
                            if (query.containsKey("phone")) {
                                intent.putExtra("phone", (String)query.get("phone"));
                            }
                            if (query.containsKey("customer_id")) {
                                intent.putExtra("customer_id", (String)query.get("customer_id"));
                            }
                            if (query.containsKey("voucher_id")) {
                                intent.putExtra("voucher_id", (String)query.get("voucher_id"));
                            }
                            if (query.containsKey("background_color")) {
                                // Store as is
                                intent.putExtra("attr_background_color", (String)query.get("background_color"));
                            }
                            if (query.containsKey("icon")) {
                                // Store as is
                                intent.putExtra("attr_icon", (String)query.get("icon"));
                            }
                            // Any value other than "0" or "false" becomes true, including an empty
                            // value, so "?circle_icon=" gives true.
                            if (query.containsKey("circle_icon")) {
                                // Convert into boolean
                                final boolean circle =
                                    !Objects.equals(query.get("circle_icon"), "0") &&
                                    !Objects.equals(query.get("circle_icon"), "false");
                                intent.putExtra("attr_circle_icon", circle);
                            }
                            // Uses the same rule as circle_icon: only "0" and "false" turn the
                            // icon off.
                            if (query.containsKey("show_icon")) {
                                // Convert into boolean
                                final boolean show =
                                    !Objects.equals(query.get("show_icon"), "0") &&
                                    !Objects.equals(query.get("show_icon"), "false");
                                intent.putExtra("attr_show_icon", show);
                            }
                            if (query.containsKey("title")) {
                                // Store as is
                                intent.putExtra("attr_title", (String)query.get("title"));
                            }
                            return intent;
                        }
                        return null;
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException
                            | NumberFormatException e) {
                        return null;
                    }
                } else if (pathname.startsWith("/in-app/share")) {
                    // A share link needs a "message" parameter. Without one, or on a parse error,
                    // the method returns null.
                    try {
                        final Map query = parseQuery(
                            new URL(resolveUrl(url))
                        );
                        if (query.containsKey("message")) {
                            final Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, (String)query.get("message"));
                            intent.setType("text/plain");
                            // Wraps the send intent in a chooser. When no "title" parameter is
                            // given, the chooser title is null and the system default is used.
                            return Intent.createChooser(
                                intent,
                                query.containsKey("title") ? (CharSequence)query.get("title") : null
                            );
                        }
                        return null;
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException e) {
                        return null;
                    }
                } else if (pathname.startsWith("/in-app/favorites")) {
                    return new Intent(context, FavoritesActivity.class);
                } else if (pathname.startsWith("/in-app/settings/change-password")) {
                    return new Intent(context, PasswordActivity.class);
                } else if (pathname.startsWith("/in-app/settings/pin-app")) {
                    return new Intent(context, PinAppActivity.class)
                        .putExtra("action", "pin-app");
                } else if (pathname.startsWith("/in-app/settings/pin-trx")) {
                    return new Intent(context, PinTrxActivity.class)
                        .putExtra("action", "pin-trx");
                } else if (pathname.startsWith("/in-app/settings/edit-pin")) {
                    return new Intent(context, EditPinActivity.class)
                        .putExtra("action", "edit-pin");
                } else if (pathname.startsWith("/in-app/settings")) {
                    return new Intent(context, SettingsActivity.class);
                }

                // The slug is optional, so "/in-app/menu-list-page/" matches with group(1) null
                // and that null is passed as the "id" extra. Uppercase or other characters do not
                // match, and the path falls through to the standard paths.
                Pattern r = Pattern.compile("^/in-app/menu-list-page/([-a-z0-9]+)?$");
                Matcher m = r.matcher(pathname);
                if (m.matches()) {
                    return new Intent(context, MenuListPageActivity.class)
                        .putExtra("id", m.group(1));
                }
            }

            // Standard Path
            if (pathname.startsWith("/user/login")) {
                return new Intent(context, LoginActivity.class);
            } else if (pathname.startsWith("/user/forgot-password")) {
                // This is the top-level PasswordActivity, a different class from the settings
                // PasswordActivity used for "/in-app/settings/change-password".
                return new Intent(context, com.w38s.PasswordActivity.class);
            } else if (pathname.startsWith("/faq")) {
                return new Intent(context, FaqActivity.class);
            } else if (pathname.startsWith("/akun/verifikasi")) {
                return new Intent(context, VerificationsActivity.class);
            } else if (pathname.startsWith("/akun/profil") || pathname.startsWith("/user/logout")) {
                // The logout path also opens the account screen, alongside the profile path.
                return new Intent(context, AccountActivity.class);
            } else if (pathname.startsWith("/akun/riwayat-saldo")) {
                return new Intent(context, BalanceActivity.class);
            } else if (pathname.startsWith("/akun/notifikasi")) {
                return new Intent(context, NotificationActivity.class);
            } else if (pathname.startsWith("/akun/transfer-saldo")) {
                return new Intent(context, BalanceActivity.class).putExtra("transfer", true);
            } else if (pathname.equals("/akun/deposit")) {
                // Requires an exact match. When the config has no "deposit_url" or it is empty,
                // the native deposit screen opens. Otherwise the configured URL opens in
                // WebViewActivity without the autologin extra.
                if (getConfig("deposit_url", "").toString().isEmpty()) {
                    return newDepositIntent();
                } else {
                    return new Intent(context, WebViewActivity.class).putExtra("url", getConfig("deposit_url", "").toString());
                }
            } else if (pathname.equals("/akun/riwayat-transaksi")) {
                // Requires an exact match, so a path with a trailing slash falls through and
                // returns null.
                return new Intent(context, TransactionsActivity.class).putExtra("transfer", true);
            } else if (pathname.startsWith("/akun/pengaturan")) {
                return new Intent(context, SettingsActivity.class);
            } else if (pathname.startsWith("/akun/contact-us")) {
                return new Intent(context, ContactUsActivity.class);
            } else if (pathname.startsWith("/testimonial")) {
                return new Intent(context, TestimonialActivity.class);
            } else if (pathname.startsWith("/blog")) {
                // "/blog/" with no slug matches, with a null slug. A deeper path such as
                // "/blog/a/b" does not match and opens the blog list.
                Pattern r = Pattern.compile("^/blog/([-a-z0-9]+)?$");
                Matcher m = r.matcher(pathname);
                if (m.matches()) {
                    return new Intent(context, BlogSinglePostActivity.class)
                        .putExtra("slug", m.group(1));
                } else {
                    return new Intent(context, BlogActivity.class);
                }
            } else if (pathname.equals("/")) {
                return new Intent(context, HomeActivity.class);
            } else if (pathname.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
                // Splits the whole path on '-' and takes the last piece as the numeric product id.
                // For example, a last segment "paket-data-1234" yields "1234" and then 1234. If
                // that last piece is not an integer, the method returns null and the link opens in
                // the WebView.
                String[] arr = pathname.split("-");
                final Intent intent = new Intent(context, ProductDetailsActivity.class);
                try {
                    intent.putExtra("id", Integer.valueOf(arr[arr.length - 1]));
                } catch (NumberFormatException e) {
                    return null;
                }
                return intent;
            }
        }
        return null;
    }

    /**
     * Stores the raw array; getPayments parses it into Payment objects.
     */
    public void setPayments(JSONArray payments) {
        getPrefs().edit().putString("payments", payments.toString()).apply();

    }

    /**
     * Stored as a string, so it is parsed back here; "0" is the value when nothing has been saved.
     */
    public long getLastConfirmPayment() {
        return Long.parseLong(prefs.getString("last_confirm_payment", "0"));
    }

    /**
     * Writes the cache field and the preference together, so getPinApp returns the new PIN without
     * reading prefs.
     */
    public void setPinApp(String pin) {
        pinApp = pin;
        prefs.edit().putString("pin_app", pin).apply();
    }

    /**
     * Returns null when nothing is stored, the key is absent or the JSON fails to parse. A stored
     * empty array gives an empty list, so callers can tell "never saved" apart from "saved but
     * empty".
     */
    public ArrayList getLastNumbers(String key) {
        String str = prefs.getString("last_numbers", null);
        if (str != null) {
            try {
                JSONObject obj = new JSONObject(str);
                if (obj.has(key)) {
                    ArrayList numbers = new ArrayList();
                    JSONArray arr = obj.getJSONArray(key);
                    for (int i = 0; i < arr.length(); i++) {
                        numbers.add(arr.getString(i));
                    }
                    return numbers;
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Merges into the stored object under id, replacing that id's previous array and keeping the
     * other ids. If JSON handling throws, nothing is written.
     */
    public void saveVouchers(String id, JSONArray vouchers) {
        String str = getPrefs().getString("vouchers", null);
        try {
            JSONObject obj = (str == null) ? new JSONObject() : new JSONObject(str);
            obj.put(id, vouchers);
            getPrefs().edit().putString("vouchers", obj.toString()).apply();
        } catch (JSONException e) {
        }
    }

    public long getLastSendFeedback() {
        // Same string-encoded long pattern as getLastConfirmPayment.
        return Long.parseLong(prefs.getString("last_send_feedback", "0"));
    }

    public void setProductLayout(String layout) {
        prefs.edit().putString("product_layout", layout).apply();
    }

    public void setRegional(JSONArray regional) {
        getPrefs().edit().putString("regional", regional.toString()).apply();
    }

    /**
     * Prefers "logo" and, when max is 1, scales it to 252 px wide. It falls back to "print_logo",
     * which is never scaled, and returns null when neither is stored.
     */
    public Bitmap getLogo(int max) {
        String base64 = getPrefs().getString("logo", null);
        if (base64 != null) {
            Bitmap logo = ImageUtils.decodeBitmap(base64);
            return (max == 1 ? scaleLogo(logo) : logo);
        } else {
            base64 = getPrefs().getString("print_logo", null);
            if (base64 != null) {
                return ImageUtils.decodeBitmap(base64);
            } else {
                return null;
            }
        }
    }

    public void setShowProductImage(boolean show) {
        getPrefs().edit().putBoolean("show_product_image", show).apply();
    }

    /**
     * Null when the config had no usable colour, because applyConfig then removes this key.
     */
    public String getMainPageBgColor() {
        return prefs.getString("main_page_bgcolor", null);
    }

    /**
     * Merges the given id-to-description pairs into the stored object, so a new value for an
     * existing key replaces the old one. Each pair is also printed to standard output. A JSON
     * error leaves the stored value unchanged.
     */
    public void saveVouchersDescription(Map vouchers) {
        String str = getPrefs().getString("vouchers_description", "{}");
        try {
            JSONObject obj = new JSONObject(str);
            Iterator it = vouchers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                System.out.println((String)entry.getKey() + " = " + (String)entry.getValue());
                if (obj.has((String)entry.getKey())) {
                    obj.remove((String)entry.getKey());
                }
                obj.put((String)entry.getKey(), entry.getValue());
            }
            getPrefs().edit().putString("vouchers_description", obj.toString()).apply();
        } catch (JSONException e) {
        }
    }

    public String getMainPage() {
        // Returns the stored JSON text as is, and "[]" when the main page was never saved.
        return getPrefs().getString("main_page", "[]");
    }

    public void setSort(boolean sort) {
        prefs.edit().putBoolean("sort", sort).apply();
    }

    public void setToken(String token) {
        this.token = token;
        prefs.edit().putString("token", token).apply();
    }

    public void setUsername(String username) {
        this.username = username;
        prefs.edit().putString("username", username).apply();
    }

    public Intent newOrderIntent() {
        return new Intent(context, OrderActivity.class);
    }

    public void setValidators(JSONArray validators) {
        this.validators = validators;
        getPrefs().edit().putString("validators", validators.toString()).apply();
    }

    public int getMaxPinLength() {
        // For one hard-coded host the limit is always 6. Otherwise it uses the config value
        // "max_pin_length", or 4 when that key is absent.
        return  (getHost().equals("reseller.example")) ? 6 : (int)getConfig("max_pin_length", 4);
    }

    /**
     * Each element must have id, name, template, rate, round and disabled. A missing one throws
     * JSONException, which ends the loop and returns the payments parsed so far.
     */
    public ArrayList getPayments() {
        ArrayList list = new ArrayList();
        String str = getPrefs().getString("payments", "[]");
        try {
            JSONArray arr = new JSONArray(str);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Payment payment = new Payment();
                payment.setId(obj.getString("id"));
                payment.setName(obj.getString("name"));
                payment.setTemplate(obj.getString("template"));
                payment.setRate(obj.getInt("rate"));
                payment.setRound(obj.getInt("round"));
                // confirm_button defaults to true when absent. A payment is enabled when disabled
                // is false.
                payment.setConfirmButton(!obj.has("confirm_button") || obj.getBoolean("confirm_button"));
                payment.setEnabled(!obj.getBoolean("disabled"));
                list.add(payment);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    public void loadHtmlContent(Activity activity, WebView webView, String html) {
        configureWebView(activity, webView);
        webView.loadDataWithBaseURL(
            "file:///android_asset/",
            "<!DOCTYPE html>" +
                "<html lang=\"en\">" +
                    "<head>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                        "<link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\">" +
                        "<style type=\"text/css\">" +
                            "@font-face{" +
                                "font-family: 'OpenSans-Regular'; " +
                                "src: url('file:///android_asset/" + activity.getString(R.string.font) + "');" +
                            "}*{" +
                                "font-family: 'OpenSans-Regular';" +
                            "}" +
                        "</style>" +
                    "</head>" +
                    "<body>" +
                        "<div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">" + html + "</div>" +
                    "</body>" +
                "</html>",
            "text/html", "UTF-8", null
        );
    }

    /**
     * Built on first call from the "permissions" entry of custom_messages, with an empty object as
     * default. Later config changes do not rebuild it.
     */
    public Permissions getPermissions() {
        if (permissions != null)
            return permissions;
        permissions = new Permissions(context, (JSONObject)getInstance(context).getCustomMessage("permissions", new JSONObject()));
        return permissions;
    }

    /**
     * Turns JavaScript on, replaces the user agent with the literal "WebView", and exposes a
     * JsBridge to page scripts under the name "w38s". Any page later loaded into this view can
     * call that bridge.
     */
    public void configureWebView(Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString("WebView");

        // Enable Javascript Interface
        webView.addJavascriptInterface(new JsBridge(activity), "w38s");

        // Downloads are opened in an external app
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            openDownload(activity, url, userAgent, contentDisposition, mimeType, contentLength);
        });

        // Force Dark
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // This block runs only when the WebView supports FORCE_DARK. It follows the system
            // night mode. On API 29 (Q) and above it toggles algorithmic darkening if that feature
            // is available, and below that it sets force dark on or off.
            switch (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
                        }
                    } else {
                        WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                    }
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false);
                        }
                    } else {
                        WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
                    }
                    break;
            }
        }
    }

    /**
     * Returns "" when no PIN has been saved, and caches the value after the first read.
     */
    public String getPinApp() {
        if (pinApp != null)
            return pinApp;
        pinApp = prefs.getString("pin_app", "");
        return pinApp;
    }

    /**
     * Only one paper size is offered.
     */
    public String[] getPrintPaperSizes() {
        return new String[] { "58mm" };
    }

    /**
     * First looks for a voucher with a matching numeric id and a "description" inside the stored
     * vouchers for product id. If there is no match or a JSON error occurs, it falls back to the
     * separate "vouchers_description" map keyed by voucher id.
     */
    public String getVoucherDescription(String id, int voucherId) {
        String str = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject obj = new JSONObject(str);
            if (obj.has(id)) {
                JSONArray arr = obj.getJSONArray(id);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject voucher = arr.getJSONObject(i);
                    if (voucher.getInt("id") == voucherId && voucher.has("description"))
                        return voucher.getString("description");
                }
            }
        } catch (JSONException e) {
        }
        return getStoredVoucherDescription(voucherId);
    }

    public String getProductLayout() {
        // "list" is the default layout when the user never chose one.
        return prefs.getString("product_layout", "list");
    }

    /**
     * Two columns only when the layout is "grid" and full is true; every other case gives a single
     * column.
     */
    public GridLayoutManager createLayoutManager(boolean full) {
        if (getProductLayout().equals("grid")) {
            if (full)
                return new GridLayoutManager(context, 2);
            else
                return new GridLayoutManager(context, 1);
        } else {
            return new GridLayoutManager(context, 1);
        }
    }

    /**
     * With a null id it collects vouchers from every stored product id. With an id that is not
     * stored it returns an empty list. A JSON error partway through returns what was collected up
     * to that point.
     */
    public ArrayList getVouchers(String id) {
        ArrayList list = new ArrayList();
        String str = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject obj = new JSONObject(str);
            if (id != null && !obj.has(id))
                return list;
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (id != null && !id.equals(key))
                    continue;
                JSONArray arr = obj.getJSONArray(key);
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject voucher = arr.getJSONObject(j);
                    list.add(Product.fromJson(context, voucher));
                }
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Keeps only products whose id, as a string, is a key of vouchers. For example, a key "17"
     * keeps the product with id 17. A null map returns the list unfiltered.
     */
    public ArrayList getVouchersFiltered(String id, LinkedHashMap vouchers) {
        ArrayList list = getVouchers(id);
        if (vouchers == null)
            return list;
        ArrayList filtered = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            if (vouchers.containsKey(String.valueOf(((Product)list.get(i)).getId())))
                filtered.add(list.get(i));
        }
        return filtered;
    }

    /**
     * Each region needs id, name and a cities array, and each city needs id, name and postal_code.
     * The first missing field stops parsing and returns the regions completed so far.
     */
    public ArrayList getRegional() {
        ArrayList regional = new ArrayList();
        String str = getPrefs().getString("regional", "[]");
        try {
            JSONArray arr = new JSONArray(str);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                JSONArray citiesArray = obj.getJSONArray("cities");
                ArrayList cities = new ArrayList();
                for (int j = 0; j < citiesArray.length(); j++) {
                    JSONObject cityJson = citiesArray.getJSONObject(j);
                    City city = new City();
                    city.setId(cityJson.getInt("id"));
                    city.setName(cityJson.getString("name"));
                    city.setPostalCode(cityJson.getInt("postal_code"));
                    cities.add(city);
                }
                Region region = new Region();
                region.setId(obj.getInt("id"));
                region.setName(obj.getString("name"));
                region.setCities(cities);
                regional.add(region);
            }
        } catch (JSONException e) {
        }
        return regional;
    }

    /**
     * Returns null when the voucher id has no stored description or the stored JSON fails to
     * parse.
     */
    public String getStoredVoucherDescription(int voucherId) {
        String str = getPrefs().getString("vouchers_description", "{}");
        try {
            String id = String.valueOf(voucherId);
            JSONObject obj = new JSONObject(str);
            if (obj.has(id))
                return obj.getString(id);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * With a null pathname it returns the bare base URL. For example, "faq" and "/faq" both give
     * base + "/faq".
     */
    public String buildUrl(String pathname) {
        if (pathname != null) {
            // Append leading slash if missing
            if (pathname.startsWith("/"))
                return getBaseUrl() + pathname;
            else
                return getBaseUrl() + "/" + pathname;
        } else {
            return getBaseUrl();
        }
    }

    /**
     * Returns "" when no token has been stored, and caches it after the first read.
     */
    public String getToken() {
        if (token != null)
            return token;
        token = prefs.getString("token", "");
        return token;
    }

    /**
     * Bundles several named and indexed sub-requests into one POST to the API "get" endpoint, on
     * top of the standard auth parameters. The transaction id goes into both the testimonial and
     * the transaction_details requests.
     */
    public void requestTransactionDetails(ApiRequest api, int transactionId, ApiRequest.ApiCallback callback) {
        Map params = buildRequestParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][product_choices_support]", "1");
        api.post(buildApiUrl("get"), params, callback);
    }

    public String getUsername() {
        // Same lazy pattern as getToken: "" when nothing is stored.
        if (username != null)
            return username;
        username = prefs.getString("username", "");
        return username;
    }

    /**
     * Leaves the URL unchanged if it already contains the ui_mode pair. Otherwise it adds the pair
     * with "?" or "&". For example, "/page" becomes "/page?ui_mode=light" and "/page?a=1" becomes
     * "/page?a=1&ui_mode=light".
     */
    public String appendUiMode(String url) {
        String ui = "ui_mode=" + (isDarkMode() ? "dark" : "light");
        if (url.contains(ui))
            return url;
        return url + (url.contains("?") ? "&" : "?") + ui;
    }

    /**
     * Parses the stored array once and caches it. Invalid JSON gives an empty array, which is also
     * cached.
     */
    public JSONArray getValidators() {
        if (validators != null)
            return validators;
        String str = getPrefs().getString("validators", "[]");
        try {
            validators = new JSONArray(str);
        } catch (JSONException e) {
            validators = new JSONArray();
        }
        return validators;
    }

    public void clearProducts() {
        // Removes only the stored product JSON.
        getPrefs().edit().remove("products").apply();
    }

    /**
     * Returns true when context or the array is null, or when no permissions are passed. Otherwise
     * it returns false at the first permission that is not granted.
     */
    public boolean hasPermissions(String... permissions) {
        if (context == null || permissions == null)
            return true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    public boolean isDarkMode() {
        // Always false, so buildRequestParams and appendUiMode always send "light".
        return false;
    }

    public void clearVouchersDescription() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    public boolean shouldShowProductImageButton() {
        // Reads the config flag on each call; true when the key is absent.
        return (boolean)getConfig("show_hide_product_image_button", true);
    }

    /**
     * Resets the cache as well, so the next getValidators reads the now-missing key and gets an
     * empty array.
     */
    public void clearValidators() {
        validators = null;
        getPrefs().edit().remove("validators").apply();
    }

    /**
     * Counts rows in the favorites table whose voucher_id equals the argument, and any non-zero
     * count means the voucher is a favorite. It opens a fresh helper and closes the database on
     * each call.
     */
    public boolean isFavorite(int voucherId) {
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        boolean isFavorite = DatabaseUtils.queryNumEntries(readableDatabase, "favorites",  "voucher_id=" + voucherId, null) != 0;
        readableDatabase.close();
        return isFavorite;
    }

    /**
     * The server config can force images off. The user's own preference counts only when the
     * config allows images, and both default to true.
     */
    public boolean shouldShowProductImage() {
        if ((boolean)getConfig("show_product_image", true)) {
            return prefs.getBoolean("show_product_image", true);
        } else {
            return false;
        }
    }

    public boolean isSorted() {
        // Sorting is on by default.
        return prefs.getBoolean("sort", true);
    }

    /**
     * Base64-encodes the FCM token and the email with NO_WRAP, URI-encodes each, and passes them
     * as the t and e query parameters of the register page. The page opens with autologin false.
     */
    public void registerUser(String email) {
        openWebView(Uri.parse(buildUrl(
            "user/register?t=" + Uri.encode(Base64.encodeToString(getFcmToken().getBytes(), Base64.NO_WRAP))
            + "&e=" + Uri.encode(Base64.encodeToString(email.getBytes(), Base64.NO_WRAP))
        )).toString(), false);
    }

    public boolean isOptionalFeatureOn() {
        // Always returns false.
        return false;
    }

    /**
     * In the Indonesian locale the decimal separator is a comma, so a whole amount ends in ",00",
     * which is removed. A fractional amount such as 1.5 keeps its ",50".
     */
    public String formatCurrency(double amount) {
        return NumberFormat.getCurrencyInstance(new Locale("in", "ID"))
                .format(amount)
                .replace(",00", "");
    }

    public boolean isOtherFeatureOn() {
        // Always returns false.
        return false;
    }

    /**
     * Same slash handling as buildUrl but under "/api/v2". For example, "get" gives base +
     * "/api/v2/get".
     */
    public String buildApiUrl(String pathname) {
        if (pathname != null) {
            // Append leading slash if missing
            if (pathname.startsWith("/"))
                return getBaseUrl() + "/api/v2" + pathname;
            else
                return getBaseUrl() + "/api/v2/" + pathname;
        } else {
            return getBaseUrl() + "/api/v2";
        }
    }

    /**
     * Re-parses the stored config on every call. It returns defValue when the key is absent or the
     * stored string is not valid JSON.
     */
    public Object getAppConfig(String key, Object defValue) {
        try {
            String data = prefs.getString("config", new JSONObject().toString());
            JSONObject json = new JSONObject(data);
            if (json.has(key)) {
                return json.get(key);
            }
        } catch (JSONException e) {
        }
        return defValue;
    }

    public void openLink(String url) {
        url = resolveUrl(url);
        try {
            final URI uri = new URI(url.toLowerCase());
            final String host = uri.getHost();
            final Intent intent;
            if (host != null && (host.replaceFirst("www.", "").equals(getHost())
                || Arrays.asList(trustedHosts).contains(host.replaceFirst("www.", "")))
            ) {
                if (uri.getPath() != null) {
                    // Passes the original URL, so query values keep their case, while the path
                    // used for matching is lowercased.
                    intent = resolveIntent(url, uri.getPath().toLowerCase());
                    if (intent == null) {
                        openInWebView(url); return;
                    }
                } else {
                    openInWebView(url); return;
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            context.startActivity(intent);
        } catch (URISyntaxException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * The username and token go into the query as they are. The redirect target is made absolute,
     * Base64-encoded with NO_WRAP and then URI-encoded so it survives as one parameter.
     */
    public String buildAutoLoginUrl(String url) {
        return buildApiUrl("autologin?auth_username=" + getUsername() + "&auth_token=" + getToken()
            + "&redirect=" + Uri.encode(Base64.encodeToString(resolveUrl(url).getBytes(), Base64.NO_WRAP)));
    }

    /**
     * Returns an empty list when no products are stored. Each item needs id, name, image and the
     * labels provider and voucher, and a missing one ends parsing with the items built so far.
     * use_phone_number defaults to true, while payments, the phone and customer labels, and input
     * types are optional.
     */
    public ArrayList getProducts() {
        ArrayList list = new ArrayList();
        String products = getPrefs().getString("products", null);
        if (products == null) {
            return list;
        }
        try {
            JSONArray arr = new JSONArray(products);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                JSONObject labels = obj.getJSONObject("labels");
                MenuItem item = new MenuItem();
                item.setId(obj.getString("id"));
                item.setName(obj.getString("name"));
                item.setImage(obj.getString("image"));
                item.setProvider(labels.getString("provider"));
                item.setVoucher(labels.getString("voucher"));
                if (obj.has("payments")) {
                    ArrayList payments = new ArrayList();
                    JSONArray paymentsArray = obj.getJSONArray("payments");
                    for (int j = 0; j < paymentsArray.length(); j++) {
                        payments.add(paymentsArray.getString(j));
                    }
                    item.setPayments(payments);
                }
                item.setUsePhoneNumber(!obj.has("use_phone_number") || obj.getBoolean("use_phone_number"));
                if (labels.has("phone_number"))
                    item.setPhoneNumber(labels.getString("phone_number"));
                if (labels.has("customer_id"))
                    item.setCustomerId(labels.getString("customer_id"));
                if (obj.has("input_types")) {
                    if (obj.getJSONObject("input_types").has("phone_number")) {
                        item.setPhoneInputType(obj.getJSONObject("input_types").getString("phone_number"));
                    }
                    if (obj.getJSONObject("input_types").has("customer_id")) {
                        item.setCustomerInputType(obj.getJSONObject("input_types").getString("customer_id"));
                    }
                }
                list.add(item);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * On a cache miss it parses all stored products into the cache, not just the requested one. If
     * the id is still absent it returns null, so repeated lookups of an unknown id re-parse the
     * stored products each time.
     */
    public MenuItem getProduct(String id) {
        if (!productCache.containsKey(id)) {
            ArrayList products = getProducts();
            for (int i = 0; i < products.size(); i++) {
                MenuItem product = (MenuItem)products.get(i);
                productCache.put(product.getId(), product);
            }
            if (!productCache.containsKey(id)) {
                return null;
            }
        }
        return (MenuItem)productCache.get(id);
    }

    /**
     * Exposes the shared preferences so callers can read or write keys this class does not wrap.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns the same object as getPrefs.
     */
    public SharedPreferences getPreferences() {
        return getPrefs();
    }

    /**
     * Returns a new map from buildRequestParams, so callers may add entries to it.
     */
    public Map getAuthParams() {
        return buildRequestParams();
    }

    /**
     * Delegates to buildApiUrl.
     */
    public String apiUrl(String pathname) {
        return buildApiUrl(pathname);
    }

    /**
     * Delegates to openLink.
     */
    public void openUrl(String url) {
        openLink(url);
    }

    public void setPassword(String password) {
        // Stored as a plain string under "password".
        prefs.edit().putString("password", password).apply();
    }

    /**
     * Loads the checkers on first use. It returns the first checker, in config order, whose second
     * value equals length1 or whose third value equals length2. For example, with length1=12 and a
     * checker (second=12, third=9), that checker is returned whatever length2 is.
     */
    public Checker findChecker(int length1, int length2) {
        if (checkers == null) {
            checkers = loadCheckers();
        }
        for (Object obj : checkers) {
            Checker checker = (Checker)obj;
            if (length1 == checker.getSecond() || length2 == checker.getThird()) {
                return checker;
            }
        }
        return null;
    }

    public String resolveUrl(String url) {
        // If contains http:// or https://
        // then assume that it's full url
        return url.contains("http://") || url.contains("https://") ? url : buildUrl(url);
    }

    /**
     * Every checker shares the request name from "checker_request_name", which defaults to
     * "customer_info". Each config entry is an array [value, second, third, optional fourth]. A
     * malformed entry is skipped alone, without stopping the loop. The result replaces the cached
     * list.
     */
    public ArrayList loadCheckers() {
        String name = (String)getConfig("checker_request_name", "customer_info");
        JSONArray arr = (JSONArray)getConfig("checkers", new JSONArray());
        ArrayList list = new ArrayList();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONArray json = arr.getJSONArray(i);
                list.add(
                    new Checker()
                    .setRequestName(name)
                    .setValue(json.getString(0))
                    .setSecond(json.getInt(1))
                    .setThird(json.getInt(2))
                    .setFourth(json.length() > 3 ? json.getString(3) : null)
                );
            } catch (JSONException e) {
            }
        }
        checkers = list;
        return checkers;
    }

    public void setProducts(JSONArray products) {
        // Clearing the cache after saving makes the next getProduct re-parse the new list instead
        // of returning stale items.
        getPrefs().edit().putString("products", products.toString()).apply();
        productCache.clear();
    }

    /**
     * Re-parses the stored "config" string on every call. It returns defValue for a missing key or
     * unparseable data, and callers cast the returned Object to the type they expect.
     */
    public Object getConfig(String key, Object defValue) {
        try {
            String data = prefs.getString("config", new JSONObject().toString());
            JSONObject json = new JSONObject(data);
            if (json.has(key)) {
                return json.get(key);
            }
        } catch (JSONException e) {

        }
        return defValue;
    }

    /**
     * Expects result.config.results. A config without "results" throws JSONException to the caller
     * before anything is saved. The background colour is kept under its own key, or removed when
     * empty or absent. The pref_use_pin_trx switch is reset to false each time a config arrives.
     * With no config, a minimal object holding only custom_contact_list=false is stored.
     */
    public void applyConfig(JSONObject result) throws JSONException {
        if (result.has("config")) {
            JSONObject config = result.getJSONObject("config")
                .getJSONObject("results");
            // Custom contact list defaults to off
            if (!config.has("custom_contact_list"))
                config.put("custom_contact_list", false);
            // Store as is
            getPrefs().edit().putString("config", config.toString()).apply();
            if (config.has("main_page_bgcolor") && !config.getString("main_page_bgcolor").isEmpty()) {
                setMainPageBgColor(config.getString("main_page_bgcolor"));
            } else {
                setMainPageBgColor(null);
            }
            getPrefs().edit().putBoolean("pref_use_pin_trx", false).apply();
        } else {
            JSONObject config = new JSONObject()
                .put("custom_contact_list", false);
            getPrefs().edit().putString("config", config.toString()).apply();
            setMainPageBgColor(null);
        }
    }

    public Object getCustomMessage(String key, Object defValue) {
        // Looks up the "custom_messages" object inside the stored config, defaulting to an empty
        // object.
        JSONObject messages = (JSONObject)getAppConfig("custom_messages", new JSONObject());
        if (messages.has(key)) {
            try {
                return messages.get(key);
            } catch (JSONException e) {
                return defValue;
            }
        }
        return defValue;
    }

    public void setFcmToken(String token) {
        // registerUser and buildRequestParams both read this token.
        prefs.edit().putString("fcm_token", token).apply();
    }

    public void setLastConfirmPayment(long lastConfirmPayment) {
        // Stored as a string, and read back with Long.parseLong in getLastConfirmPayment.
        prefs.edit().putString("last_confirm_payment", String.valueOf(lastConfirmPayment)).apply();
    }

    /**
     * Builds a new mutable map for each request. If the package lookup fails, the version fields
     * stay "". Location values come from preferences, defaulting to "" and 0. ui_mode follows
     * isDarkMode, and the seven c_ flags are always "0".
     */
    public Map buildRequestParams() {
        String versionCode = "";
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        Map params = new HashMap();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        params.put("app_version_code", versionCode);
        params.put("app_version_name", versionName);
        params.put("app_reg_id", getFcmToken());
        params.put("longitude", prefs.getString("longitude", ""));
        params.put("latitude", prefs.getString("latitude", ""));
        params.put("location_updated", String.valueOf(prefs.getLong("location_updated", 0)));
        params.put("ui_mode", isDarkMode() ? "dark" : "light");
        params.put("c_rswa", "0");
        params.put("c_rswe", "0");
        params.put("c_rswa_e", "0");
        params.put("c_gg", "0");
        params.put("c_rc", "0");
        params.put("c_pn", "0");
        params.put("c_h2w", "0");
        return params;
    }

    /**
     * Puts value first, then appends older entries that differ from it until the list reaches 10.
     * For example, history [a,b,c] plus b gives [b,a,c]. A JSON error leaves the history
     * unchanged.
     */
    public void addLastNumber(String key, String value) {
        String str = prefs.getString("last_numbers", "{}");
        try {
            JSONObject obj = new JSONObject(str);
            JSONArray arr = new JSONArray();
            arr.put(value);
            if (obj.has(key)) {
                JSONArray history = obj.getJSONArray(key);
                for (int i = 0; i < history.length(); i++) {
                    if (arr.length() < 10 && !history.getString(i).equals(value))
                        arr.put(history.getString(i));
                }
            }
            obj.put(key, arr);
            prefs.edit().putString("last_numbers", obj.toString()).apply();
        } catch (JSONException e) {
        }
    }

    public Intent newDepositIntent() {
        return new Intent(context, DepositActivity.class);
    }

    /**
     * Replaces the key's list with the given values. Unlike addLastNumber, it neither caps nor
     * deduplicates.
     */
    public void setLastNumbers(String key, ArrayList values) {
        String str = prefs.getString("last_numbers", "{}");
        try {
            JSONObject obj = new JSONObject(str);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < values.size(); i++) {
                arr.put((String)values.get(i));
            }
            obj.put(key, arr);
            prefs.edit().putString("last_numbers", obj.toString()).apply();
        } catch (JSONException e) {
        }
    }

    public String getHost() {
        if (cachedHost != null)
            return cachedHost;
        try {
            cachedHost = new URI(getBaseUrl()).getHost().toLowerCase().replaceFirst("www.", "");
        } catch (URISyntaxException e) {
        }
        return cachedHost;
    }

    public void setLastSendFeedback(long lastSendFeedback) {
        // Uses the same string storage as setLastConfirmPayment.
        prefs.edit().putString("last_send_feedback", String.valueOf(lastSendFeedback)).apply();
    }

    /**
     * Returns a built-in category layout: one titled section with twelve entries. Each entry has
     * id "pulsa", a background colour, an icon from the app's assets and an empty link.
     */
    public JSONArray getDefaultCategories() throws JSONException {
        String str = "[{\"title\":\"Kategori Produk\",\"contents\":[{\"id\":\"pulsa\",\"title\":\"Telkomsel\",\"background_color\":\"#fe0022\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/telkomsel.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Indosat\",\"background_color\":\"#fed500\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/indosat.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"XL Axiata\",\"background_color\":\"#1c3771\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/xl.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"AXIS\",\"background_color\":\"#712c92\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/axis.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Three\",\"background_color\":\"#b02e7f\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/three.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Smartfren\",\"background_color\":\"#ff0f57\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/smartfren.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Token PLN\",\"background_color\":\"#006492\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/pln.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Gojek\",\"background_color\":\"#00ac0b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/gojek.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"OVO\",\"background_color\":\"#4d2ca1\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/ovo.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"DANA\",\"background_color\":\"#339fed\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/dana.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"ShopeePay\",\"background_color\":\"#ee4b2b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/shopeepay.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Maxim\",\"background_color\":\"#ffcd00\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/maxim.png\",\"link\":\"\"}]}]";
        return new JSONArray(str);
    }

    /**
     * A null colour removes the key, so getMainPageBgColor then returns null instead of a stale
     * value.
     */
    public void setMainPageBgColor(String bgcolor) {
        (bgcolor == null ? prefs.edit().remove("main_page_bgcolor") : prefs.edit().putString("main_page_bgcolor", bgcolor)).apply();
    }

    public String getFcmToken() {
        // Returns "" when no token has been saved yet.
        return prefs.getString("fcm_token", "");
    }

    public void setMainPage(JSONArray homepage) {
        // Stores the array's JSON text, which getMainPage returns unchanged.
        getPrefs().edit().putString("main_page", homepage.toString()).apply();
    }

    public void setPaymentGroup(JSONObject paymentGroup) {
        // Stores the object's JSON text under "payment_group".
        getPrefs().edit().putString("payment_group", paymentGroup.toString()).apply();
    }

}
