/*
 * Starts the app against the stub server and checks each kind of home section: sizes, texts,
 * colours, the screens that clicks open and what long presses store. Tests that need other data
 * edit server.data() before open(), because startup and the home screen fetch it then. A section
 * is found by its child index under R.id.sections, which follows the main_page array; the two
 * banners appended in the banner test appear as sections 9 and 10. List rows appear only on a
 * later frame, so they are fetched through row(), which pumps the main looper until the holder
 * exists.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import apk.joytronik.com.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import app.adapter.HorizontalProductAdapter;
import app.adapter.ProductAdapter;
import app.data.AppPrefs;
import util.DatabaseHelper;

public class HomeTest extends AppTest {
    /**
     * Set by open() in each test; the helpers below read sections from this activity.
     */
    private HomeActivity home;

    /** Starts the app as the user does and opens the home screen the launcher asks for. */
    private void open() {
        // startApp returns the intent that StartupActivity started, so HomeActivity is launched
        // with exactly the extras the app passes to it.
        home = launch(HomeActivity.class, startApp());
    }

    private View section(int index) {
        return ((ViewGroup) home.findViewById(R.id.sections)).getChildAt(index);
    }

    /** The laid-out row of a section's list, scrolled to when needed. */
    private View row(View section, int id, int position) {
        return row((RecyclerView) section.findViewById(id), position);
    }

    private View row(View section, int position) {
        return row(section, R.id.recyclerView, position);
    }

    private Intent click(View view) {
        // performClick returns true only when a click listener is set, so this also asserts that
        // the view reacts to clicks. nextStarted then waits for the screen that the click opens.
        assertTrue(view.performClick());
        return nextStarted();
    }

    private static void opens(Class<?> screen, Intent intent) {
        // Only the target class name is compared; extras are checked separately by the callers.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static String dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void bannerIsSizedFromItsConfigAndOpensItsLink() throws Exception {
        // Copying through toString gives a detached JSON tree, so editing the copy's size leaves
        // the original banner at index 2 unchanged.
        JSONObject small = new JSONObject(server.data().getJSONArray("main_page").getJSONObject(2).toString());
        small.getJSONObject("config").put("width", 200).put("height", 50);
        server.data().getJSONArray("main_page").put(small);
        // The tall copy starts from the edited small one and overrides only the size, keeping the
        // rest of the banner the same.
        JSONObject tall = new JSONObject(small.toString());
        tall.getJSONObject("config").put("width", 2000).put("height", 1000);
        server.data().getJSONArray("main_page").put(tall);
        open();
        // wide is item 0 of the original banner, narrow is item 1 of the 200x50 copy and half is
        // item 0 of the 2000x1000 copy.
        View wide = card(section(2), 0), narrow = card(section(9), 1), half = card(section(10), 0);
        int width = section(2).getWidth();
        assertEquals(width, wide.getLayoutParams().width);
        // The original banner fills the section width at one third of it in height. The 2000x1000
        // copy is scaled to the section width, keeping its 2:1 ratio, so its height is width / 2.
        assertEquals(width / 3, wide.getLayoutParams().height);
        assertEquals(width / 2, half.getLayoutParams().height);
        // The 200x50 config is applied as given, without scaling.
        assertEquals(200, narrow.getLayoutParams().width);
        assertEquals(50, narrow.getLayoutParams().height);
        // Item 1's card has no click listener, unlike item 0, whose click opens DepositActivity.
        assertFalse(narrow.hasOnClickListeners());
        opens(DepositActivity.class, click(wide));
    }

    private View card(View section, int item) {
        ViewGroup carousel = section.findViewById(R.id.carouselView);
        View[] card = new View[1];
        assertTrue(waitFor(() -> {
            // The carousel's first child is the RecyclerView of pages; it is read again on each
            // poll because its children change as it lays out.
            RecyclerView pages = (RecyclerView) carousel.getChildAt(0);
            for (int i = 0; i < pages.getChildCount(); i++) {
                // Positions are taken modulo 3 because the carousel's pages repeat the banner's
                // items, so any laid-out copy of the wanted item is accepted.
                if (pages.getChildAdapterPosition(pages.getChildAt(i)) % 3 == item) {
                    card[0] = pages.getChildAt(i).findViewById(R.id.materialCardView);
                }
            }
            return card[0] != null;
        }));
        return card[0];
    }

    @Test
    public void categoryShowsTitleMoreAndItemsThatOpen() throws Exception {
        // Section 4 is given an empty text_color; its texts must still render, as checked at the
        // end of this test.
        server.data().getJSONArray("main_page").getJSONObject(4).getJSONObject("config").put("text_color", "");
        open();
        View menu = section(3), products = section(4);
        MaterialCardView fullWidth = menu.findViewById(R.id.cardView), inset = products.findViewById(R.id.cardView);
        // The menu section's card has no corner radius and no left margin, so it spans the full
        // width; the products card is inset and rounded.
        assertTrue(fullWidth.getRadius() == 0 && ((ViewGroup.MarginLayoutParams) fullWidth.getLayoutParams()).leftMargin == 0);
        assertTrue(inset.getRadius() > 0 && ((ViewGroup.MarginLayoutParams) inset.getLayoutParams()).leftMargin > 0);
        assertEquals("Kategori\nLihat semua\nPulsa\nPaket Data\nToken PLN\nDeposit\nBantuan\n", texts(menu));
        // "Lihat semua" opens MenuListPageActivity with the section's first item's id, "pulsa".
        Intent more = click(menu.findViewById(R.id.more));
        opens(MenuListPageActivity.class, more);
        assertEquals("pulsa", more.getStringExtra("id"));
        Intent order = click(row(menu, 1));
        opens(OrderActivity.class, order);
        assertEquals("data", order.getStringExtra("product_id"));
        opens(FaqActivity.class, click(row(menu, 4)));

        // A long press on any item opens a dialog listing all of the section's items. Index 3 in
        // that list is Deposit, so clicking it opens DepositActivity.
        assertTrue(row(menu, 0).performLongClick());
        assertTrue(waitFor(() -> dialogTexts().equals("Kategori\nPulsa\nPaket Data\nToken PLN\nDeposit\nBantuan\n")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        opens(DepositActivity.class, nextStarted());

        assertEquals("Semua Produk\nPulsa\nPaket Data\nToken PLN\nHarga sudah termasuk PPN\n", texts(products));
        // Row 2 of the products section is Token PLN, whose order form gets product_id "pln".
        assertEquals("pln", click(row(products, 2)).getStringExtra("product_id"));
    }

    @Test
    public void horizontalProductsShowTheFirstTenAndOpenTheirForms() throws Exception {
        open();
        View section = section(6);
        RecyclerView list = section.findViewById(R.id.recyclerView);
        // Eleven rows are ten products plus the trailing "Lihat Semua" row.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 11));
        // Descriptions are saved for the shown vouchers only. Id 20 is the tenth voucher and is
        // described; id 21 is past the first ten and is not.
        JSONObject described = new JSONObject(AppPrefs.getInstance(home).getPrefs().getString("vouchers_description", "{}"));
        assertTrue(described.has("20"));
        assertFalse(described.has("21"));

        View first = row(section, 0);
        assertEquals("Telkomsel 5.000\nRp6.500\n", texts(first));
        View image = first.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The toggle writes the show-image preference, shows a toast and rebinds the rows, so
        // images disappear and then reappear on the second click.
        section.findViewById(R.id.showHideImage).performClick();
        assertFalse(AppPrefs.getInstance(home).shouldShowProductImage());
        assertEquals(home.getString(R.string.image_hidden), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> row(section, 0).findViewById(R.id.image).getVisibility() == View.GONE));
        section.findViewById(R.id.showHideImage).performClick();
        assertTrue(AppPrefs.getInstance(home).shouldShowProductImage());
        assertTrue(waitFor(() -> row(section, 0).findViewById(R.id.image).getVisibility() == View.VISIBLE));

        // Clicking a product opens a dialog with the product's name and price and the stub's
        // payment methods.
        row(section, 0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogTexts().contains("Telkomsel 5.000\nRp6.500\n"));
        assertTrue(dialogTexts(), dialogTexts().contains("Saldo\nBank BCA\nBank BSM\n"));

        View more = row(section, 10);
        assertEquals("Lihat Semua\n", texts(more));
        Intent choices = click(more);
        opens(ProductChoicesActivity.class, choices);
        assertEquals("Pulsa Populer", choices.getStringExtra("title"));
        // "Lihat Semua" passes all twelve voucher ids in the "product" extra, including the two
        // not shown in the row.
        assertEquals("[11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22]", choices.getStringExtra("product"));
    }

    @Test
    public void verticalProductsFollowTheLayoutAndStoreFavourites() {
        // The layout is stored before open() so that the home screen builds the section as a grid
        // from the start.
        AppPrefs.getInstance(application).setProductLayout("grid");
        open();
        View section = section(7);
        RecyclerView list = section.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 5));
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, row(section, 0).findViewById(R.id.grid).getVisibility());
        assertEquals("Paket Data\nTelkomsel\nTelkomsel 1GB 30 Hari\nRp15.000\nBeli\n", texts(row(section, 0)));
        // Row 3 shows the R.string.gg text and its card gets no click listener, so it cannot be
        // ordered from here.
        assertTrue(texts(row(section, 3)).contains(home.getString(R.string.gg)));
        assertFalse(row(section, 3).findViewById(R.id.materialCardView).hasOnClickListeners());

        section.findViewById(R.id.showHideImage).performClick();
        // Toggling in this section switches the layout, dropping the grid to one span and showing
        // each row's list view, instead of toggling images.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(waitFor(() -> row(section, 0).findViewById(R.id.list).getVisibility() == View.VISIBLE));

        View card = row(section, 0).findViewById(R.id.materialCardView);
        // A long press stores a favourites row with the voucher's product_id and provider_id, as
        // read back from the database.
        assertTrue(card.performLongClick());
        assertEquals(home.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        try (Cursor c = new DatabaseHelper(application).getReadableDatabase()
                .rawQuery("SELECT product_id, provider_id FROM favorites WHERE voucher_id = 31", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("data", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        View favourite = row(section, 0).findViewById(R.id.buttonFavorite);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        // The favourite button, visible once the voucher is a favourite, removes it again.
        favourite.performClick();
        assertFalse(AppPrefs.getInstance(home).isFavorite(31));

        ((ProductAdapter) list.getAdapter()).insertProduct(0, ((ProductAdapter) list.getAdapter()).getProduct(4));
        card.performClick();
        assertTrue(dialogTexts().contains("Telkomsel 1GB 30 Hari\nRp15.000\n"));
    }

    @Test
    public void verticalProductsKeepTheirFullListUnderASearch() {
        open();
        RecyclerView list = section(7).findViewById(R.id.recyclerView);
        RecyclerView other = section(6).findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 5 && other.getAdapter().getItemCount() == 11));
        ProductAdapter adapter = (ProductAdapter) list.getAdapter();
        HorizontalProductAdapter pulsa = (HorizontalProductAdapter) other.getAdapter();
        // An empty query first, so the adapter holds its full list before products are added.
        search(adapter, "");
        adapter.addProduct(pulsa.getItem(0));
        assertEquals(6, adapter.getItemCount());
        search(adapter, "xl");
        // Removing and inserting at filtered position 0 under "xl" must change the full list at
        // the matching place. Clearing the query then shows all six products, with the earlier
        // addition at the end.
        adapter.removeProduct(0);
        adapter.insertProduct(0, pulsa.getItem(1));
        search(adapter, "");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) names.append(adapter.getProduct(i).getVoucherName()).append('|');
        assertEquals("Telkomsel 1GB 30 Hari|Telkomsel 3GB 30 Hari|Telkomsel 10.000|XL 5GB 30 Hari|"
                + "Kartu Perdana Telkomsel 10GB|Telkomsel 5.000|", names.toString());
    }

    private void search(ProductAdapter adapter, String query) {
        boolean[] done = new boolean[1];
        // Filtering finishes asynchronously; the callback sets the flag, and waitFor pumps the
        // main looper until it runs.
        adapter.getFilter().filter(query, count -> done[0] = true);
        assertTrue(waitFor(() -> done[0]));
    }

    @Test
    public void runningTextShowsItsHtmlInItsColours() {
        open();
        MaterialCardView card = section(5).findViewById(R.id.materialCardView);
        TextView text = section(5).findViewById(R.id.text);
        assertEquals("Promo hari ini: diskon pulsa Telkomsel hingga Rp500", text.getText().toString());
        // The HTML yields exactly one StyleSpan, and the tags do not appear in the shown text.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class).length);
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(Color.parseColor("#FF6F00"), card.getCardBackgroundColor().getDefaultColor());
        // The text is selected because a TextView marquee only scrolls while it is selected.
        assertTrue(text.isSelected());
    }

    @Test
    public void topMenuShowsTextsButtonMenuAndInfo() {
        open();
        View section = section(1);
        TextView text1 = section.findViewById(R.id.topMenuText1), text2 = section.findViewById(R.id.topMenuText2);
        assertEquals("Halo, Demo User", text1.getText().toString());
        assertEquals(Color.WHITE, text1.getCurrentTextColor());
        assertEquals("Saldo Rp500.000", text2.getText().toString());
        assertEquals(Color.parseColor("#E3F2FD"), text2.getCurrentTextColor());
        opens(DepositActivity.class, click(section.findViewById(R.id.topMenuButton)));

        RecyclerView menu = section.findViewById(R.id.topMenuMenu);
        // The top menu grid has four columns. Item 1 shows its "Baru" badge, while item 0, which
        // has no badge, hides the badge view.
        assertEquals(4, ((GridLayoutManager) menu.getLayoutManager()).getSpanCount());
        assertEquals("Data\n", texts(row(section, R.id.topMenuMenu, 1).findViewById(R.id.name)));
        assertEquals("Baru", ((TextView) row(section, R.id.topMenuMenu, 1).findViewById(R.id.badge)).getText());
        assertEquals(View.GONE, row(section, R.id.topMenuMenu, 0).findViewById(R.id.badge).getVisibility());
        assertEquals("pulsa", click(row(section, R.id.topMenuMenu, 0)).getStringExtra("product_id"));
        opens(TransactionsActivity.class, click(row(section, R.id.topMenuMenu, 3)));

        View info = section.findViewById(R.id.topMenuInfoLayout);
        // The collapsed info line puts four non-breaking spaces between the title and the message;
        // a click shows both in a dialog with a "Selengkapnya" button.
        assertEquals("Info\u00a0\u00a0\u00a0\u00a0Layanan bank BSI sedang pemeliharaan pukul 23.00-01.00\n", texts(info));
        info.performClick();
        assertEquals("Info\nLayanan bank BSI sedang pemeliharaan pukul 23.00-01.00\nSelengkapnya\n", dialogTexts());
    }

    @Test
    public void defaultTopMenuOpensBalanceDepositAndNotifications() {
        open();
        View section = section(0);
        // The default top menu shows the balance, the deposit entry and the notification count, 3;
        // its rows open the balance, deposit and notification screens in that order.
        assertEquals("Saldo Rp500.000\nDeposit\n3\nNotifikasi\n", texts(section));
        opens(BalanceActivity.class, click(row(section, 0)));
        opens(DepositActivity.class, click(row(section, 1)));
        opens(NotificationActivity.class, click(row(section, 2)));
    }

    @Test
    public void webViewSectionLoadsThroughAutoLoginAndHidesOnError() {
        open();
        View section = section(8);
        WebView web = section.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl(), base = server.baseUrl();
        String prefix = base + "/api/v2/autologin?auth_username=demo&auth_token=demo-token&redirect=";
        // The section loads through autologin, with the page URL passed Base64-encoded in the
        // redirect parameter.
        assertTrue(url, url.startsWith(prefix));
        assertEquals(base + "/page/info", decoded(url, "redirect"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page's own URL loads inside the WebView, while a link to /faq is taken over and
        // opens FaqActivity.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/page/info"));
        assertTrue(client.shouldOverrideUrlLoading(web, base + "/faq"));
        opens(FaqActivity.class, nextStarted());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, section.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, section.getVisibility());
        // Errors on requests that are not for the main frame, including HTTP errors, keep the
        // section visible; only a main-frame error hides it.
        client.onReceivedError(web, request(false), null);
        client.onReceivedHttpError(web, request(false), null);
        assertEquals(View.VISIBLE, section.getVisibility());
        client.onReceivedError(web, request(true), null);
        assertEquals(View.GONE, section.getVisibility());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Every method on the proxy returns the same Boolean, so the client under test may call
        // only boolean methods on it, such as isForMainFrame; any other return type would fail
        // with a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }
}
