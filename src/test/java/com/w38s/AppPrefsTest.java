/*
 * Checks AppPrefs against the stub server's data. It covers products and vouchers with their
 * favourites and descriptions, recent numbers, regions, payments, config replies and their
 * defaults, request parameters, URL building and rupiah formatting. Each test first stores data
 * through the set, save or apply calls and then reads it back through the getters. AppTest clears
 * the AppPrefs singleton before every test, so prefs() never returns an instance left over from an
 * earlier test.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.data.AppPrefs;
import app.data.Checker;
import app.data.Payment;
import app.data.Product;
import data.MenuItem;
import stub.StubServer;
import util.DatabaseHelper;

public class AppPrefsTest extends AppTest {

    private AppPrefs prefs() {
        // AppTest sets the static instance field to null before each test, so the first call here
        // builds a new AppPrefs for this test's application, whose base URL points at this test's
        // stub server.
        return AppPrefs.getInstance(application);
    }

    @Test
    public void productsVouchersDescriptionsAndFavourites() throws Exception {
        AppPrefs prefs = prefs();
        prefs.setProducts(server.data().getJSONArray("products"));
        MenuItem pln = prefs.getProduct("pln");
        // All fields are joined with "|" into one string so that a single assertion shows every
        // mismatch at once; the payments come back as a list and print in bracket form.
        assertEquals("Token PLN|Nomor Meter/ID Pelanggan|number|phone|[balance, bank_bca]|true", pln.getName() + "|"
                + pln.getCustomerId() + "|" + pln.getCustomerInputType() + "|" + pln.getPhoneInputType() + "|"
                + pln.getPayments() + "|" + pln.isUsePhoneNumber());
        // A product without a customer-id label gives null, and an id that is not among the
        // products, such as "game", gives no MenuItem at all.
        assertNull(prefs.getProduct("data").getCustomerId());
        assertNull(prefs.getProduct("game"));

        // Every voucher whose product_id is not "pulsa" goes to the data list, so the two save
        // calls below store all of the stub's vouchers between them.
        JSONArray all = server.data().getJSONArray("vouchers"), pulsa = new JSONArray(), data = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            (all.getJSONObject(i).getString("product_id").equals("pulsa") ? pulsa : data).put(all.getJSONObject(i));
        }
        prefs.saveVouchers("pulsa", pulsa);
        prefs.saveVouchers("data", data);
        ContentValues favourite = new ContentValues();
        favourite.put("voucher_id", 12);
        // The favourites row is written straight into the database rather than through AppPrefs,
        // so getVouchers must read favourite state from the table. Voucher 12 (the second pulsa
        // voucher) is the only one marked.
        new DatabaseHelper(application).getWritableDatabase().insert("favorites", null, favourite);
        ArrayList vouchers = prefs.getVouchers("pulsa");
        Product first = (Product) vouchers.get(0), second = (Product) vouchers.get(1);
        assertEquals(12, vouchers.size());
        // A null product id returns the vouchers of every product, while a product with nothing
        // saved ("pln") returns an empty list, not null.
        assertEquals(all.length(), prefs.getVouchers(null).size());
        assertEquals(0, prefs.getVouchers("pln").size());
        // The image URL is resolved against the stub server's base URL, and the price is formatted
        // as rupiah with a dot for thousands.
        assertEquals("11 Telkomsel 5.000 Rp6.500 " + server.baseUrl() + "/images/telkomsel.png false true",
                first.getId() + " " + first.getName() + " " + first.getPriceText() + " " + first.getImageUrl() + " "
                        + first.isFavorite() + " " + second.isFavorite());
        LinkedHashMap wanted = new LinkedHashMap();
        wanted.put("12", "");
        wanted.put("31", "");
        // Only keys that match a voucher of the given product are kept. Id 31 is a data voucher,
        // so filtering "pulsa" by {12, 31} leaves just voucher 12.
        assertEquals(12, ((Product) prefs.getVouchersFiltered("pulsa", wanted).get(0)).getId());
        assertEquals(1, prefs.getVouchersFiltered("pulsa", wanted).size());

        prefs.saveVouchersDescription(Collections.singletonMap("99", "Bonus"));
        // Saving the same id twice overwrites the text, so the later "Bonus 2" wins.
        prefs.saveVouchersDescription(Collections.singletonMap("99", "Bonus 2"));
        // Id 11 was never passed to saveVouchersDescription, so its text comes from the voucher
        // data stored above. An id found in neither place (98) gives null.
        assertEquals("Pulsa reguler", prefs.getVoucherDescription("pulsa", 11));
        assertEquals("Bonus 2", prefs.getVoucherDescription("pulsa", 99));
        assertNull(prefs.getVoucherDescription("pulsa", 98));
    }

    @Test
    public void lastNumbersRegionalAndPayments() throws Exception {
        AppPrefs prefs = prefs();
        // Before anything is added, the result is null rather than an empty list.
        assertNull(prefs.getLastNumbers("pulsa"));
        for (int i = 0; i < 12; i++) prefs.addLastNumber("pulsa", "08" + i);
        prefs.addLastNumber("pulsa", "085");
        prefs.setLastNumbers("pln", new ArrayList<>(Arrays.asList("5300", "5400")));
        // Twelve adds of 080 to 0811 keep only the newest ten (0811 down to 082). Adding 085 again
        // moves it to the front instead of storing it twice, so the list still holds ten entries.
        assertEquals("[085, 0811, 0810, 089, 088, 087, 086, 084, 083, 082]", prefs.getLastNumbers("pulsa").toString());
        assertEquals("[5300, 5400]", prefs.getLastNumbers("pln").toString());

        JSONObject city = new JSONObject().put("id", 10).put("name", "Bandung").put("postal_code", 40111);
        prefs.setRegional(new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "Jawa Barat").put("cities", new JSONArray().put(city)))
                .put(new JSONObject().put("id", 2).put("name", "Bali").put("cities", new JSONArray())));
        // A province with an empty city list still counts as a region.
        assertEquals(2, prefs.getRegional().size());

        JSONArray payments = server.data().getJSONArray("payments");
        // The third payment (bank_bsm) is flagged as disabled; it stays in the list in its place
        // but reports isActive() as false.
        payments.getJSONObject(2).put("disabled", true);
        prefs.setPayments(payments);
        StringBuilder shown = new StringBuilder();
        for (Object item : prefs.getPayments()) {
            Payment p = (Payment) item;
            shown.append(p.getId()).append(' ').append(p.getName()).append(' ').append(p.isActive()).append(';');
        }
        assertEquals("balance Saldo true;bank_bca Bank BCA true;bank_bsm Bank BSM false;", shown.toString());
    }

    @Test
    public void configCheckersAndCustomMessages() throws Exception {
        AppPrefs prefs = prefs();
        JSONObject config = server.data().getJSONObject("config");
        // With custom_contact_list removed from the reply, applyConfig still stores it as false.
        // The line further down shows that this is the only key left after an empty reply, so the
        // default of true passed to getConfig is not used.
        config.remove("custom_contact_list");
        config.put("max_pin_length", 6).put("show_product_image", false);
        // applyConfig reads the config from a reply nested as {"config": {"results": ...}}.
        prefs.applyConfig(new JSONObject().put("config", new JSONObject().put("results", config)));
        assertEquals(false, prefs.getConfig("custom_contact_list", true));
        assertEquals("#F5F5F5", prefs.getMainPageBgColor());
        assertEquals(6, prefs.getMaxPinLength());
        assertFalse(prefs.shouldShowProductImage());
        // The passed default of true is ignored, so applyConfig must have written pref_use_pin_trx
        // into the shared preferences.
        assertFalse(prefs.getPrefs().getBoolean("pref_use_pin_trx", true));
        assertEquals("Periksa nomor tujuan", prefs.getCustomMessage("order_note", ""));
        // A message key that is missing from the config returns the caller's default unchanged.
        assertEquals("-", prefs.getCustomMessage("other", "-"));

        // A checker matches on either id: 11 finds the pln checker, and 13 finds the pulsa checker
        // through its third id. A pair that matches no checker gives null.
        Checker pln = prefs.findChecker(11, 0), pulsa = prefs.findChecker(0, 13);
        assertEquals("11 12 10 13", pln.getSecond() + " " + pln.getThird() + " " + pulsa.getSecond() + " " + pulsa.getThird());
        assertNull(prefs.findChecker(5, 5));

        // An empty reply resets the config. The background colour becomes null, the PIN length
        // falls back to 4 and product images are shown again.
        prefs.applyConfig(new JSONObject());
        assertEquals("{\"custom_contact_list\":false}", prefs.getPrefs().getString("config", null));
        assertNull(prefs.getMainPageBgColor());
        assertEquals(4, prefs.getMaxPinLength());
        assertTrue(prefs.shouldShowProductImage());
    }

    @Test
    public void requestParamsUrlsAndCurrency() {
        AppPrefs prefs = prefs();
        // The auth values are the ones AppTest stored as the logged-in account; the version and
        // the "light" UI mode are added beside them.
        Map params = prefs.buildRequestParams();
        assertEquals(StubServer.USERNAME + " " + StubServer.TOKEN + " 1 1.0 light", params.get("auth_username") + " "
                + params.get("auth_token") + " " + params.get("app_version_code") + " " + params.get("app_version_name")
                + " " + params.get("ui_mode"));

        String base = server.baseUrl();
        assertEquals(base + "/page/about", prefs.buildUrl("page/about"));
        // A leading slash in the path is dropped, so both forms join the base with exactly one
        // "/". A null path returns the bare base.
        assertEquals(base + "/page/about", prefs.buildUrl("/page/about"));
        assertEquals(base, prefs.buildUrl(null));
        assertEquals(base + "/api/v2/get", prefs.buildApiUrl("get"));
        assertEquals(base + "/api/v2/order", prefs.buildApiUrl("/order"));
        assertEquals(base + "/api/v2", prefs.buildApiUrl(null));
        // Absolute URLs pass through unchanged; paths starting with "/" are put on the stub
        // server's base.
        assertEquals("https://example.com/a", prefs.resolveUrl("https://example.com/a"));
        assertEquals(base + "/akun/deposit", prefs.resolveUrl("/akun/deposit"));

        String autologin = prefs.buildAutoLoginUrl("/akun/deposit");
        String prefix = base + "/api/v2/autologin?auth_username=demo&auth_token=demo-token&redirect=";
        assertTrue(autologin.startsWith(prefix));
        // The redirect parameter holds the Base64 of the absolute target URL, not of the bare
        // path.
        assertEquals(base + "/akun/deposit", decoded(autologin, "redirect"));

        // The token's leading symbols encode to "+" and "/" in Base64, and its 66 characters
        // encode to 88. decoded() uses the strict decoder, which rejects line breaks, so the round
        // trip only passes if the URL carries the encoding intact and unwrapped.
        prefs.getPrefs().edit().putString("fcm_token", "~~~???" + "0123456789".repeat(6)).commit();
        prefs.registerUser("budi@example.com");
        // registerUser starts an activity whose "url" extra carries the FCM token as "t" and the
        // email as "e", both Base64-encoded.
        String register = shadowOf(application).getNextStartedActivity().getStringExtra("url");
        assertEquals("~~~???" + "0123456789".repeat(6) + " budi@example.com", decoded(register, "t") + " " + decoded(register, "e"));

        assertEquals("Rp10.500", prefs.formatCurrency(10500));
        // Whole amounts have no decimal part, while fractions use a comma with two digits:
        // 1234567.5 becomes Rp1.234.567,50.
        assertEquals("Rp1.234.567,50", prefs.formatCurrency(1234567.5));
    }
}
