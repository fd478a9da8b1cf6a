package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import apk.joytronik.com.R;

import com.w38s.settings.EditPinActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.data.AppPrefs;

public class LinksTest extends AppTest {

    @Test
    public void openLinkRoutesEachPathToItsScreen() throws Exception {
        AppPrefs app = AppPrefs.getInstance(launch(HomeActivity.class, new Intent()));
        String base = server.baseUrl();
        Object[][] table = {
                {"/in-app/edit-profile", EditProfileActivity.class},
                {"in-app/convert-pulsa", ConvertPulsaActivity.class},
                {"/in-app/order-page?product=pulsa&provider_id=3&phone=0812&customer_id=77&voucher_id=20"
                        + "&background_color=%23fff&icon=a.png&circle_icon=0&show_icon=1&title=Pulsa+XL",
                        OrderActivity.class, "product_id", "pulsa", "provider_id", 3, "phone", "0812",
                        "customer_id", "77", "voucher_id", "20", "attr_background_color", "#fff", "attr_icon", "a.png",
                        "attr_circle_icon", false, "attr_show_icon", true, "attr_title", "Pulsa XL"},
                {"/in-app/order-page?product=data&provider_ids=1%252C3", OrderActivity.class, "provider_ids", "1,3"},
                {"/in-app/order-page?title=x", WebViewActivity.class, "url", base + "/in-app/order-page?title=x"},
                {"/in-app/favorites", FavoritesActivity.class},
                {"/in-app/settings/change-password", com.w38s.settings.PasswordActivity.class},
                {"/in-app/settings/pin-app", PinAppActivity.class, "action", "pin-app"},
                {"/in-app/settings/pin-trx", PinTrxActivity.class, "action", "pin-trx"},
                {"/in-app/settings/edit-pin", EditPinActivity.class, "action", "edit-pin"},
                {"/in-app/settings", SettingsActivity.class},
                {"/in-app/menu-list-page/pulsa", MenuListPageActivity.class, "id", "pulsa"},
                {"/user/login", LoginActivity.class},
                {"/user/forgot-password", PasswordActivity.class},
                {"/faq", FaqActivity.class},
                {"/akun/verifikasi", VerificationsActivity.class},
                {"/user/logout", AccountActivity.class},
                {"/akun/riwayat-saldo", BalanceActivity.class},
                {"/akun/notifikasi", NotificationActivity.class},
                {"/akun/transfer-saldo", BalanceActivity.class, "transfer", true},
                {"/akun/deposit", DepositActivity.class},
                {"/akun/riwayat-transaksi", TransactionsActivity.class},
                {"/akun/pengaturan", SettingsActivity.class},
                {"/akun/contact-us", ContactUsActivity.class},
                {"/testimonial", TestimonialActivity.class},
                {"/blog", BlogActivity.class},
                {"/blog/promo-juni", BlogSinglePostActivity.class, "slug", "promo-juni"},
                {base + "/", HomeActivity.class},
                {"/produk/pulsa/telkomsel/telkomsel-5000-11", ProductDetailsActivity.class, "id", 11},
                {"/produk/pulsa/telkomsel-5000/", WebViewActivity.class, "url", base + "/produk/pulsa/telkomsel-5000/"},
                {"/in-app/order-page?product=pulsa&provider_id=xl", WebViewActivity.class,
                        "url", base + "/in-app/order-page?product=pulsa&provider_id=xl"},
                {"/page/info", WebViewActivity.class, "url", base + "/page/info", "autologin", true},
                {"https://t.me/demo", WebViewActivity.class, "url", "https://t.me/demo"},
        };
        for (Object[] row : table) {
            app.openLink((String) row[0]);
            Intent intent = shadowOf(application).getNextStartedActivity();
            assertEquals((String) row[0], ((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            for (int i = 2; i < row.length; i += 2) {
                assertEquals(row[0] + " " + row[i], row[i + 1], intent.getExtras().get((String) row[i]));
            }
        }

        app.openLink("/in-app/share?message=Halo+semua&title=Bagikan");
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Bagikan", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Halo semua", send.getStringExtra(Intent.EXTRA_TEXT));

        app.openLink("https://example.org/promo");
        Intent system = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(Uri.parse("https://example.org/promo"), system.getData());

        app.getPrefs().edit().putString("config", new JSONObject().put("deposit_url", base + "/page/terms").toString()).apply();
        app.openLink("/akun/deposit");
        Intent deposit = shadowOf(application).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), deposit.getComponent().getClassName());
        assertEquals(base + "/page/terms", deposit.getStringExtra("url"));
    }

    @Test
    public void infoButtonOpensTheSitePageSignedIn() {
        HomeActivity home = launch(HomeActivity.class, startApp());
        View topMenu = ((ViewGroup) home.findViewById(R.id.sections)).getChildAt(1);
        topMenu.findViewById(R.id.topMenuInfoLayout).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button).hasOnClickListeners()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        WebViewActivity page = launch(WebViewActivity.class, nextStarted());
        assertEquals(AppPrefs.getInstance(application).buildAutoLoginUrl(server.baseUrl() + "/page/info"),
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
