/*
 * Checks the UI and the server's stored data after each action of the details screen:
 * testimonials, reorder, cancel, copy, PDF, delivery status, product choice, pay and share
 * buttons. Changes made through server.data() act as the server's state, so tests flip balances,
 * statuses and timestamps between clicks to reach each branch. A successful action opens the
 * details screen again for the affected or newly created transaction, which nextDetails checks.
 * Refusals come back as message dialogs, which assertMessage reads and closes.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apk.joytronik.com.R;
import app.data.AppPrefs;

/** The actions of TransactionDetailsActivity against the stub server. */
public class TransactionActionsTest extends DetailsTest {

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Linear search of the server's testimonials by transaction id; returns null when there is
     * none, so it is only used for ids that have one.
     */
    private JSONObject testimonial(int trxId) throws Exception {
        JSONArray all = server.data().getJSONArray("testimonials");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("transaction_id") == trxId) return all.getJSONObject(i);
        }
        return null;
    }

    /** The details screen the app opened next, for the given id. */
    private Intent nextDetails(int id) {
        // The id extra defaults to 0 here, so an intent without it fails the id check.
        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("id", 0));
        return next;
    }

    private void assertOpensPage(String path) {
        Intent next = nextStarted();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + path, next.getStringExtra("url"));
    }

    /** A message dialog (DialogHelper) shows the text; it is then closed. */
    private void assertMessage(String message) {
        // Waits until the newest dialog is showing with exactly this text, then dismisses it so it
        // does not stay on screen for later steps.
        assertTrue(message, waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView view = d.findViewById(android.R.id.message);
            return d.isShowing() && view != null && message.equals(view.getText().toString());
        }));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void writesTestimonialForTransactionWithoutOne() throws Exception {
        TransactionDetailsActivity a = open(1014);
        a.findViewById(R.id.testimonial).performClick();
        Dialog form = dialogWith(R.id.send);
        TextInputEditText message = form.findViewById(R.id.message);
        // A one-character message is refused, with the error on the message field and the form
        // left open.
        message.setText("x");
        form.findViewById(R.id.send).performClick();
        assertEquals(a.getString(R.string.error_testimonial_message),
                String.valueOf(((TextInputLayout) message.getParent().getParent()).getError()));
        assertTrue(form.isShowing());

        message.setText("Cepat dan murah");
        form.findViewById(R.id.send).performClick();
        // Saving opens the details for 1014 again and finishes this screen.
        nextDetails(1014);
        assertEquals("Cepat dan murah", testimonial(1014).getString("message"));
        assertEquals("Terima kasih, testimoni Anda telah disimpan", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void viewsAndEditsTestimonialWithin48Hours() throws Exception {
        // The stored timestamp is read first so the unchanged save below can be shown not to touch
        // it.
        long stamp = testimonial(1015).getLong("timestamp");
        TransactionDetailsActivity a = open(1015);
        a.findViewById(R.id.testimonial).performClick();
        Dialog review = dialogWith(R.id.edit);
        assertEquals("Pengiriman cepat, kartu sudah aktif.", text(review, R.id.message));
        assertEquals("Demo User", text(review, R.id.user));
        review.findViewById(R.id.edit).performClick();
        Dialog edit = dialogWith(R.id.send);
        assertFalse(review.isShowing());
        assertEquals("Pengiriman cepat, kartu sudah aktif.", text(edit, R.id.message));
        // Sending the text unchanged only closes the form: no screen opens and the timestamp stays
        // the same.
        edit.findViewById(R.id.send).performClick();
        idleFor(500);
        assertFalse(edit.isShowing());
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(stamp, testimonial(1015).getLong("timestamp"));

        a.findViewById(R.id.testimonial).performClick();
        dialogWith(R.id.edit).findViewById(R.id.edit).performClick();
        edit = dialogWith(R.id.send);
        ((TextView) edit.findViewById(R.id.message)).setText("Kartu aktif, kurir ramah");
        edit.findViewById(R.id.send).performClick();
        nextDetails(1015);
        assertEquals("Kartu aktif, kurir ramah", testimonial(1015).getString("message"));
    }

    @Test
    public void testimonialRowHiddenByTheConfig() throws Exception {
        assertTrue(open(1015).findViewById(R.id.testimonial).isShown());
        // The flag is set in the server's config, and it only shows after start() runs again
        // before the screen is reopened.
        server.data().getJSONObject("config").put("hide_testimonial", true);
        start();
        TransactionDetailsActivity a = open(1015);
        assertFalse(a.findViewById(R.id.testimonial).isShown());
        assertTrue(a.findViewById(R.id.helpButton).isShown());
    }

    @Test
    public void noTestimonialEditAfter48Hours() throws Exception {
        TransactionDetailsActivity a = open(1015);
        a.findViewById(R.id.testimonial).performClick();
        dialogWith(R.id.edit).findViewById(R.id.edit).performClick();
        Dialog edit = dialogWith(R.id.send);
        // The timestamp is aged to 49 × 3600 = 176400 seconds ago after the form is already open,
        // so the refusal comes when sending, not when opening.
        testimonial(1015).put("timestamp", System.currentTimeMillis() / 1000 - 49 * 3600);
        ((TextView) edit.findViewById(R.id.message)).setText("Kartu aktif, kurir ramah");
        edit.findViewById(R.id.send).performClick();
        assertMessage("Testimoni hanya dapat diubah dalam 48 jam");
        assertFalse(a.isFinishing());

        a = open(1015);
        a.findViewById(R.id.testimonial).performClick();
        Dialog review = dialogWith(R.id.edit);
        assertEquals("Pengiriman cepat, kartu sudah aktif.", text(review, R.id.message));
        // Reopened with the aged timestamp, the review dialog hides its edit button.
        assertEquals(View.GONE, review.findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void reordersThroughTheOrderForm() throws Exception {
        TransactionDetailsActivity a = open(1014);
        clickMenu(a, R.string.re_order);
        Dialog form = dialogWith(R.id.submit);
        assertEquals("Telkomsel 20.000", text(form, R.id.name));
        assertEquals("081234567890", text(form, R.id.phone));
        // A zero balance gets the submit refused with a message while the form stays open;
        // restoring 500000 lets the same form go through.
        server.data().getJSONObject("account").put("balance", 0);
        form.findViewById(R.id.submit).performClick();
        assertMessage("Saldo tidak mencukupi");
        assertTrue(form.isShowing());
        server.data().getJSONObject("account").put("balance", 500000);
        form.findViewById(R.id.submit).performClick();
        // The new transaction 1026 is opened in place of this screen and stored with the same
        // voucher and phone.
        nextDetails(1026);
        JSONObject created = trx(1026);
        assertEquals(13, created.getInt("voucher_id"));
        assertEquals("081234567890", created.getString("phone"));
        assertEquals("success", created.getString("status"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelsUnpaidTransactionAfterConfirm() throws Exception {
        TransactionDetailsActivity a = open(1025);
        // An unpaid transaction has no PDF menu item.
        assertNull(menuItem(a, R.string.download_pdf));
        clickMenu(a, R.string.cancel_transaction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button leaves the server status unpaid.
        idleFor(500);
        assertEquals("unpaid", trx(1025).getString("status"));

        // Flipping the server status to success between clicks makes the cancel refused while the
        // screen stays.
        trx(1025).put("status", "success");
        clickMenu(a, R.string.cancel_transaction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMessage("Transaksi ini tidak dapat dibatalkan");
        assertFalse(a.isFinishing());

        trx(1025).put("status", "unpaid");
        clickMenu(a, R.string.cancel_transaction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming on an unpaid transaction cancels it on the server and reopens its details
        // with a toast.
        nextDetails(1025);
        assertEquals("cancel", trx(1025).getString("status"));
        assertEquals("Transaksi #1025 berhasil dibatalkan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfMenuOpensThePdfUrl() throws Exception {
        TransactionDetailsActivity a = open(1013);
        clickMenu(a, R.string.download_pdf);
        assertOpensPage("/akun/riwayat-transaksi/pdf/1013");
    }

    @Test
    public void copiesAccountNumberAndAmount() throws Exception {
        TransactionDetailsActivity a = open(1025);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        a.findViewById(R.id.account).performClick();
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.account_number_copied), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.paymentAmount).performClick();
        // The amount is copied as plain digits.
        assertEquals("49825", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.transfer_amount_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deliveryStatusLoadsItsPage() throws Exception {
        TransactionDetailsActivity a = open(1015);
        a.findViewById(R.id.viewStatus).performClick();
        WebView web = dialogWith(R.id.webView).findViewById(R.id.webView);
        // The WebView inside the dialog is checked through its shadow's last loaded URL.
        assertEquals(server.baseUrl() + "/status-pengiriman/trx/1015/JNE0012345678", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void productChoiceOpensTheOrderForm() throws Exception {
        TransactionDetailsActivity a = open(1021);
        TextView button = a.findViewById(R.id.productChoicesBtn);
        assertEquals("Pilih Paket Telkomsel", button.getText().toString());
        // The product sheet is already open on 1021 before any click, with two choices; after it
        // is dismissed, the button brings it back.
        Dialog sheet = dialogWith(R.id.items);
        LinearLayout items = sheet.findViewById(R.id.items);
        assertEquals(2, items.getChildCount());
        sheet.dismiss();
        button.performClick();
        sheet = dialogWith(R.id.items);
        ((LinearLayout) sheet.findViewById(R.id.items)).getChildAt(1).performClick();
        // Choosing the second item closes the sheet and opens the order form with that product and
        // the transaction's phone.
        assertFalse(sheet.isShowing());
        Dialog form = dialogWith(R.id.submit);
        assertEquals("Telkomsel 3GB 30 Hari", text(form, R.id.name));
        assertEquals("081234567890", text(form, R.id.phone));
    }

    @Test
    public void payAmountOpensTheFormForThePayProduct() throws Exception {
        TransactionDetailsActivity a = open(1020);
        TextView button = a.findViewById(R.id.productChoicesBtn);
        assertEquals("Bayar " + AppPrefs.getInstance(a).formatCurrency(152500), button.getText().toString());
        // For 1020 the order form opens by itself, with the customer number filled in and the
        // phone field disabled.
        Dialog form = dialogWith(R.id.submit);
        assertEquals("Bayar Tagihan PLN", text(form, R.id.name));
        assertEquals("521234567890", text(form, R.id.customer));
        assertFalse(form.findViewById(R.id.phone).isEnabled());
        form.findViewById(R.id.submit).performClick();
        nextDetails(1026);
        // The new transaction uses the pay product's voucher 45 and the same customer id.
        assertEquals(45, trx(1026).getInt("voucher_id"));
        assertEquals("521234567890", trx(1026).getString("customer_id"));
    }

    @Test
    public void redirectButtonOpensItsUrl() throws Exception {
        TransactionDetailsActivity a = open(1019);
        TextView button = a.findViewById(R.id.productChoicesBtn);
        assertEquals("Lihat Token", button.getText().toString());
        // With a redirect button shown, the help button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.helpButton).getVisibility());
        button.performClick();
        assertOpensPage("/akun/riwayat-transaksi/view/1019");
    }

    @Test
    public void webShareButtonSharesUrlWithId() throws Exception {
        // The id is added as a query parameter: with ?id= when the share URL has no query, and
        // with &id= after an existing one.
        assertEquals(server.baseUrl() + "/akun/riwayat-transaksi/view?id=1018", sharedUrl());
        trx(1018).getJSONObject("share_button").put("url", "/akun/riwayat-transaksi/view?ref=app&src=1");
        assertEquals(server.baseUrl() + "/akun/riwayat-transaksi/view?ref=app&src=1&id=1018", sharedUrl());
    }

    /**
     * Opens 1018 fresh on each call, so a share_button change on the server is read.
     */
    private String sharedUrl() throws Exception {
        TransactionDetailsActivity a = open(1018);
        TextView button = a.findViewById(R.id.helpButton);
        assertEquals("Bagikan Bukti", button.getText().toString());
        button.performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
