/*
 * Drives TransactionDetailsActivity under Robolectric against the local server and checks what
 * each screen renders as text lines and "menu:" lines, along with the toasts, dialogs and intents
 * it starts. The cases cover rendering by id or from a JSON extra, and closing when a transaction
 * cannot be shown. They also cover polling an in-process transaction until it ends, confirming a
 * bank transfer directly or through a captcha with a cooldown, and the help flows that send
 * feedback, open a chat or open ContactUsActivity. Several tests change the server's live data
 * (server.data(), trx(id)) partway through, so the next request the activity makes sees a
 * different state.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.time.Duration;

import apk.joytronik.com.R;
import app.data.AppPrefs;
import app.data.Transaction;
import stub.StubServer;
import util.ApiRequest;

/** TransactionDetailsActivity shows a transaction, polls, confirms transfers and sends help. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TransactionDetailsTest extends DetailsTest {
    /**
     * Preference store used to swap the login token and to shift the stored time of the last
     * payment confirmation.
     */
    private AppPrefs app;

    @Before
    public void setUpPrefs() {
        app = AppPrefs.getInstance(application);
    }

    /**
     * Dumps every text in the activity window, then one "menu:<title>" line per options-menu item.
     * The leading newline puts each entry between two newlines, so shown.contains("\n#1025\n")
     * matches that exact line and not, for example, "#10251".
     */
    private static String shown(TransactionDetailsActivity a) {
        StringBuilder sb = new StringBuilder("\n").append(texts(a.getWindow().getDecorView()));
        // The menu is null until the activity creates it; in that case the loop adds nothing.
        for (int i = 0; a.menu != null && i < a.menu.size(); i++) sb.append("menu:").append(a.menu.getItem(i).getTitle()).append('\n');
        return sb.toString();
    }

    /**
     * Messages the server stored from send-feedback calls, in the order they arrived; null if the
     * data holds no "feedback" array.
     */
    private JSONArray feedback() {
        return server.data().optJSONArray("feedback");
    }

    @Test
    public void showsItemsTransferBlockShippingAndMenu() {
        // 1025 is an unpaid bank transfer. The server adds id % 1000 to the price for bank
        // payments, so Rp49.800 + 25 appears as the transfer amount Rp49.825.
        TransactionDetailsActivity a = open(1025);
        String shown = shown(a);
        // The transfer help string carries a {DATE} placeholder, filled with the payment deadline;
        // the server sets that deadline one day after the transaction date.
        for (String s : new String[]{"#1025", "Telkomsel 50.000", "Menunggu Pembayaran", "Rp49.800", "Bank BCA", "1234567890",
                "PT Demo Pulsa", "Rp49.825", a.getString(R.string.transfer_help).replace("{DATE}", "2025-07-01 20:10"),
                "Konfirmasi pembayaran", "menu:Batalkan transaksi"}) {
            assertTrue(s + " in\n" + shown, shown.contains("\n" + s + "\n"));
        }
        // An unpaid transaction gets neither the share action nor a shipping block.
        assertFalse(shown, shown.contains("menu:Bagikan") || shown.contains("Dikirim dari"));

        // 1015 is a successful order with shipping, so courier, tracking number, delivery status
        // and destination lines appear together with the after-sale actions.
        a = open(1015);
        shown = shown(a);
        for (String s : new String[]{"#1015", "Sukses", "Gudang Demo - Jakarta Barat", "JNE REG", "Rp12.000", "Estimasi 2-3 hari",
                "JNE0012345678", "DALAM PERJALANAN", "Demo User", "Jl. Merdeka No. 10 Gambir - Jakarta Pusat 10110",
                "menu:Beli lagi", "menu:Unduh PDF", "menu:Bagikan", "menu:Cetak"}) {
            assertTrue(s + " in\n" + shown, shown.contains("\n" + s + "\n"));
        }
        // Once the transaction is paid, the transfer block and the cancel action are gone.
        assertFalse(shown, shown.contains("Transfer ke rekening") || shown.contains("menu:Batalkan"));
    }

    @Test
    public void showsTheDataExtraWithoutFetching() {
        // One-slot array so the anonymous callback can hand back either the response body or the
        // error message.
        String[] reply = new String[1];
        app.requestTransactionDetails(new ApiRequest(application), 1015, new ApiRequest.ApiCallback() {
            public void onError(String message) {
                reply[0] = message;
            }

            public void onSuccess(String response) {
                reply[0] = response;
            }
        });
        assertTrue(waitFor(() -> reply[0] != null));
        // The reply is edited before it is passed as the "data" extra. Seeing "Kurir Data" instead
        // of "JNE REG" therefore proves the screen rendered the extra and did not fetch again.
        TransactionDetailsActivity a = open(new Intent(application, TransactionDetailsActivity.class)
                .putExtra("data", reply[0].replace("JNE REG", "Kurir Data")));
        String shown = shown(a);
        assertTrue(shown, shown.contains("#1015") && shown.contains("Kurir Data") && !shown.contains("JNE REG"));
        assertTrue(shown, shown.contains("\nmenu:Bagikan\n") && shown.contains("\nmenu:Cetak\n"));

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.findViewById(R.id.swipeRefreshLayout),
                "mListener")).onRefresh();
        // Pull-to-refresh restarts the screen by id alone and drops the data extra, so the new
        // screen loads fresh from the server.
        Intent again = nextStarted();
        assertTrue(again.getIntExtra("id", 0) == 1015 && !again.hasExtra("data"));
    }

    @Test
    public void closesWhenTheTransactionCannotBeShown() throws Exception {
        // With neither an id nor a data extra, the screen closes with a not-found toast.
        TransactionDetailsActivity a = open(new Intent(application, TransactionDetailsActivity.class));
        assertTrue(a.isFinishing());
        assertEquals("Transaksi tidak ditemukan", ShadowToast.getTextOfLatestToast());

        // Clearing toasts stops the next assertion from passing on the previous, identical
        // message.
        ShadowToast.reset();
        assertTrue(open(9999).isFinishing());
        assertEquals("Transaksi tidak ditemukan", ShadowToast.getTextOfLatestToast());

        // trx() returns the live stored record, so changing its status changes what the server
        // answers on the next request.
        trx(1017).put("status", "unpaid");
        assertTrue(open(1017).isFinishing());
        // For 1017 made unpaid, the screen hands over to WebViewActivity, pointed at the site's
        // view page for that transaction, and closes itself.
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getExtras().toString(), web.getExtras().toString().contains("/akun/riwayat-transaksi/view/1017"));

        // The server rejects this token, so every API call fails with the session message, which
        // the screen shows before closing.
        app.setToken("expired");
        assertTrue(open(1025).isFinishing());
        assertEquals("Sesi login tidak valid, silakan login kembali", ShadowToast.getTextOfLatestToast());

        app.setToken(StubServer.TOKEN);
        // Without the "payments" array the server throws while building the transaction and
        // answers HTTP 500. The screen shows that through util_http_error.
        server.data().remove("payments");
        assertTrue(open(1025).isFinishing());
        assertEquals(application.getString(R.string.util_http_error, 500), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopensByIdWhenProcessingEnds() throws Exception {
        // With done_at removed, the server never finishes 1023 on its own; only the status change
        // further down ends the processing.
        trx(1023).remove("done_at");
        TransactionDetailsActivity left = open(1023);
        // Holding the server object's lock stalls its request handler, which synchronizes on the
        // same object, so the first screen is still fetching when back is pressed. Leaving the
        // block releases the lock, and the pending reply then arrives for a closed screen.
        synchronized (server) {
            assertTrue(waitFor(() -> left.fetching));
            left.onBackPressed();
        }
        // Lets that late reply be handled. The later check that nothing was started also covers
        // this closed screen.
        idleFor(200);

        TransactionDetailsActivity a = open(1023);
        assertTrue(shown(a).contains("Sedang Diproses"));
        // After 5.5 seconds of polling with the status still "process", the screen must neither
        // restart nor close.
        idleFor(5500);
        assertNull(shadowOf(application).getNextStartedActivity());
        assertFalse(a.isFinishing());

        // Once the server reports success, the polling screen starts a new
        // TransactionDetailsActivity for the same id and finishes itself.
        trx(1023).put("status", "success");
        Intent next = nextStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1023, next.getIntExtra("id", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void confirmsAListedBankDirectly() throws Exception {
        TransactionDetailsActivity a = open(1025);
        // 1025 pays through a bank in the server's direct list, so the click confirms at once
        // without a captcha. The empty captchas map shows that none was ever issued.
        a.findViewById(R.id.confirm_button).performClick();
        Intent next = nextStarted();
        assertEquals("success", trx(1025).getString("status"));
        assertTrue(a.isFinishing());
        assertEquals(0, server.data().getJSONObject("captchas").length());
        // The restarted screen shows the transaction as paid, with no transfer block.
        String shown = shown(open(next));
        assertTrue(shown, shown.contains("Sukses") && !shown.contains("Transfer ke rekening"));
    }

    @Test
    public void confirmsAnotherBankThroughTheCaptchaWithCooldown() throws Exception {
        // 1024's payment method is outside the direct list, so confirming goes through the captcha
        // dialog.
        TransactionDetailsActivity a = open(1024);
        TextView confirm = a.findViewById(R.id.confirm_button);

        confirm.performClick();
        AlertDialog captcha = (AlertDialog) dialogWith(R.id.code);
        ((TextView) captcha.findViewById(R.id.code)).setText("AB");
        // A two-character code is answered with the incorrect-code toast.
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals(a.getString(R.string.incorrect_security_code), ShadowToast.getTextOfLatestToast());

        confirm.performClick();
        captcha = (AlertDialog) dialogWith(R.id.code);
        ((TextView) captcha.findViewById(R.id.code)).setText("WRONG");
        // A full-length wrong code reaches the server, which rejects it. The screen then shows the
        // confirm-result toast and starts a cooldown.
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Escaped pattern for the countdown label: the confirm text followed by a number in
        // parentheses, such as "(30)".
        String countdown = a.getString(R.string.payment_confirm) + " \\(\\d+\\)";
        assertTrue(waitFor(() -> !confirm.isEnabled() && confirm.getText().toString().matches(countdown)));
        assertEquals(a.getString(R.string.confirm_payment_result), ShadowToast.getTextOfLatestToast());
        assertEquals("unpaid", trx(1024).getString("status"));
        // The cooldown outlives the screen, so a newly opened screen for the same transaction also
        // starts with the button disabled.
        assertFalse(open(1024).findViewById(R.id.confirm_button).isEnabled());

        // Advancing the main looper by 31 seconds runs the countdown out, which re-enables the
        // button and restores its plain label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(confirm.isEnabled());
        assertEquals(a.getString(R.string.payment_confirm), confirm.getText().toString());
        // Moving the stored confirmation time back by 31 lets a newly opened screen also treat the
        // cooldown as over.
        app.setLastConfirmPayment(app.getLastConfirmPayment() - 31);
        assertTrue(open(1024).findViewById(R.id.confirm_button).isEnabled());

        // An empty captchas map ensures that, after the click, the only key present is the one
        // issued for this dialog.
        server.data().put("captchas", new JSONObject());
        confirm.performClick();
        captcha = (AlertDialog) dialogWith(R.id.code);
        JSONObject codes = server.data().getJSONObject("captchas");
        ((TextView) captcha.findViewById(R.id.code)).setText(codes.getString(codes.keys().next()).toLowerCase());
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A correct code restarts the screen for 1024 and turns the stored status to success.
        assertEquals(1024, nextStarted().getIntExtra("id", 0));
        assertEquals("success", trx(1024).getString("status"));
    }

    @Test
    public void paymentComplaintFormSendsFeedbackOnceInTwoMinutes() throws Exception {
        // With help_trx_messages removed from the config, the help dialog shows its built-in
        // options.
        server.data().getJSONObject("config").remove("help_trx_messages");
        start();
        TransactionDetailsActivity a = open(1025);
        a.findViewById(R.id.helpButton).performClick();
        Dialog help = dialogWith(R.id.help1);
        // Option help3 stays disabled for this unpaid transaction.
        assertFalse(help.findViewById(R.id.help3).isEnabled());
        help.findViewById(R.id.help1).performClick();
        // The first option replaces the help dialog with the bank-transfer complaint form, whose
        // message field is prefilled with transaction_help1.
        Dialog sheet = dialogWith(R.id.bankName);
        assertFalse(help.isShowing());
        String prefix = a.getString(R.string.transaction_help1);
        assertEquals(prefix, ((TextView) sheet.findViewById(R.id.message)).getText().toString());
        int[] fields = {R.id.bankName, R.id.accountName, R.id.accountNumber, R.id.amount, R.id.date};
        String[] values = {"BANK BRI", "Budi", "0987654321", "49825", "30-06-2025"};
        for (int i = 0; i < fields.length; i++) ((TextView) sheet.findViewById(fields[i])).setText(values[i]);
        sheet.findViewById(R.id.button).performClick();
        assertTrue(waitFor(() -> feedback().length() == 1 && !sheet.isShowing()));
        // The sent message is the prefix "Komplain Transaksi ID: <id> > " plus the form message.
        // One labelled line per field follows, in the order bank, name, account number, amount and
        // date.
        assertEquals("Komplain Transaksi ID: 1025 > " + prefix + "\nBANK: BANK BRI\nNAMA: Budi\nNO. REK: 0987654321\nJUMLAH: 49825"
                + "\nTANGGAL: 30-06-2025", feedback().getJSONObject(0).getString("message"));
        assertEquals("Pesan Anda telah terkirim, kami akan segera menindaklanjutinya", ShadowToast.getTextOfLatestToast());

        // A second complaint right after the first is refused with send_feedback_notice and no
        // form opens; the latest dialog has no bankName field.
        a.findViewById(R.id.helpButton).performClick();
        dialogWith(R.id.help2).findViewById(R.id.help2).performClick();
        idleFor(300);
        assertEquals(a.getString(R.string.send_feedback_notice), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.bankName));
    }

    @Test
    public void complaintAndContactUs() throws Exception {
        server.data().getJSONObject("config").remove("help_trx_messages");
        start();
        // 1014 is a successful transaction; its help2 button on the screen opens the help dialog.
        TransactionDetailsActivity a = open(1014);
        a.findViewById(R.id.help2).performClick();
        // help3 sends its fixed text as feedback straight away, with no form.
        dialogWith(R.id.help3).findViewById(R.id.help3).performClick();
        assertTrue(waitFor(() -> feedback().length() == 1));
        assertEquals("Komplain Transaksi ID: 1014 > " + a.getString(R.string.transaction_help3),
                feedback().getJSONObject(0).getString("message"));

        a.findViewById(R.id.help2).performClick();
        Dialog help = dialogWith(R.id.help4);
        // help4 opens ContactUsActivity with the Transaction as a serializable extra and closes
        // the dialog.
        help.findViewById(R.id.help4).performClick();
        Intent contact = nextStarted();
        assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(1014, ((Transaction) contact.getSerializableExtra("transaction")).getId());
        assertFalse(help.isShowing());
    }

    @Test
    public void whatsAppComplaintOpensChatOrFallsBackToFeedback() throws Exception {
        // With the config left as seeded, help2 lists the configured complaint reasons as rows.
        TransactionDetailsActivity a = open(1014);
        a.findViewById(R.id.help2).performClick();
        Dialog help = dialogWith(R.id.layout);
        String shown = texts(help.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Transaksi sukses tetapi belum masuk\nNomor tujuan salah\nLainnya"));
        // Tapping the first reason opens a chat link whose URL-encoded text holds the transaction
        // summary followed by the chosen reason.
        help.findViewById(R.id.layout).performClick();
        Intent chat = nextStarted();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/6281200000000?text=Komplain Transaksi\n\nID TRX: 1014\nNominal Voucher: Telkomsel 20.000\n"
                + "Nominal/ID Plgn: \nNomor HP: 081234567890\nStatus: Sukses\nTanggal: 2025-06-22 08:30\n\n"
                + "Transaksi sukses tetapi belum masuk", URLDecoder.decode(chat.getDataString(), "UTF-8"));
        assertFalse(help.isShowing());

        // With wa_cs emptied and start() run again, a chosen reason is sent as feedback instead of
        // opening a chat.
        server.data().getJSONObject("config").put("wa_cs", "");
        start();
        a.findViewById(R.id.help2).performClick();
        ViewGroup rows = dialogWith(R.id.layout).findViewById(R.id.content);
        // The second row of the content list is the reason "Nomor tujuan salah".
        rows.getChildAt(1).findViewById(R.id.layout).performClick();
        assertTrue(waitFor(() -> feedback().length() == 1));
        assertEquals("Komplain Transaksi ID: 1014 > Nomor tujuan salah", feedback().getJSONObject(0).getString("message"));
    }
}
