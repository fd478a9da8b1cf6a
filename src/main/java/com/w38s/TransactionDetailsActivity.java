/*
 * Shows one transaction's details and handles every action a user can take from it. Data comes
 * either as a full JSON response in the "data" extra or is fetched by id. parseTransactionData
 * then fills the account, testimonial, product choices and Transaction, and renderTransaction
 * builds the views and adds items to the menu saved by onCreateOptionsMenu. While the transaction
 * is in process, a Timer polls its status every five seconds and reopens the screen when
 * processing ends. Unpaid transfers can be confirmed, sometimes behind a verification step and an
 * image captcha. Finished ones can be shared as an image through ShareActivity, or printed over a
 * Bluetooth socket on a background thread.
 */
package com.w38s;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import apk.joytronik.com.R;

import dialog.ProgressDialog;

import app.adapter.TransactionItemsAdapter;

import o8.LinkSharer;
import dialog.DialogHelper;
import o8.ProductChoiceManager;
import ui.ProductDetailScreen;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.Payment;
import app.data.Product;
import app.data.Testimonial;
import app.data.Transaction;
import app.data.UserAccount;

import util.ApiRequest;
import w8.BluetoothPrinter;
import w8.BluetoothPrinter.PrinterCommands;
import w8.ImageEncoder;
import util.ToastHelper;

/**
 * The fields app and context are used throughout but are not declared here, so they are inherited
 * through BaseActivity2. Many flows depend on instance state set by earlier steps: transaction
 * must be parsed before rendering, printing or posting, and menu must exist before
 * renderTransaction adds items.
 */
public class TransactionDetailsActivity extends BaseActivity2 {
    /**
     * These are the values pendingRequest and permissionRequest take. resultLauncher serves both
     * the enable-Bluetooth prompt and ShareActivity, so onLauncherResult reads pendingRequest to
     * tell which of the two returned. permissionRequest is REQUEST_TYPE_BLUETOOTH for the Bluetooth
     * permissions and REQUEST_TYPE_SHARE for the storage permission asked before sharing.
     */
    private static final int REQUEST_TYPE_BLUETOOTH = 1;
    private static final int REQUEST_TYPE_SHARE = 2;
    
    /**
     * Payment method ids that stay inside this screen. renderTransaction sends an unpaid
     * transaction whose method is not listed here to the website instead, so only these methods
     * can reach the confirm section. The switch in onConfirmPaymentClicked then decides which of
     * them skip the captcha.
     */
    private static final String[] banks = new String[]{
            "bank_bca", "bank_bri", "bank_bri2", "bank_bris", 
            "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata", 
            "bank_muamalat", "bank_danamon", "bank_cimb", 
            "bank_jatim", "bank_bjb"
    };

    /**
     * Kept so savePrintSettings can push an edited selling price into the item list after the list
     * has been built.
     */
    TransactionItemsAdapter transactionAdapter;
    ImageView arrowView;
    /**
     * Saved by onCreateOptionsMenu. renderTransaction adds re-order, PDF, cancel, share and print
     * items only when this is already set at the moment it runs.
     */
    Menu menu;
    Transaction transaction;
    UserAccount account;
    Handler handler;
    /**
     * Stays null when the response has no testimonial object. onTestimonialClicked uses that to
     * choose between the new-testimonial form and the review dialog.
     */
    Testimonial testimonial;
    /**
     * Created on first use by initPrinter. onBackPressed and onDestroy disconnect, release and
     * null it.
     */
    BluetoothPrinter printer;
    /**
     * One launcher for two different starts. pendingRequest must be set just before each launch so
     * the shared result callback can branch correctly.
     */
    ActivityResultLauncher<Intent> resultLauncher;
    /**
     * One launcher for both the Bluetooth and the storage permission requests. permissionRequest
     * (REQUEST_TYPE_BLUETOOTH or REQUEST_TYPE_SHARE) tells onPermissionResult what to do next.
     */
    ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * These three views belong to the printer dialog currently open. The printer listener updates
     * them and null-checks each one, and onPrintCancelled clears deviceLayout so later callbacks
     * skip it.
     */
    Button printConnectButton;
    ProgressBar deviceProgress;
    TextInputLayout deviceLayout;
    /**
     * The printer listener sets this on a successful connection and clears it when a new attempt
     * starts. printReceipt does nothing while it is null.
     */
    BluetoothSocket printerSocket;
    SwipeRefreshLayout swipeRefresh;
    LinearLayout detailsContainer;
    /**
     * A single client reused for most posts on this screen; sendTestimonial builds its own
     * instead.
     */
    ApiRequest apiClient;
    ProductChoiceManager productChoices;
    /**
     * Site key read from recaptcha_key.result. When it is null or empty, the verification step is
     * skipped and the image captcha is requested with an empty token.
     */
    String recaptchaKey;
    /**
     * Defaults to true. It is overwritten only when the response contains print_logo, and it is
     * passed on to ShareActivity.
     */
    boolean printLogo = true;
    int pendingRequest = 0;
    /**
     * Set to REQUEST_TYPE_BLUETOOTH before asking for Bluetooth permissions and to
     * REQUEST_TYPE_SHARE before asking for storage for sharing. The permission callback branches
     * on it.
     */
    int permissionRequest = 0;
    /**
     * Non-null only while status polling runs. onResume uses the null check so it never starts a
     * second timer.
     */
    Timer pollTimer;
    MaterialButton confirmButton;
    /**
     * Non-null only while a confirm cooldown is counting down.
     */
    CountDownTimer confirmTimer;
    /**
     * Keeps a slow status request from being overlapped by the next five-second tick. It is
     * cleared on both reply paths.
     */
    boolean fetching;
    boolean loaded = false;
    /**
     * Set once the three-minute polling window has ended. onResume checks it so polling does not
     * restart after that point.
     */
    boolean pollStopped;

    /**
     * Ends polling for good. Unlike cancelPolling, it also sets pollStopped, so a later onResume
     * will not start a new timer.
     */
    private void stopPolling() {
        pollStopped = true;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    /**
     * Disables the confirm button for sec seconds and shows the remaining count in its label. For
     * example, sec 30 builds a 30000 ms timer that ticks every second, giving labels ending in
     * roughly (29), (28) and so on, and onFinish restores the label and enables the button.
     * confirmButton must already be set, which renderTransaction does before any caller can reach
     * this.
     */
    private void startConfirmCountdown(int sec) {
        confirmButton.setEnabled(false);
        confirmTimer = new CountDownTimer(sec * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29999 ms remaining shows as 29, and the last tick
                // usually shows 0 or 1 before onFinish.
                long seconds = millisUntilFinished / 1000;
                String text = getString(R.string.payment_confirm) + " (" + seconds + ")";
                confirmButton.setText(text);
            }
            @Override
            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                // Clearing the field records that no countdown is running any more.
                confirmTimer = null;
            }
        };
        confirmTimer.start();
    }

    @Override
    public void onBackPressed() {
        // Any exception from the superclass is swallowed so the cleanup below always runs.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            // ignore
        }
        // Releasing the printer here as well as in onDestroy closes the Bluetooth connection as
        // soon as the user leaves, not only when the activity is destroyed.
        transaction = null;
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
        cancelPolling();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("id", 0) == 0 && getIntent().getStringExtra("data") == null) {
            ToastHelper.make(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
            onBackPressed();
            return;
        }
        setContentView(R.layout.transaction_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The toolbar shows the Up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        apiClient = new ApiRequest(this);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh restarts the activity with the same intent instead of refetching in
        // place.
        swipeRefresh.setOnRefreshListener(this::reloadActivity);
        detailsContainer = findViewById(R.id.details);
        // Both launchers are registered in onCreate, before the activity starts, because the
        // Activity Result API requires registration before that point.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onLauncherResult
        );
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult
        );
        // A data extra takes priority and is parsed without any network request once the menu
        // exists (onCreateOptionsMenu). Only when it is absent is the id fetched.
        if (getIntent().getStringExtra("data") == null) {
            loadTransactionDetails(getIntent().getIntExtra("id", 0));
        }
        // Removes the last_trx_id and last_trx_data preferences once this screen has opened.
        app.getPreferences().edit().remove("last_trx_id").remove("last_trx_data").apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (app.getHost().equals("store-two.example")) {
            MenuItem homeItem = menu.add(R.string.home);
            homeItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            homeItem.setIcon(R.drawable.ic_baseline_home_24_w);
            // The home item shows the refresh spinner, then starts HomeActivity in a cleared new
            // task, which drops this screen along with the rest of the back stack.
            homeItem.setOnMenuItemClickListener(this::onHomeClicked);
        }
        this.menu = menu;
        if (transaction == null && getIntent().getStringExtra("data") != null) {
            parseTransactionData(getIntent().getStringExtra("data"));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
        cancelPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (productChoices != null && productChoices.isShowing()) {
            productChoices.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        cancelPolling();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showPrintShareDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (transaction != null && transaction.isInProcess() && !pollStopped && pollTimer == null) {
            pollTimer = new Timer();
            pollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread. The fetching flag inside fetchTransaction
                    // keeps ticks from stacking up requests.
                    fetchTransaction(transaction.getId());
                }
            }, 5000, 5000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (productChoices != null && productChoices.isShowing()) {
            productChoices.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        cancelPolling();
    }

    /**
     * Stops and drops the timer but leaves pollStopped alone, unlike stopPolling, so a later
     * onResume may start polling again.
     */
    private void cancelPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    /**
     * Refreshes by starting a new instance with the same intent and finishing this one. If the
     * intent carries a data extra, the same response is parsed again rather than fetched fresh.
     */
    private void reloadActivity() {
        startActivity(getIntent());
        finish();
    }

    /**
     * Returning true marks the click as handled, so the menu does nothing further with it.
     */
    private boolean onHomeClicked(MenuItem item) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Fetches the full detail response by id behind a non-cancelable progress dialog and hands it
     * to parseTransactionData. An error shows its message and closes the screen.
     */
    private void loadTransactionDetails(int id) {
        if (transaction != null) {
            // Detaches any earlier transaction's listener so it stops reporting to this screen
            // while the new data loads.
            transaction.setListener(null);
        }
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        progressDialog.show();
        app.requestTransactionDetails(apiClient, id, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                ToastHelper.make(context, message, Toast.LENGTH_LONG, ToastHelper.ERROR).show();
                onBackPressed();
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                parseTransactionData(response);
            }
        });
    }

    /**
     * Lightweight status poll. It requests transaction_details for the id and reads only
     * is_in_process into the current transaction. Network errors, false success flags and JSON
     * errors are all ignored, so the next tick simply tries again.
     */
    private void fetchTransaction(int id) {
        // A request already in flight makes this tick a no-op.
        if (fetching) return;
        fetching = true;
        Map<String, String> params = app.getAuthParams();
        // The nested request key selects which block the shared get endpoint returns; here it is
        // only transaction_details.
        params.put("requests[transaction_details][id]", String.valueOf(id));
        apiClient.post(app.apiUrl("get"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                fetching = false;
            }
            @Override
            public void onSuccess(String successMessage) {
                fetching = false;
                // The screen was left (onBackPressed drops the transaction) while it was asked for
                if (transaction == null) return;
                try {
                    JSONObject jsonObject = new JSONObject(successMessage);
                    // Both the outer and the nested success flags must be true; otherwise the
                    // reply is dropped quietly.
                    if (!jsonObject.getBoolean("success")) return;
                    JSONObject trxDetails = jsonObject.getJSONObject("transaction_details");
                    if (!trxDetails.getBoolean("success")) return;
                    JSONObject results = trxDetails.getJSONObject("results");
                    transaction.setInProcess(results.getBoolean("is_in_process"));
                    // When processing has ended, the timer is cancelled and nulled first, then the
                    // screen is reopened by id so the full final details load. Requiring a live
                    // timer means only the first reply that sees the change triggers the reopen.
                    if (!transaction.isInProcess() && pollTimer != null) {
                        pollTimer.cancel();
                        pollTimer = null;
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transaction.getId());
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Turns the combined API response into screen state, then renders and, for in-process
     * transactions, starts polling. Required keys are success, recaptcha_key.result, the
     * account.results fields read below, transaction_details, testimonial, the product id and
     * payments.results. print_logo, product_choices and payment_group are optional. Any missing
     * required key throws JSONException, which toasts the parser message and closes the screen.
     */
    private void parseTransactionData(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getBoolean("success")) {
                // The site key is read before the success check on transaction details, so it is
                // stored even when the transaction itself is not found.
                recaptchaKey = jsonObject.getJSONObject("recaptcha_key").getString("result");
                JSONObject jsonAccount = jsonObject.getJSONObject("account");
                JSONObject jsonAccountResults = jsonAccount.getJSONObject("results");
                account = new UserAccount();
                account.setId(jsonAccountResults.getInt("id"));
                account.setUsername(jsonAccountResults.getString("username"));
                account.setName(jsonAccountResults.getString("name"));
                account.setEmail(jsonAccountResults.getString("email"));
                account.setPhone(jsonAccountResults.getString("phone"));
                account.setBalance(jsonAccountResults.getInt("balance"));
                account.setBalanceText(jsonAccountResults.getString("balance_str"));
                JSONObject jsonTrxDetails = jsonObject.getJSONObject("transaction_details");
                if (jsonTrxDetails.getBoolean("success")) {
                    // print_logo is optional; when it is absent, printLogo keeps its default of
                    // true.
                    if (jsonObject.has("print_logo")) {
                        printLogo = jsonObject.getJSONObject("print_logo").getBoolean("result");
                    }
                    JSONObject jsonResults = jsonTrxDetails.getJSONObject("results");
                    // A non-empty redirect_url opens externally and finish is called, but parsing
                    // continues past this point.
                    if (jsonResults.has("redirect_url") && !jsonResults.getString("redirect_url").isEmpty()) {
                        app.openUrl(jsonResults.getString("redirect_url"));
                        finish();
                    }
                    if (jsonResults.has("product_choices")) {
                        JSONObject productChoicesObj = jsonResults.getJSONObject("product_choices");
                        // Product choices are kept only when the items array has at least one
                        // entry; otherwise productChoices stays null and its button never shows.
                        if (productChoicesObj.getJSONArray("items").length() > 0) {
                            productChoices = new ProductChoiceManager(this, jsonResults.getInt("id"), productChoicesObj);
                        }
                    }
                    if (jsonObject.getJSONObject("testimonial").getBoolean("success")) {
                        // The testimonial is built only when results is a JSONObject. Any other
                        // value leaves testimonial null, which later selects the write form
                        // instead of the review dialog.
                        if (jsonObject.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                            JSONObject testimonialObj = jsonObject.getJSONObject("testimonial").getJSONObject("results");
                            testimonial = new Testimonial();
                            testimonial.setId(testimonialObj.getInt("id"));
                            testimonial.setName(testimonialObj.getString("name"));
                            testimonial.setPhone(testimonialObj.getString("phone"));
                            testimonial.setPublished(testimonialObj.getBoolean("is_published"));
                            testimonial.setMessage(testimonialObj.getString("message"));
                            testimonial.setTimestamp(testimonialObj.getInt("timestamp"));
                            testimonial.setDate(testimonialObj.getString("date"));
                        }
                    }
                    // The product id must be known to app.getProduct. Otherwise a generic error
                    // is shown and the screen closes before the Transaction is built.
                    if (app.getProduct(jsonResults.getJSONObject("product").getString("id")) == null) {
                        ToastHelper.make(context, getString(R.string.error), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
                        onBackPressed();
                        return;
                    }
                    // Transaction.fromJson builds the model from the results block; every render
                    // and action below reads it.
                    transaction = Transaction.fromJson(context, jsonResults);
                    // A restart (refresh, confirmed payment, sent testimonial) loads it anew by id
                    getIntent().putExtra("id", transaction.getId()).removeExtra("data");
                    // Payment lists are stored on the app object before rendering.
                    app.setPayments(jsonObject.getJSONObject("payments").getJSONArray("results"));
                    if (jsonObject.has("payment_group")) {
                        app.setPaymentGroup(jsonObject.getJSONObject("payment_group").getJSONObject("results"));
                    }
                    // Rendering happens before polling starts, so the views exist by the first
                    // tick five seconds later.
                    renderTransaction();
                    if (transaction.isInProcess()) {
                        // poll the status every 5 seconds and stop after 3 minutes
                        pollTimer = new Timer();
                        pollTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                fetchTransaction(transaction.getId());
                            }
                        }, 5000, 5000);
                        // Resetting pollStopped opens a new three-minute window for this response,
                        // which lets onResume restart polling within it.
                        pollStopped = false;
                        // The stop is posted on a separate Handler, not the handler field, so
                        // onPause and onStop do not remove it. It sets pollStopped when the three
                        // minutes are up, whatever state the activity is in.
                        new Handler().postDelayed(() -> stopPolling(), 180000);
                    }
                } else {
                    // A false success flag on transaction_details is treated as not found, and the
                    // screen closes.
                    ToastHelper.make(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
                    onBackPressed();
                }
            } else {
                // A false top-level success shows the server message and closes the screen.
                ToastHelper.make(context, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
                onBackPressed();
            }
        } catch (JSONException e) {
            ToastHelper.make(context, e.getMessage(), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
            onBackPressed();
        }
    }

    /**
     * Builds the visible screen from transaction and decides which single action button the footer
     * shows. The order of the blocks matters: a pay-amount product claims productChoicesBtn first,
     * product choices come next, then the redirect button. Only while productChoicesBtn is still
     * hidden does the share button take over helpButton. Menu items are added only if the menu is
     * already set.
     */
    private void renderTransaction() {
        // Unpaid transactions whose method is outside banks go to the website's transaction view
        // page for this id, and the screen closes before anything is drawn.
        if (transaction.isUnpaid() && !Arrays.asList(banks).contains(transaction.getPaymentMethod())) {
            app.openUrl(app.buildUrl("akun/riwayat-transaksi/view/" + transaction.getId()));
            finish();
            return;
        }
        if (menu != null) {
            if (menu instanceof MenuBuilder) {
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
            }
            // Re-order is shown always; the PDF item stays in the overflow and appears only when
            // the PDF url is non-empty.
            if (transaction.isReorderable()) {
                MenuItem reOrderItem = menu.add(getString(R.string.re_order));
                reOrderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                reOrderItem.setIcon(R.drawable.ic_trx_re_order);
                reOrderItem.setOnMenuItemClickListener(this::onReorderClicked);
            }
            if (transaction.getPdfUrl() != null && !transaction.getPdfUrl().isEmpty()) {
                MenuItem printPdfItem = menu.add(getString(R.string.download_pdf));
                printPdfItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                printPdfItem.setIcon(R.drawable.ic_baseline_download_24);
                printPdfItem.setOnMenuItemClickListener(this::onDownloadPdfClicked);
            }
        }
        MaterialButton productChoicesBtn = findViewById(R.id.productChoicesBtn);
        MaterialButton helpButton = findViewById(R.id.helpButton);
        RelativeLayout footerContent = findViewById(R.id.footerContent);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        RecyclerView transactionItems = findViewById(R.id.recyclerView);
        transactionItems.setLayoutManager(new LinearLayoutManager(this));
        transactionItems.setItemAnimator(new DefaultItemAnimator());
        // The list starts with the formatted base price. savePrintSettings later swaps in the
        // edited selling price.
        transactionAdapter = new TransactionItemsAdapter(transaction.getItems(), app.formatCurrency(transaction.getPrice()));
        transactionItems.setAdapter(transactionAdapter);
        // Shipping details are inflated into detailsContainer only when there is a shipping
        // origin; otherwise the container is hidden.
        if (transaction.getShippingOrigin() != null) {
            addShippingDetails();
        } else {
            findViewById(R.id.details).setVisibility(View.GONE);
        }
        if (transaction.isSuccess()) {
            // An existing testimonial swaps in a different icon, so the row signals that a
            // testimonial is already there.
            if (testimonial != null) {
                ((ImageView) findViewById(R.id.testimonialIcon)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment_black_24dp));
            }
            findViewById(R.id.testimonial).setOnClickListener((View v) -> this.onTestimonialClicked(v));
            // The hide_testimonial option defaults to false. When it is true, the testimonial row
            // and footer are hidden and helpButton opens the help dialog instead; when false, the
            // footer's help2 link opens it.
            boolean hideTestimonials = (Boolean) app.getAppConfig("hide_testimonial", false);
            View testimonialView = findViewById(R.id.testimonial);
            if (hideTestimonials) {
                testimonialView.setVisibility(View.GONE);
                footerContent.setVisibility(View.GONE);
                helpButton.setText(R.string.transaction_help_sort);
                helpButton.setOnClickListener((View v) -> this.onSortHelpClicked(v));
                helpButton.setVisibility(View.VISIBLE);
            } else {
                testimonialView.setVisibility(View.VISIBLE);
                footerContent.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.GONE);
                findViewById(R.id.help2).setOnClickListener((View v) -> this.onHelpLinkClicked(v));
            }
            // A pay product on a successful transaction takes over the action button. The button
            // is clicked straight away, so the payment form opens as soon as the screen renders;
            // the {AMOUNT} placeholder gets the product's price text.
            if (transaction.getPayProduct() != null) {
                productChoicesBtn.setText(getString(R.string.pay_amount_btn).replace("{AMOUNT}", transaction.getPayProduct().getPriceText()));
                productChoicesBtn.setOnClickListener((View v) -> this.onPayAmountClicked(v));
                helpButton.setVisibility(View.GONE);
                footerContent.setVisibility(View.GONE);
                productChoicesBtn.setVisibility(View.VISIBLE);
                productChoicesBtn.performClick();
            }
        }
        else {
            // For a transaction that is not successful, helpButton only opens help, and its
            // visibility is left as the layout sets it.
            helpButton.setOnClickListener((View v) -> this.onHelpDefaultClicked(v));
        }
        // Unpaid transactions get a cancel menu item, bank transfer details when a bank account is
        // present, and the confirm section when the payment method is active.
        if (transaction.isUnpaid()) {
            if (menu != null) {
                MenuItem cancelItem = menu.add(getString(R.string.cancel_transaction));
                cancelItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                cancelItem.setOnMenuItemClickListener(this::onCancelTransactionClicked);
            }
            if (transaction.getBankAccount() != null) {
                TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(transaction.getPaymentName());
                // The logo loads only when its path is non-empty. A successful load replaces the
                // payment name text with the image; a failure leaves the name showing.
                if (!transaction.getPaymentLogo().isEmpty()) {
                    ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    Picasso.get().load(app.resolveUrl(transaction.getPaymentLogo())).into(paymentLogo, new Callback() {
                        @Override
                        public void onError(Exception e) {
                        }
                        @Override
                        public void onSuccess() {
                            paymentLogo.setVisibility(View.VISIBLE);
                            paymentName.setVisibility(View.GONE);
                        }
                    });
                }
                TextView accountNumber = findViewById(R.id.account);
                // The bank account is a map read by the keys account and name. Tapping the account
                // number or the amount copies it to the clipboard.
                accountNumber.setText(transaction.getBankAccount().get("account"));
                accountNumber.setOnClickListener((View v) -> this.copyAccountNumber(v));
                TextView accountName = findViewById(R.id.accountName);
                accountName.setText(transaction.getBankAccount().get("name"));
                TextView paymentAmount = findViewById(R.id.paymentAmount);
                paymentAmount.setText(transaction.getPaymentAmount());
                paymentAmount.setOnClickListener((View v) -> this.copyTransferAmount(v));
                TextView transferHelp = findViewById(R.id.transfer_help);
                // The {DATE} placeholder in the transfer help text is replaced with the payment
                // deadline.
                transferHelp.setText(getResources().getString(R.string.transfer_help).replace("{DATE}", transaction.getPaymentDeadline()));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            if (hasActivePaymentMethod(transaction.getPaymentMethod())) {
                arrowView = findViewById(R.id.arrow);
                // Posting defers the animation until after layout, so arrowView.getHeight returns
                // the measured height rather than zero.
                arrowView.post(this::startArrowAnimation);
                confirmButton = findViewById(R.id.confirm_button);
                confirmButton.setOnClickListener((View v) -> this.onConfirmPaymentClicked(v));
                // Resumes a cooldown left over from an earlier confirm attempt, stored in seconds
                // by app.setLastConfirmPayment. Example: confirmed at 1000 and now 1010 gives 1000
                // > 980, so remaining = 1000 - 980 = 20 seconds. At now 1030 the test 1000 > 1000
                // fails and the button is usable at once.
                long now = System.currentTimeMillis() / 1000;
                if (app.getLastConfirmPayment() > now - 30) {
                    int remaining = (int)(app.getLastConfirmPayment() - (now - 30));
                    startConfirmCountdown(remaining);
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }
        else {
            // Share and print appear only for successful transactions with no pay product whose
            // voucher name does not start with cek, compared in lower case.
            if (transaction.isSuccess() && transaction.getPayProduct() == null && !transaction.getVoucherName().toLowerCase().startsWith("cek")) {
                if (menu != null) {
                    MenuItem shareItem = menu.add(getString(R.string.share));
                    shareItem.setIcon(R.drawable.ic_share_white_24dp);
                    shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setOnMenuItemClickListener(this::onShareMenuClicked);
                    if (menu != null) {
                        MenuItem printItem = menu.add(getString(R.string.print));
                        printItem.setIcon(R.drawable.ic_print_white_24dp);
                        printItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        printItem.setOnMenuItemClickListener(this::onPrintMenuClicked);
                    }
                }
            }
        }
        // Product choices apply only to successful transactions without a pay product. The button
        // is clicked immediately, so the choice list opens on render.
        if (productChoices != null && transaction.isSuccess() && transaction.getPayProduct() == null) {
            productChoicesBtn.setText(productChoices.getButtonText());
            productChoicesBtn.setOnClickListener((View v) -> this.onProductChoiceClicked(v));
            productChoicesBtn.performClick();
            helpButton.setVisibility(View.GONE);
            footerContent.setVisibility(View.GONE);
            productChoicesBtn.setVisibility(View.VISIBLE);
        }
        // Runs only while no earlier branch has shown productChoicesBtn, so the redirect button
        // never replaces a pay-amount or product-choice button.
        if (productChoicesBtn.getVisibility() == View.GONE && transaction.getRedirectButton() != null) {
            helpButton.setVisibility(View.GONE);
            footerContent.setVisibility(View.GONE);
            productChoicesBtn.setText(transaction.getRedirectButton().label);
            productChoicesBtn.setOnClickListener((View v) -> this.onRedirectClicked(v));
            productChoicesBtn.setVisibility(View.VISIBLE);
        }
        // The share button uses helpButton and also depends on productChoicesBtn still being
        // hidden, so the screen shows at most one footer action.
        if (productChoicesBtn.getVisibility() == View.GONE && transaction.getShareButton() != null) {
            footerContent.setVisibility(View.GONE);
            helpButton.setText(transaction.getShareButton().label);
            helpButton.setOnClickListener((View v) -> this.onWebShareClicked(v));
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear scan of app.getPayments by id. A match counts only when it is active. An
     * inactive entry does not end the scan, so a later active entry with the same id still returns
     * true; no match, or an empty list, returns false.
     */
    private boolean hasActivePaymentMethod(String paymentMethodId) {
        ArrayList<Payment> methods = app.getPayments();
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getId().equals(paymentMethodId)) {
                if (methods.get(i).isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the bounce at the arrow's own measured height, so the arrow moves down by exactly one
     * arrow length.
     */
    private void startArrowAnimation() {
        bobArrowDown(arrowView.getHeight());
    }

    /**
     * Moves the arrow down by height over 600 ms, and the end listener then starts bobArrowUp. The
     * two methods call each other, so the bounce repeats without end.
     */
    private void bobArrowDown(int height) {
        arrowView.animate().translationY(height).alpha(1.0f).setDuration(600L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                bobArrowUp(height);
            }
        });
    }

    private void bobArrowUp(final int height) {
        arrowView.animate().translationY(0.0f).alpha(1.0f).setDuration(600L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                bobArrowDown(height);
            }
        });
    }

    /**
     * The payment method id decides whether confirmation is posted directly or goes through
     * verification first.
     */
    private void onConfirmPaymentClicked(View view) {
        // these banks are confirmed without a security check
        switch (transaction.getPaymentMethod()) {
            case "bank_bca":
            case "bank_bni":
            case "bank_danamon":
            case "bank_bri":
            case "bank_mandiri":
            case "bank_jatim":
            case "bank_muamalat":
                // Three nulls mean no captcha field and no token pair are added to the post.
                submitPaymentConfirmation(null, null, null);
                break;
            // Every other method id has to pass the verification and image-captcha flow before the
            // confirmation is posted.
            default:
                startRecaptchaVerification();
        }
    }

    /**
     * Asks the API for an image captcha, passing the payment method and the verification token;
     * the token is an empty string when no site key is set. The reply's token is Base64 text that
     * decodes to two parts joined by a colon, which become a field name and its value. Example:
     * text decoding to k:v calls showCaptchaDialog with k and v, and the later post sends k=v
     * alongside captcha set to the typed code.
     */
    private void requestPaymentCaptcha(String recaptchaToken) {
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = app.getAuthParams();
        params.put("requests[payment_captcha][payment]", transaction.getPaymentMethod());
        params.put("requests[payment_captcha][token]", recaptchaToken);
        apiClient.post(app.apiUrl("get"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                DialogHelper.show(context, message, false);
            }
            @Override
            public void onSuccess(String successMessage) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(successMessage);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject paymentCaptcha = jsonObject.getJSONObject("payment_captcha");
                        if (paymentCaptcha.getBoolean("success")) {
                            String token = paymentCaptcha.getJSONObject("results").getString("token");
                            byte[] decoded = Base64.decode(token, Base64.DEFAULT);
                            // new String without a charset uses the platform default to read the
                            // decoded bytes.
                            String decodedStr = new String(decoded);
                            String[] split = decodedStr.split(":");
                            showCaptchaDialog(paymentCaptcha.getJSONObject("results").getString("captcha"), split[0], split[1]);
                        } else {
                            DialogHelper.show(context, paymentCaptcha.getString("message"), false);
                        }
                    } else {
                        DialogHelper.show(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    DialogHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * With a non-empty key, SafetyNet's reCAPTCHA check runs on it: its result callback goes
     * to onRecaptchaResult and its error callback to showVerificationError. With no key, the image
     * captcha is requested directly with an empty token.
     */
    private void startRecaptchaVerification() {
        String key = recaptchaKey;
        if (key != null && !key.isEmpty()) {
            SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey)
                    .addOnSuccessListener(this, result -> onRecaptchaResult(result))
                    .addOnFailureListener(this, e -> showVerificationError(e));
        } else {
            requestPaymentCaptcha("");
        }
    }

    /**
     * A non-empty token from the response is required. A null or empty one shows
     * cannot_verify_request instead of calling the API.
     */
    private void onRecaptchaResult(SafetyNetApi.RecaptchaTokenResponse response) {
        if (response.getTokenResult() != null && !response.getTokenResult().isEmpty()) {
            requestPaymentCaptcha(response.getTokenResult());
        } else {
            DialogHelper.show(context, getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * One exception type gets the generic cannot-verify message; any other exception shows its own
     * message.
     */
    private void showVerificationError(Exception e) {
        if (e instanceof ApiException) {
            DialogHelper.show(context, getString(R.string.cannot_verify_request), false);
        } else {
            DialogHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    /**
     * Posts the confirmation to the site's payment endpoint for this method and transaction.
     * captchaCode, the typed code, is sent as captcha, and tokenName and tokenValue are added as
     * their own key and value only when both are present. A success flag restarts the screen with
     * the same intent so the new status loads.
     */
    private void submitPaymentConfirmation(String captchaCode, String tokenName, String tokenValue) {
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = app.getAuthParams();
        if (captchaCode != null) {
            params.put("captcha", captchaCode);
        }
        if (tokenName != null && tokenValue != null) {
            params.put(tokenName, tokenValue);
        }
        // Example: method id m and transaction 42 post to /payment/m/trx/42?format=json on the
        // site.
        apiClient.post(app.buildUrl("/payment/" + transaction.getPaymentMethod() + "/trx/" + transaction.getId() + "?format=json"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                // A network error counts as an attempt too. The current time is stored and the
                // 30-second cooldown starts, so renderTransaction can resume it if the screen
                // reopens within that time.
                app.setLastConfirmPayment(System.currentTimeMillis() / 1000);
                startConfirmCountdown(30);
                ToastHelper.make(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.INFO).show();
            }

            @Override
            public void onSuccess(String successMessage) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(successMessage);
                    if (jsonObject.getBoolean("success")) {
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                }
                // A false success flag or unparseable JSON falls through to here and is handled
                // the same as an error, with the cooldown and an informational toast.
                app.setLastConfirmPayment(System.currentTimeMillis() / 1000);
                startConfirmCountdown(30);
                ToastHelper.make(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.INFO).show();
            }
        });
    }

    /**
     * Entry point for help. One specific domain skips the dialog and opens ContactUsActivity with
     * the transaction. Otherwise, configured help_trx_messages replace the built-in options with
     * one row per message, each sending a WhatsApp complaint. With no configured messages, the
     * four fixed rows are wired instead.
     */
    private void showHelpDialog() {
        if (app.getHost().equals("store-one.example")) {
            Intent intent = new Intent(context, ContactUsActivity.class);
            intent.putExtra("transaction", transaction);
            startActivity(intent);
            return;
        }
        final View contentView = View.inflate(context, R.layout.transaction_help_dialog, null);
        ViewGroup contentLayout = contentView.findViewById(R.id.content);
        JSONArray helpMessages = (JSONArray) app.getConfig("help_trx_messages", new JSONArray());
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setView(contentView);
        // The dialog is created before the rows are wired because every row handler needs it in
        // order to dismiss it.
        final AlertDialog dialog = dialogBuilder.create();
        if (helpMessages.length() > 0) {
            contentLayout.removeAllViews();
            for (int i = 0; i < helpMessages.length(); i++) {
                View listItem = View.inflate(context, R.layout.transaction_help_dialog_custom_list, null);
                try {
                    // getString returns any entry as text (a number shows its digits, a JSON null
                    // the word null). It throws only for a Java-null entry, which an array parsed
                    // from the stored config never holds; only that row would be skipped.
                    String message = helpMessages.getString(i);
                    ((TextView) listItem.findViewById(R.id.text)).setText(message);
                    listItem.findViewById(R.id.layout).setOnClickListener(v -> sendComplaintWhatsApp(message, dialog, v));
                    contentLayout.addView(listItem);
                }
                catch (JSONException e) {
                    // ignore
                }
            }
        } else {

            contentView.findViewById(R.id.help1).setOnClickListener(v -> { onHelpOneClicked(dialog, v); });
            contentView.findViewById(R.id.help2).setOnClickListener(v -> { onHelpTwoClicked(dialog, v); });

            LinearLayout help3Button = contentView.findViewById(R.id.help3);
            // The third option, which sends a complaint, works only for successful transactions;
            // otherwise its row is disabled.
            if (transaction.isSuccess()) {
                help3Button.setOnClickListener(v -> { onHelpThreeClicked(dialog, v); });
            }
            else {
                help3Button.setEnabled(false);
            }
            contentView.findViewById(R.id.help4).setOnClickListener(v -> { onContactUsClicked(dialog, v); });
        }
        // The close button is bound when the dialog shows, through the shared bindDialogClose
        // helper.
        dialog.setOnShowListener(di -> { bindDialogClose(contentView, dialog, di); });
        dialog.show();
    }

    /**
     * Both payment-help options open the same transfer complaint form with different message
     * prefixes.
     */
    private void onHelpOneClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        showPaymentHelpDialog(getString(R.string.transaction_help1));
    }

    private void onHelpTwoClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        showPaymentHelpDialog(getString(R.string.transaction_help2));
    }

    /**
     * Sends a complaint straight to the API with the third help text as its message, without any
     * form.
     */
    private void onHelpThreeClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        sendComplaint(getResources().getString(R.string.transaction_help3));
    }

    private void onContactUsClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        Intent intent = new Intent(context, ContactUsActivity.class);
        intent.putExtra("transaction", transaction);
        startActivity(intent);
    }

    /**
     * Opens the bank transfer complaint form unless feedback was sent in the last 120 seconds.
     * Example: last send at 1000 and now 1090 gives 1000 > 970, so a notice is shown instead; at
     * now 1121 the form opens. The prefix heads both the form text and the message that
     * submitComplaintForm sends.
     */
    private void showPaymentHelpDialog(final String messagePrefix) {
        long lastSend = app.getLastSendFeedback();
        long now = System.currentTimeMillis() / 1000;
        if (lastSend > now - 120) { // less than 2 minute
            ToastHelper.make(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, ToastHelper.WARNING).show();
            return;
        }
        final View contentView = View.inflate(context, R.layout.payment_help_dialog, null);
        TextView message = contentView.findViewById(R.id.message);
        message.setText(messagePrefix);
        AutoCompleteTextView bankName = contentView.findViewById(R.id.bankName);
        TextInputEditText accountName = contentView.findViewById(R.id.accountName);
        TextInputEditText accountNumber = contentView.findViewById(R.id.accountNumber);
        TextInputEditText amount = contentView.findViewById(R.id.amount);
        TextInputEditText date = contentView.findViewById(R.id.date);
        MaterialButton button = contentView.findViewById(R.id.button);
        // These names are only suggestions for an AutoCompleteTextView, so the user can still type
        // a bank that is not in the list.
        String[] bankNames = new String[]{
                "BANK BRI",
                "BANK MANDIRI",
                "BANK BCA",
                "BANK BNI",
                "BANK BTN",
                "BANK CIMB NIAGA",
                "BANK OCBC NISP",
                "BANK MAYBANK",
                "BANK DANAMON",
                "BANK PERMATA",
                "BANK BJB",
                "BANK HSBC",
                "BANK DBS",
                "BANK BUKOPIN",
                "BANK MAYAPADA",
                "BANK MEGA",
        };
        bankName.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, bankNames));
        // TYPE_NULL keeps the keyboard from editing the date. Focusing the field opens the
        // calendar instead, which writes the value.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener((View v, boolean hasFocus) -> { showDatePicker(date, v, hasFocus); });
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(contentView);
        // The sheet size and button handlers are set on show, once contentView has been laid out
        // and has a real height.
        dialog.setOnShowListener(di -> {
            setupComplaintSheet(contentView, button, messagePrefix, bankName, accountName, accountNumber, amount, date, di);
        });
        dialog.show();
    }

    /**
     * Sets the content's measured height as the bottom sheet's peek height, binds the
     * close button, and makes the send button pass every field to submitComplaintForm. The field
     * references are captured, so their text is read at tap time.
     */
    private void setupComplaintSheet(final View contentView, MaterialButton button, String messagePrefix, AutoCompleteTextView bankName, TextInputEditText accountName, TextInputEditText accountNumber, TextInputEditText amount, TextInputEditText date, DialogInterface di) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) di;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
        }
        contentView.findViewById(R.id.close).setOnClickListener(v -> { dismissBottomSheet(bottomSheetDialog, v); });
        button.setOnClickListener(v -> {
            submitComplaintForm(messagePrefix, bankName, accountName, accountNumber, amount, date, di, v);
        });
    }

    /**
     * Only a gain of focus opens the picker, and the calendar cannot go past the current moment.
     * Dismissing the dialog clears the field's focus, so tapping the field again raises a new
     * focus gain and reopens the picker.
     */
    private void showDatePicker(TextInputEditText date, View v, boolean hasFocus) {
        if (hasFocus) {
            CalendarView calendarView = new CalendarView(context);
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
            dialogBuilder.setTitle(R.string.transfer_date);
            dialogBuilder.setView(calendarView);
            dialogBuilder.setOnDismissListener(di -> { clearTextFocus(date, di); });
            final Dialog dateDialog = dialogBuilder.create();
            dateDialog.setOnShowListener(dateDialogInterface -> bindDatePicker(calendarView, date, dateDialogInterface));
            dateDialog.show();
        }
    }

    /**
     * At least two characters are required. Null or shorter text sets an error on the
     * TextInputLayout two parents above the field and leaves the dialog open; valid text dismisses
     * it first, then sends.
     */
    private void submitTestimonialIfValid(TextInputEditText message, DialogInterface di, View v) {
        if (message.getText() == null || message.getText().length() < 2) {
            TextInputLayout textInputLayout = (TextInputLayout) message.getParent().getParent();
            textInputLayout.setError(getString(R.string.error_testimonial_message));
            textInputLayout.setErrorEnabled(true);
            return;
        }
        di.dismiss();
        sendTestimonial(message.getText().toString());
    }

    /**
     * Skips the request when the text equals the saved testimonial, so saving an unchanged edit
     * does nothing. On success the screen finishes and restarts with the same intent, which
     * reloads the testimonial. Errors and false flags show a message and keep the screen as it is.
     */
    private void sendTestimonial(String message) {
        if (testimonial != null && testimonial.getMessage().equals(message)) {
            return;
        }
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = app.getAuthParams();
        params.put("message", message);
        params.put("transaction_id", String.valueOf(transaction.getId()));
        new ApiRequest(this).post(app.apiUrl("send-testimonial"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                DialogHelper.show(context, message, false);
            }
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        ToastHelper.make(context, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                        finish();
                        startActivity(getIntent());
                    } else {
                        DialogHelper.show(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    DialogHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * With a wa_cs number configured, builds a multi-line complaint from the transaction fields
     * plus the chosen issue, URL-encodes it as UTF-8 and opens a WhatsApp chat URL with it as the
     * prefilled text. Without a number, it falls back to sendComplaint through the API. The dialog
     * is dismissed in both cases.
     */
    private void sendComplaintWhatsApp(String issueDescription, AlertDialog dialog, View v) {
        String phone = (String) app.getConfig("wa_cs", "");
        if (!phone.isEmpty()) {
            try {
                String message = "Komplain Transaksi\n\n" +
                        "ID TRX: " + transaction.getId() + "\n" +
                        "Nominal Voucher: " + transaction.getVoucherName() + "\n" +
                        "Nominal/ID Plgn: " + transaction.getCustomerId() + "\n" +
                        "Nomor HP: " + transaction.getPhone() + "\n" +
                        "Status: " + transaction.getStatus() + "\n" +
                        "Tanggal: " + transaction.getDate() + "\n\n" +
                        issueDescription;
                // URLEncoder turns spaces into + and newlines into %0A, so the whole text travels
                // as one query value.
                message = URLEncoder.encode(Objects.requireNonNull(message), StandardCharsets.UTF_8.name());
                app.openUrl("https://wa.me/" + phone + "?text=" + message);
            } catch (UnsupportedEncodingException ignore) {}
        }
        else {
            dialog.dismiss();
            sendComplaint(issueDescription);
        }
        dialog.dismiss();
    }

    /**
     * Posts a one-line complaint to send-feedback: transaction 42 with prefix P becomes Komplain
     * Transaksi ID: 42 > P, with invoice_id fixed at 0. Only a success flag stores the feedback
     * time that showPaymentHelpDialog uses for its 120-second limit.
     */
    private void sendComplaint(String messagePrefix) {
        String message = "Komplain Transaksi ID: " + transaction.getId() + " > " + messagePrefix;

        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = app.getAuthParams();
        params.put("message", message);
        params.put("invoice_id", "0");
        apiClient.post(app.apiUrl("send-feedback"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                DialogHelper.show(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        app.setLastSendFeedback(System.currentTimeMillis() / 1000);
                        ToastHelper.make(context, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                    } else {
                        DialogHelper.show(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    DialogHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Shows the shipment status page for this transaction and its AWB number in a WebView inside a
     * bottom sheet. Returning true from shouldOverrideUrlLoading stops the WebView from loading
     * links the page navigates to.
     */
    private void showDeliveryStatus() {
        final View contentView = View.inflate(context, R.layout.delivery_status_dialog, null);
        WebView webView = contentView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        app.configureWebView(this, webView);
        webView.loadUrl(app.buildUrl("status-pengiriman/trx/" + transaction.getId() + "/" + transaction.getAwbNumber()));
        BottomSheetDialog dialog = createBottomSheet(contentView);
        dialog.show();
    }

    /**
     * Builds the complaint from the form, one labelled line per field, and posts it to
     * send-feedback with invoice_id 0. TransactionDetailsComplaintCallback receives the progress
     * dialog and the sheet to handle the reply. Empty fields are sent as empty values.
     */
    private void submitComplaintForm(String messagePrefix, AutoCompleteTextView bankName,
                                     TextInputEditText accountName, TextInputEditText accountNumber,
                                     TextInputEditText amount, TextInputEditText date, DialogInterface di, View v) {
        int transactionId = transaction.getId();
        String selectedBank = bankName.getText().toString();
        // requireNonNull throws if a field's Editable is null; String.valueOf then turns the text
        // into a String.
        String name = String.valueOf(Objects.requireNonNull(accountName.getText()));
        String number = String.valueOf(Objects.requireNonNull(accountNumber.getText()));
        String transferAmount = String.valueOf(Objects.requireNonNull(amount.getText()));
        String transferDate = String.valueOf(Objects.requireNonNull(date.getText()));
        String message = "Komplain Transaksi ID: " + transactionId + " > " + messagePrefix + "\n" +
                "BANK: " + selectedBank + "\n" +
                "NAMA: " + name + "\n" +
                "NO. REK: " + number + "\n" +
                "JUMLAH: " + transferAmount + "\n" +
                "TANGGAL: " + transferDate;

        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = app.getAuthParams();
        params.put("message", message);
        params.put("invoice_id", "0");
        apiClient.post(app.apiUrl("send-feedback"), params, new TransactionDetailsComplaintCallback(this, progressDialog, di));
    }

    private void onHelpLinkClicked(View v) {
        showHelpDialog();
    }

    private void onHelpDefaultClicked(View v) {
        showHelpDialog();
    }

    /**
     * Form for a new testimonial. It cannot be cancelled from outside, so only its close or send
     * buttons end it.
     */
    private void showTestimonialDialog() {
        final View contentView = View.inflate(context, R.layout.form_testimonial_dialog, null);
        TextInputEditText message = contentView.findViewById(R.id.message);
        MaterialButton closeButton = contentView.findViewById(R.id.close);
        MaterialButton sendButton = contentView.findViewById(R.id.send);
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setView(contentView);
        dialogBuilder.setCancelable(false);
        final Dialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(di -> { bindNewTestimonialButtons(closeButton, sendButton, message, di); });
        dialog.show();
    }

    /**
     * Opens the product form for the pay product, prefilled from this transaction. setTarget runs
     * twice and the second call wins: the override target when present, otherwise the normal
     * target. TransactionDetailsPaymentListener handles what the form reports.
     */
    private void onPayAmountClicked(View v) {
        ProductDetailScreen form = new ProductDetailScreen(this);
        form.setProduct(transaction.getPayProduct());
        form.setTarget(transaction.getTarget());
        form.setPhone(transaction.getPhone());
        form.setCustomerNumber(transaction.getCustomerId());
        form.setTarget(transaction.getTargetOverride() != null ? transaction.getTargetOverride() : transaction.getTarget());
        form.setListener(new TransactionDetailsPaymentListener(this));
        form.show();
    }

    /**
     * Builds a product form for any product, prefilled with this transaction's phone. An empty
     * customer id is passed on as null. When the form creates a transaction, this screen opens a
     * details screen for the new id, with the response as data when there is one, and finishes
     * itself.
     */
    public final ProductDetailScreen createPaymentForm(Product product) {
        final ProductDetailScreen screen = new ProductDetailScreen(this);
        screen.setProduct(product);
        screen.setDefaultPhone(transaction.getPhone());
        screen.setDefaultCustomerNumber(!transaction.getCustomerId().isEmpty() ? transaction.getCustomerId() : null);
        screen.setListener(new ProductDetailScreen.DetailTarget() {
            // Both pickers write only the picked phone into the input; name and photo are not
            // used.
            private void onCustomerNumberPicked(TextInputEditText input, String phone, String name, String photo) {
                fillInput(input, phone);
            }

            private void onPhonePicked(TextInputEditText input, String phone, String name, String photo) {
                fillInput(input, phone);
            }

            @Override
            public void onTransactionCreated(int transactionId, String message) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", transactionId);
                if (message != null) intent.putExtra("data", message);
                startActivity(intent);
                finish();
            }

            @Override
            public void onSubmit(ProductDetailScreen productDetailScreen, Map data) {
                // Submitting simply hands the form data back to the same screen's processOrder.
                productDetailScreen.processOrder(data);
            }

            @Override
            public void onPickPhone(TextInputEditText input) {
                openInputPicker(input, (phone, name, photo) -> onPhonePicked(input, phone, name, photo));
            }

            @Override
            public void onPickCustomerNumber(TextInputEditText input) {
                openInputPicker(input, (phone, name, photo) -> onCustomerNumberPicked(input, phone, name, photo));
            }

            @Override
            public void onError(String message) {
                DialogHelper.show(context, message, false);
            }
        });
        return screen;
    }

    private void onSortHelpClicked(View v) {
        showHelpDialog();
    }

    /**
     * An existing testimonial opens the read-only review, which offers editing; without one, the
     * new-testimonial form opens.
     */
    private void onTestimonialClicked(View v) {
        if (testimonial != null) {
            showTransactionReview();
        } else {
            showTestimonialDialog();
        }
    }

    /**
     * A JSONException from building the choice list is swallowed, so the tap then does nothing.
     */
    private void onProductChoiceClicked(View v) {
        try {
            productChoices.show();
        } catch (JSONException e) {
        }
    }

    /**
     * An empty redirect url makes the button do nothing.
     */
    private void onRedirectClicked(View v) {
        if (!transaction.getRedirectButton().url.isEmpty()) {
            app.openUrl(transaction.getRedirectButton().url);
        }
    }

    /**
     * Adds the transaction id as a query parameter: a url containing ? gets &id=, and any other
     * url gets ?id=. Example: u?a=1 with id 42 becomes u?a=1&id=42, and u becomes u?id=42.
     * app.resolveUrl makes it a full link before it is shared.
     */
    private void onWebShareClicked(View v) {
        if (!transaction.getShareButton().url.isEmpty()) {
            String url = transaction.getShareButton().url + (transaction.getShareButton().url.contains("?") ? "&id=" : "?id=") + transaction.getId();
            new LinkSharer(this).share(app.resolveUrl(url));
        }
    }

    /**
     * Read-only view of the saved testimonial, with close and edit buttons wired when shown.
     */
    private void showTransactionReview() {
        final View contentView = View.inflate(context, R.layout.transaction_review_dialog, null);
        TextView userTextView = contentView.findViewById(R.id.user);
        TextView phoneTextView = contentView.findViewById(R.id.phoneNumber);
        TextView dateTextView = contentView.findViewById(R.id.date);
        TextView messageTextView = contentView.findViewById(R.id.message);
        userTextView.setText(testimonial.getName());
        phoneTextView.setText(testimonial.getPhone());
        dateTextView.setText(testimonial.getDate());
        messageTextView.setText(testimonial.getMessage());
        MaterialButton closeButton = contentView.findViewById(R.id.close);
        MaterialButton editButton = contentView.findViewById(R.id.edit);
        // now is in seconds to match the testimonial timestamp. Example: a timestamp of 1000 hides
        // the edit button once now passes 173800.
        long now = System.currentTimeMillis() / 1000;
        // a testimonial can only be edited within 48 hours
        if (testimonial.getTimestamp() + 172800 < now) {
            editButton.setVisibility(View.GONE);
        }
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setView(contentView);
        final Dialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(di -> { bindTestimonialButtons(closeButton, editButton, di); });
        dialog.show();
    }

    private void onEditTestimonialClicked(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
        showEditTestimonialDialog();
    }

    /**
     * Reuses the testimonial form, retitled and prefilled with the current message, with the
     * cursor placed at its end. Saving goes through the same two-character check, and
     * sendTestimonial skips the request if the text has not changed.
     */
    private void showEditTestimonialDialog() {
        final View contentView = View.inflate(context, R.layout.form_testimonial_dialog, null);
        TextView title = contentView.findViewById(R.id.title);
        title.setText(R.string.edit_testimonial);
        TextInputEditText message = contentView.findViewById(R.id.message);
        message.setText(testimonial.getMessage());
        message.setSelection(testimonial.getMessage().length());
        MaterialButton closeButton = contentView.findViewById(R.id.close);
        MaterialButton sendButton = contentView.findViewById(R.id.send);
        sendButton.setText(R.string.save);
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setView(contentView);
        dialogBuilder.setCancelable(false);
        final Dialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(di -> { bindEditTestimonialButtons(closeButton, sendButton, message, di); });
        dialog.show();
    }

    /**
     * Only Yes does anything; No just lets the dialog close.
     */
    private void buildConfirmCancelDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setTitle(getString(R.string.cancel_transaction));
        dialogBuilder.setMessage(getString(R.string.cancel_transaction_message));
        dialogBuilder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            onCancelConfirmed(dialogInterface, i);
        });
        dialogBuilder.setNegativeButton(R.string.no, (dialog, which) -> {
            ignoreNo(dialog, which);
        });
        dialogBuilder.show();
    }

    private boolean onCancelTransactionClicked(MenuItem item) {
        buildConfirmCancelDialog();
        return true;
    }

    /**
     * Requests the voucher matching this transaction's voucher id.
     * TransactionDetailsReorderCallback takes the reply together with the progress dialog it must
     * dismiss.
     */
    private boolean onReorderClicked(MenuItem item) {
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = app.getAuthParams();
        params.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId()));
        apiClient.post(app.apiUrl("get"), params, new TransactionDetailsReorderCallback(this, progressDialog));
        return true;
    }

    private boolean onDownloadPdfClicked(MenuItem item) {
        app.openUrl(transaction.getPdfUrl());
        return true;
    }

    /**
     * Posts cancel_transaction with the transaction id. TransactionDetailsCancelCallback handles
     * the reply and the progress dialog.
     */
    private void onCancelConfirmed(DialogInterface dialogInterface, int which) {
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = app.getAuthParams();
        params.put("id", String.valueOf(transaction.getId()));
        apiClient.post(app.apiUrl("cancel_transaction"), params, new TransactionDetailsCancelCallback(this, progressDialog));
    }

    /**
     * The clipboard service may come back null, in which case nothing is copied and no toast
     * appears.
     */
    private void copyAccountNumber(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clipData = ClipData.newPlainText(getString(R.string.account_number), transaction.getBankAccount().get("account"));
            clipboard.setPrimaryClip(clipData);
            ToastHelper.make(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        }
    }

    /**
     * Copies only the digits, so a shown amount such as Rp 150.000 goes to the clipboard as
     * 150000.
     */
    private void copyTransferAmount(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clipData = ClipData.newPlainText(getString(R.string.transfer_amount), transaction.getPaymentAmount().replaceAll("\\D", ""));
            clipboard.setPrimaryClip(clipData);
            ToastHelper.make(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        }
    }

    /**
     * Asks for storage write permission first. permissionRequest REQUEST_TYPE_SHARE makes
     * onPermissionResult open the share dialog when the request returns; the grant map is not
     * consulted.
     */
    private boolean onShareMenuClicked(MenuItem item) {
        permissionRequest = REQUEST_TYPE_SHARE;
        permissionLauncher.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        return true;
    }

    /**
     * Printing always goes through initPrinter, which connects or asks for permissions before any
     * receipt is written.
     */
    private boolean onPrintMenuClicked(MenuItem item) {
        initPrinter();
        return true;
    }

    /**
     * Share version of the print dialog layout: the same price, header and footer fields, retitled
     * and given a share icon, with no device or paper size field. Next saves the values and opens
     * ShareActivity through savePrintSettings.
     */
    private void showPrintShareDialog() {
        final View contentView = View.inflate(context, R.layout.print_share_dialog, null);
        TextView title = contentView.findViewById(R.id.title);
        title.setText(R.string.share);
        ImageView icon = contentView.findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_share_white_24dp));
        TextInputEditText price = contentView.findViewById(R.id.price);
        TextInputEditText header = contentView.findViewById(R.id.header);
        TextInputEditText footer = contentView.findViewById(R.id.footer);
        // print_show_form defaults to true; when it is false, the header and footer fields keep
        // the visibility the layout gives them.
        if (app.getPreferences().getBoolean("print_show_form", true)) {
            TextInputLayout headerLayout = (TextInputLayout) header.getParent().getParent();
            headerLayout.setVisibility(View.VISIBLE);
            TextInputLayout footerLayout = (TextInputLayout) footer.getParent().getParent();
            footerLayout.setVisibility(View.VISIBLE);
            View contentContainer = contentView.findViewById(R.id.nestedScrollView);
            contentContainer.setScrollbarFadingEnabled(false);
        }
        // The formatter is attached before setText, so the initial selling price is grouped and
        // checked against the base price straight away.
        attachRupiahFormatter(price);
        price.setText(String.valueOf(transaction.getSellingPrice()));
        header.setText(app.getPreferences().getString("print_header", ""));
        footer.setText(app.getPreferences().getString("print_footer", ""));
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setView(contentView)
                .setNegativeButton(R.string.cancel, (di, which) -> { ignoreCancel(di, which); })
                .setPositiveButton(R.string.next, (di, which) -> {
                    savePrintSettings(price, header, footer, di, which);
                })
                .show();
    }

    /**
     * Creates the printer and its listener on first use, then calls start on every call.
     * Connection results are posted to the UI thread with runOnUiThread before they touch views,
     * and onReady opens the device dialog with the printer's device list. Disabled Bluetooth, a
     * missing permission and a failed scan all go through ensureBluetoothPermissions.
     */
    private void initPrinter() {
        if (printer == null) {
            printer = new BluetoothPrinter();
            printer.setListener(new BluetoothPrinter.Listener() {
                @Override
                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    runOnUiThread(() -> showConnectFailed());
                }

                @Override
                public void onBluetoothDisabled() {
                    ensureBluetoothPermissions();
                }

                @Override
                public void onPermissionRequired() {
                    ensureBluetoothPermissions();
                }

                @Override
                public void onNotSupported() {
                    ToastHelper.make(context, getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }

                @Override
                public void onConnected(BluetoothSocket socket) {
                    runOnUiThread(() -> applyConnectedSocket(socket));
                }

                @Override
                public void onReady(BluetoothAdapter bluetoothAdapter) {
                    showPrinterDialog(printer.getDevices());
                }

                private void applyConnectedSocket(BluetoothSocket socket) {
                    // The connected device's address is saved as print_device, so
                    // showPrinterDialog connects to it automatically next time.
                    app.getPreferences().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();
                    printerSocket = socket;
                    if (deviceProgress != null) deviceProgress.setVisibility(View.GONE);
                    if (printConnectButton != null) printConnectButton.setEnabled(true);
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(true);
                    }
                }

                private void showConnectFailed() {
                    if (deviceProgress != null) deviceProgress.setVisibility(View.GONE);
                    if (deviceLayout != null) {
                        deviceLayout.setError(getString(R.string.connecting_failed));
                        deviceLayout.setErrorEnabled(true);
                        deviceLayout.setEnabled(true);
                    }
                }

                @Override
                public void onScanFailed() {
                    ensureBluetoothPermissions();
                }

                @Override
                public void onConnecting() {
                    // A new attempt drops the old socket, so printReceipt does nothing until
                    // onConnected supplies a new one; the dialog views are locked meanwhile.
                    printerSocket = null;
                    if (deviceProgress != null) deviceProgress.setVisibility(View.VISIBLE);
                    if (printConnectButton != null) printConnectButton.setEnabled(false);
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(false);
                    }
                }
            });
        }
        printer.start(context);
    }

    /**
     * On API 31 and later, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. If either is
     * missing, both are requested with permissionRequest REQUEST_TYPE_BLUETOOTH, and
     * onPermissionResult calls back here. Once they are granted, or on older versions, the user is
     * asked to turn Bluetooth on.
     */
    private void ensureBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
            permissionRequest = REQUEST_TYPE_BLUETOOTH;
            permissionLauncher.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
        } else {
            requestBluetoothEnable();
        }
    }

    /**
     * The standard enable-Bluetooth intent action; the result returns through onLauncherResult
     * with REQUEST_TYPE_BLUETOOTH pending.
     */
    private void requestBluetoothEnable() {
        pendingRequest = REQUEST_TYPE_BLUETOOTH;
        resultLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * Linear search by address that returns true on the first match and false for an empty list.
     */
    final boolean containsDevice(ArrayList<BluetoothDevice> bluetoothDevices, String address) {
        for (BluetoothDevice device : bluetoothDevices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the print dialog from the devices the printer reported. Each device is listed by
     * name, or by address when it has none. A device already connected is preselected; otherwise
     * the one matching the saved print_device is preselected and a fresh connection to it begins,
     * after any current socket is dropped and discovery stopped. The search and print buttons get
     * null listeners here, and TransactionDetailsPrinterShowListener wires them on show.
     */
    private void showPrinterDialog(ArrayList<BluetoothDevice> bluetoothDevices) {
        View contentView = View.inflate(context, R.layout.print_share_dialog, null);
        TextInputEditText price = contentView.findViewById(R.id.price);
        AutoCompleteTextView paperSize = contentView.findViewById(R.id.paperSize);
        TextInputEditText header = contentView.findViewById(R.id.header);
        TextInputEditText footer = contentView.findViewById(R.id.footer);
        if (app.getPreferences().getBoolean("print_show_form", true)) {
            TextInputLayout paperSizeLayout = (TextInputLayout) paperSize.getParent().getParent();
            paperSizeLayout.setVisibility(View.VISIBLE);
            TextInputLayout headerLayout = (TextInputLayout) header.getParent().getParent();
            headerLayout.setVisibility(View.VISIBLE);
            TextInputLayout footerLayout = (TextInputLayout) footer.getParent().getParent();
            footerLayout.setVisibility(View.VISIBLE);
            View contentViewScroll = contentView.findViewById(R.id.nestedScrollView);
            contentViewScroll.setScrollbarFadingEnabled(false);
        }
        attachRupiahFormatter(price);
        price.setText(String.valueOf(transaction.getSellingPrice()));
        AutoCompleteTextView deviceField = contentView.findViewById(R.id.devices);
        // Kept in a field so the printer listener can show progress and errors on this dialog's
        // device field.
        deviceLayout = (TextInputLayout) deviceField.getParent().getParent();
        deviceLayout.setVisibility(View.VISIBLE);
        deviceProgress = contentView.findViewById(R.id.progressBar);
        String deviceAddress = app.getPreferences().getString("print_device", "");
        // print_size defaults to 58mm. printReceipt treats any other saved value as the wide
        // layout.
        String paperSizeValue = app.getPreferences().getString("print_size", "58mm");
        String headerText = app.getPreferences().getString("print_header", "");
        String footerText = app.getPreferences().getString("print_footer", "");
        paperSize.setText(paperSizeValue);
        paperSize.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, app.getPrintPaperSizes()));
        header.setText(headerText);
        footer.setText(footerText);
        ArrayList<String> deviceNames = new ArrayList<>();
        for (int i = 0; i < bluetoothDevices.size(); i++) {
            String deviceName = bluetoothDevices.get(i).getName() != null ? bluetoothDevices.get(i).getName() : bluetoothDevices.get(i).getAddress();
            deviceNames.add(deviceName);
            if (printerSocket != null && printerSocket.isConnected() &&
                    printerSocket.getRemoteDevice().getAddress().equals(bluetoothDevices.get(i).getAddress())) {
                deviceField.setText(deviceNames.get(i));
            }
            else if (bluetoothDevices.get(i).getAddress().equals(deviceAddress)) {
                deviceField.setText(deviceNames.get(i));
                if (printerSocket != null && printerSocket.isConnected()) {
                    printer.disconnect();
                }
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connect(bluetoothDevices.get(i));
            }
        }
        // With no devices, the device field is disabled until the search button finds some.
        if (deviceNames.isEmpty()) {
            deviceLayout.setEnabled(false);
        }
        deviceField.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        deviceField.setOnItemClickListener((parent, view, position, id) -> onDeviceSelected(deviceField, deviceNames, bluetoothDevices, parent, view, position, id));
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(contentView);
        dialogBuilder.setNeutralButton(R.string.search2, null);
        dialogBuilder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> onPrintCancelled(dialogInterface, which));
        dialogBuilder.setPositiveButton(R.string.print, null);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new TransactionDetailsPrinterShowListener(this, deviceNames, deviceField, contentView, dialog, bluetoothDevices, price, paperSize, header, footer));
        dialog.show();
    }

    /**
     * position indexes both deviceNames and bluetoothDevices, since they were filled in the same
     * order. Discovery is stopped before connecting, and the progress bar stays until the listener
     * reports the result.
     */
    private void onDeviceSelected(AutoCompleteTextView deviceField, ArrayList<String> deviceNames, ArrayList<BluetoothDevice> bluetoothDevices, AdapterView<?> parent, View view, int position, long id) {
        deviceProgress.setVisibility(View.VISIBLE);
        deviceField.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        if (printer.getAdapter().isDiscovering()) {
            printer.getAdapter().cancelDiscovery();
        }
        printer.connect(bluetoothDevices.get(position));
    }

    /**
     * Clearing deviceLayout makes later listener callbacks skip the closed dialog; discovery is
     * stopped if it is still running.
     */
    private void onPrintCancelled(DialogInterface dialogInterface, int which) {
        deviceLayout = null;
        if (printer.getAdapter().isDiscovering()) {
            printer.getAdapter().cancelDiscovery();
        }
    }

    /**
     * Applies the share dialog's values. A non-empty price is reduced to digits, becomes the
     * selling price and is pushed into the item list. A header is cut to 32 characters and a
     * footer to 160 before being saved to preferences, so a 40-character header saves and sends
     * its first 32. An empty field leaves its saved value untouched and passes an empty string on.
     */
    private void savePrintSettings(TextInputEditText price, TextInputEditText header, TextInputEditText footer, DialogInterface dialogInterface, int which) {
        String headerText = "";
        String footerText = "";
        if (price.getText() != null && !price.getText().toString().isEmpty()) {
            String priceText = price.getText().toString().replaceAll("\\D", "");
            long priceValue = Long.parseLong(priceText);
            transaction.setSellingPrice(priceValue);
            if (transactionAdapter != null) {
                transactionAdapter.setPrice(app.formatCurrency(transaction.getSellingPrice()));
            }
        }
        if (header.getText() != null && !header.getText().toString().isEmpty()) {
            if (header.getText().length() > 32) {
                headerText = header.getText().toString().substring(0, 32);
            } else {
                headerText = header.getText().toString();
            }
            if (!headerText.isEmpty()) {
                app.getPreferences().edit().putString("print_header", headerText).apply();
            } else {
                app.getPreferences().edit().remove("print_header").apply();
            }
        }
        if (footer.getText() != null && !footer.getText().toString().isEmpty()) {
            if (footer.getText().length() > 160) {
                footerText = footer.getText().toString().substring(0, 160);
            } else {
                footerText = footer.getText().toString();
            }
            if (!footerText.isEmpty()) {
                app.getPreferences().edit().putString("print_footer", footerText).apply();
            } else {
                app.getPreferences().edit().remove("print_footer").apply();
            }
        }
        // Only the values typed in this dialog reach ShareActivity; saved preferences are not read
        // back when a field was left empty.
        openShareActivity(headerText, footerText);
    }

    /**
     * Removes the logo and print_use_logo preferences after the logo failed to encode or write, so
     * later receipts print text only. It runs on the UI thread because of the toast.
     */
    private void clearLogoAfterError() {
        app.getPreferences().edit()
                .remove("logo")
                .remove("print_use_logo")
                .apply();
        ToastHelper.make(context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
    }

    /**
     * Same reset for the narrow-paper path, which is called from its own print method.
     */
    private void clearLogoAfterError58() {
        app.getPreferences().edit()
                .remove("logo")
                .remove("print_use_logo")
                .apply();
        ToastHelper.make(context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
    }

    /**
     * Inflates the shipping block and appends it to detailsContainer. Origin shows as name - city
     * and the courier line as name, cost and an {EST} estimate. The destination joins address,
     * district, city and postal code.
     */
    private void addShippingDetails() {
        View contentView = View.inflate(context, R.layout.transaction_details_with_shipping, null);

        // store info
        String text = transaction.getShippingOrigin().getName() + " - " + transaction.getShippingOrigin().getCity();
        ((TextView) contentView.findViewById(R.id.shippingFrom)).setText(text);
        ((TextView) contentView.findViewById(R.id.courierName)).setText(transaction.getCourier().getName());
        ((TextView) contentView.findViewById(R.id.shippingAmount)).setText(transaction.getCourier().getCost());
        text = getString(R.string.estimation_).replace("{EST}", transaction.getCourier().getEtd());
        ((TextView) contentView.findViewById(R.id.etd)).setText(text);

        // shipping info
        ((TextView) contentView.findViewById(R.id.awbNumber)).setText(transaction.getAwbNumber());
        // Underscores become spaces and the status is upper-cased, so in_transit shows as IN
        // TRANSIT.
        text = transaction.getShippingStatus().replace("_", " ").toUpperCase();
        ((TextView) contentView.findViewById(R.id.status)).setText(text);
        contentView.findViewById(R.id.viewStatus).setOnClickListener(v -> { onViewStatusClicked(v); });

        // shipping to
        ((TextView) contentView.findViewById(R.id.shippingReceiver)).setText(transaction.getShippingDestination().getName());
        ((TextView) contentView.findViewById(R.id.shippingPhone)).setText(transaction.getShippingDestination().getPhone());
        text = transaction.getShippingDestination().getAddress() + " " + transaction.getShippingDestination().getDistrict() + " - " + transaction.getShippingDestination().getCity() + " " + transaction.getShippingDestination().getPostalCode();
        ((TextView) contentView.findViewById(R.id.shippingAddress)).setText(text);

        detailsContainer.addView(contentView);
    }

    private void onViewStatusClicked(View v) {
        showDeliveryStatus();
    }

    /**
     * Starts ShareActivity for a receipt image whose file name is the transaction_details label, a
     * dash, the id and .png. An empty header falls back to the account name in upper case, and
     * harga carries the formatted selling price. The result comes back through the shared
     * launcher, and onLauncherResult shares the returned image_uri.
     */
    private void openShareActivity(String header, String footer) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("file_name", getString(R.string.transaction_details) + "-" + transaction.getId() + ".png");
        intent.putExtra("header", header.isEmpty() ? account.getName().toUpperCase() : header);
        intent.putExtra("footer", footer);
        intent.putExtra("harga", app.formatCurrency(transaction.getSellingPrice()));
        intent.putExtra("data", transaction.getReceipt());
        intent.putExtra("print_logo", printLogo);
        // Set before launching so the shared result callback treats the reply as a share result.
        pendingRequest = REQUEST_TYPE_SHARE;
        resultLauncher.launch(intent);
    }

    /**
     * From Android N onward, the read-grant flag lets the app chosen in the chooser open the
     * content URI.
     */
    private void shareImage(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * For the Bluetooth prompt, OK restarts the printer flow and anything else toasts that
     * Bluetooth is off. For sharing, only an OK result with an image_uri extra opens the share
     * chooser.
     */
    private void onLauncherResult(ActivityResult result) {
        if (pendingRequest == REQUEST_TYPE_BLUETOOTH) {
            if (result.getResultCode() == RESULT_OK) {
                printer.start(context);
            }
            else {
                ToastHelper.make(context, getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        }
        else if (pendingRequest == REQUEST_TYPE_SHARE) {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                if (result.getData().getStringExtra("image_uri") != null) {
                    Uri uri = Uri.parse(result.getData().getStringExtra("image_uri"));
                    shareImage(uri);
                }
            }
        }
    }

    /**
     * The request kind decides the next step. Bluetooth rechecks its permissions once all were
     * granted (a denial or a cancelled request ends the print), and sharing opens the share dialog.
     */
    private void onPermissionResult(Map<String, Boolean> map) {
        if (permissionRequest == REQUEST_TYPE_BLUETOOTH) {
            if (map.isEmpty() || map.containsValue(false)) return;
            ensureBluetoothPermissions();
        }
        else if (permissionRequest == REQUEST_TYPE_SHARE) {
            showPrintShareDialog();
        }
    }

    /**
     * Writes to the printer socket on a new thread so socket IO stays off the UI thread; without a
     * socket nothing happens. Header and footer are read from preferences, so only values already
     * saved there are printed.
     */
    final void printReceipt() {
        if (printerSocket != null) {
            new Thread() {
                @Override
                public void run() {
                    // Only the exact value 58mm picks the narrow layout; any other paper size uses
                    // the 80 layout.
                    boolean isPaperSize80 = !app.getPreferences().getString("print_size", "58mm").equals("58mm");
                    if (!isPaperSize80) {
                        printReceipt58(app.getPreferences().getString("print_header", ""), app.getPreferences().getString("print_footer", ""));
                    }
                    else {
                        printReceipt80(app.getPreferences().getString("print_header", ""), app.getPreferences().getString("print_footer", ""));
                    }
                }
            }.start();
        }
    }

    /**
     * Sends an optional logo, then the receipt text, two line feeds and a left-align command. The
     * logo is scaled and made monochrome by ImageEncoder. If encoding or writing it fails, logo
     * printing is turned off and the text still prints. An IOException anywhere else resets the
     * printer on the UI thread.
     */
    private void printReceipt58(String header, String footer) {
        try {
            OutputStream outputStream = printerSocket.getOutputStream();

            if (app.getPreferences().getBoolean("print_use_logo", false)) {
                Bitmap logo = app.getLogo(1);
                if (logo != null) {
                    logo = ImageEncoder.scale(logo, 66);
                    logo = ImageEncoder.toMonochrome(logo, 20);
                    try {
                        byte[] image = ImageEncoder.toBytes(logo);
                        outputStream.write(image);
                    } catch (Exception e) {
                        runOnUiThread(() -> clearLogoAfterError58());
                    }
                }
            }
            // getBytes uses the platform default charset for the text and command characters.
            outputStream.write(buildReceipt58(header, footer).getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(PrinterCommands.ALIGN_LEFT);
        }
        catch (IOException e) {
            runOnUiThread(() -> onPrint58Error(e));
        }
    }

    /**
     * Disconnects, releases and restarts the printer through start, then shows the IO error
     * message.
     */
    private void onPrint58Error(final IOException e) {
        printer.disconnect();
        printer.release();
        printer.start(context);
        ToastHelper.make(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
    }

    /**
     * Same sequence as printReceipt58, but with a larger logo scale and the wide text layout from
     * buildReceipt80.
     */
    private void printReceipt80(String header, String footer) {
        try {
            OutputStream outputStream = printerSocket.getOutputStream();

            if (app.getPreferences().getBoolean("print_use_logo", false)) {
                Bitmap logo = app.getLogo(1);
                if (logo != null) {
                    logo = ImageEncoder.scale(logo, 163);
                    logo = ImageEncoder.toMonochrome(logo, 20);
                    try {
                        byte[] image = ImageEncoder.toBytes(logo);
                        outputStream.write(image);
                    } catch (Exception e) {
                        runOnUiThread(() -> clearLogoAfterError());
                    }
                }
            }
            outputStream.write(buildReceipt80(header, footer).getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(PrinterCommands.ALIGN_LEFT);
        }
        catch (IOException e) {
            runOnUiThread(() -> onPrint80Error(e));
        }
    }

    private void onPrint80Error(final IOException e) {
        printer.disconnect();
        printer.release();
        printer.start(context);
        ToastHelper.make(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
    }

    /**
     * Builds the narrow receipt as one string that mixes text with PrinterCommands bytes turned
     * into strings. The order is: the shop header (the custom header, or the account name
     * upper-cased) and the receipt header; the double-height title with an optional subtitle; the
     * rows; an optional highlight block; the receipt footer; the user footer if there is one; and
     * a ----- line.
     */
    private String buildReceipt58(String headerText, String footerText) {
        StringBuilder text = new StringBuilder();

        text.append(new String(PrinterCommands.ALIGN_CENTER)).append("\n");

        text.append(new String(PrinterCommands.ALIGN_LEFT));
        text.append(BluetoothPrinter.formatCenter(headerText.isEmpty() ? account.getName().toUpperCase() : headerText)).append("\n");
        text.append(transaction.getReceipt().getHeaderText()).append("\n\n");

        text.append(new String(PrinterCommands.ALIGN_CENTER));
        text.append(new String(PrinterCommands.TEXT_DOUBLE_HEIGHT));
        text.append(transaction.getReceipt().getTitle());
        text.append(new String(PrinterCommands.TEXT_NORMAL));
        if (!transaction.getReceipt().getSubtitle().isEmpty()) {
            text.append("\n").append(BluetoothPrinter.formatCenter(transaction.getReceipt().getSubtitle()));
        }
        text.append("\n\n");

        text.append(new String(PrinterCommands.ALIGN_LEFT));

        // Two-element rows are label and value, and {HARGA} in the value becomes the formatted
        // selling price. Any other row prints its first element centred and cut to 32 characters,
        // so a 40-character line prints its first 32.
        for (int i = 0; i < transaction.getReceipt().getRows().size(); i++) {
            String[] row = transaction.getReceipt().getRows().get(i);
            if (row.length == 2) {
                text.append(BluetoothPrinter.formatRow(row[0], row[1].replace("{HARGA}", app.formatCurrency(transaction.getSellingPrice()))));
            }
            else {
                long textLength = row[0].length();
                if (textLength > 32) textLength = 32;
                text.append(BluetoothPrinter.formatCenter(row[0].substring(0, (int) (textLength)))).append("\n");
            }
        }
        if (!transaction.getReceipt().getHighlight().isEmpty()) {
            text.append("\n");
            text.append(new String(PrinterCommands.ALIGN_CENTER));
            text.append(transaction.getReceipt().getHighlightLabel()).append("\n");
            // 2h selects double height, 2wh double size, and anything else normal size. The
            // TEXT_NORMAL that follows resets the size for the next lines.
            text.append(transaction.getReceipt().getHighlightSize().equals("2h") ? new String(PrinterCommands.TEXT_DOUBLE_HEIGHT)
                    : transaction.getReceipt().getHighlightSize().equals("2wh") ? new String(PrinterCommands.TEXT_DOUBLE_SIZE)
                    : new String(PrinterCommands.TEXT_NORMAL));
            text.append(BluetoothPrinter.formatCenter(transaction.getReceipt().getHighlight()));
            text.append(new String(PrinterCommands.TEXT_NORMAL));
            text.append("\n");
        }
        text.append("\n");
        text.append(new String(PrinterCommands.ALIGN_CENTER));
        text.append(BluetoothPrinter.formatCenter(transaction.getReceipt().getFooterText()));
        text.append("\n\n");
        text.append(new String(PrinterCommands.ALIGN_CENTER));
        if (!footerText.isEmpty()) {
            text.append(BluetoothPrinter.formatCenter(footerText));
            text.append("\n\n");
        }
        text.append(new String(PrinterCommands.ALIGN_CENTER));
        text.append("-----");

        return text.toString();
    }

    /**
     * Same sequence as buildReceipt58 using the wide formatters; the receipt header also passes
     * through formatLineWide. Single-element rows are cut to 44 characters instead of 32.
     */
    private String buildReceipt80(String header, String footer) {
        StringBuilder text = new StringBuilder();

        text.append(new String(PrinterCommands.ALIGN_CENTER)).append("\n");

        text.append(new String(PrinterCommands.ALIGN_LEFT));
        text.append(BluetoothPrinter.formatCenterWide(header.isEmpty() ? account.getName().toUpperCase() : header, false)).append("\n");
        text.append(BluetoothPrinter.formatLineWide(transaction.getReceipt().getHeaderText())).append("\n\n");

        text.append(new String(PrinterCommands.ALIGN_CENTER));
        text.append(new String(PrinterCommands.TEXT_DOUBLE_HEIGHT));
        text.append(BluetoothPrinter.formatCenterWide(transaction.getReceipt().getTitle(), true));
        text.append(new String(PrinterCommands.TEXT_NORMAL));
        if (!transaction.getReceipt().getSubtitle().isEmpty()) {
            text.append("\n").append(BluetoothPrinter.formatCenterWide(transaction.getReceipt().getSubtitle(), true));
        }
        text.append("\n\n");

        text.append(new String(PrinterCommands.ALIGN_LEFT));

        for (int i = 0; i < transaction.getReceipt().getRows().size(); i++) {
            String[] row = transaction.getReceipt().getRows().get(i);
            if (row.length == 2) {
                text.append(BluetoothPrinter.formatRowWide(row[0], row[1].replace("{HARGA}", app.formatCurrency(transaction.getSellingPrice()))));
            }
            else {
                long textLength = row[0].length();
                if (textLength > 44) textLength = 44;
                text.append(BluetoothPrinter.formatCenterWide(row[0].substring(0, (int) (textLength)), true)).append("\n");
            }
        }
        if (!transaction.getReceipt().getHighlight().isEmpty()) {
            text.append("\n");
            text.append(new String(PrinterCommands.ALIGN_CENTER));
            text.append(BluetoothPrinter.formatCenterWide(transaction.getReceipt().getHighlightLabel(), true)).append("\n");
            text.append(transaction.getReceipt().getHighlightSize().equals("2h") ? new String(PrinterCommands.TEXT_DOUBLE_HEIGHT)
                    : transaction.getReceipt().getHighlightSize().equals("2wh") ? new String(PrinterCommands.TEXT_DOUBLE_SIZE)
                    : new String(PrinterCommands.TEXT_NORMAL));
            text.append(BluetoothPrinter.formatCenterWide(transaction.getReceipt().getHighlight(), true));
            text.append(new String(PrinterCommands.TEXT_NORMAL));
            text.append("\n");
        }
        text.append("\n");
        text.append(new String(PrinterCommands.ALIGN_CENTER));
        text.append(BluetoothPrinter.formatCenterWide(transaction.getReceipt().getFooterText(), true));
        text.append("\n\n");
        text.append(new String(PrinterCommands.ALIGN_CENTER));
        if (!footer.isEmpty()) {
            text.append(BluetoothPrinter.formatCenterWide(footer, true));
            text.append("\n\n");
        }
        text.append(new String(PrinterCommands.ALIGN_CENTER));
        text.append("-----");

        return text.toString();
    }

    /**
     * Shows the captcha image from a data URI; anything that does not start with data:image/ gets
     * a generic error. The png and jpeg prefixes are stripped before Base64 decoding, and the
     * decoded bitmap fills the image view. Send passes the code field and the token pair
     * (tokenName, tokenValue) to verifyCaptchaAndSend, and the dialog cannot be cancelled from
     * outside.
     */
    private void showCaptchaDialog(String base64, final String tokenName, final String tokenValue) {
        if (!base64.startsWith("data:image/")) {
            ToastHelper.make(context, getString(R.string.error), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return;
        }
        final View contentView = View.inflate(context, R.layout.captcha_dialog, null);
        ImageView captchaImage = contentView.findViewById(R.id.image);
        TextInputEditText codeField = contentView.findViewById(R.id.code);
        base64 = base64.replace("data:image/png;base64,", "");
        base64 = base64.replace("data:image/jpeg;base64,", "");
        byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        captchaImage.setImageBitmap(bitmap);
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.security_code)
                .setMessage(getString(R.string.security_code_message))
                .setView(contentView)
                .setPositiveButton(R.string.send, (dialogInterface, which) -> {
                    verifyCaptchaAndSend(codeField, tokenName, tokenValue, dialogInterface, which);
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, which) -> {
                    ignoreCancelCaptcha(dialogInterface, which);
                })
                .setCancelable(false)
                .show();
    }

    /**
     * A code shorter than three characters only toasts an error. Anything longer submits the
     * confirmation with the code as captcha and tokenName=tokenValue as an extra field.
     */
    private void verifyCaptchaAndSend(TextInputEditText codeField, String tokenName, String tokenValue, DialogInterface dialog, int which) {
        if (codeField.getText() == null || codeField.getText().length() < 3) {
            ToastHelper.make(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        } else {
            submitPaymentConfirmation(codeField.getText().toString(), tokenName, tokenValue);
        }
    }

    private static void ignoreNo(DialogInterface dialog, int which) {
    }

    private static void ignoreCancelCaptcha(DialogInterface dialogInterface, int which) {
    }

    private static void ignoreCancel(DialogInterface dialogInterface, int which) {
    }

    /**
     * Clearing focus here lets the next tap on the date field gain focus again and reopen the
     * picker.
     */
    private static void clearTextFocus(TextInputEditText field, DialogInterface dialogInterface) {
        field.clearFocus();
    }

    /**
     * Formats the picked day as day-month-year with zero padding. CalendarView months are
     * zero-based, so month + 1 is used: day 5 of month index 0 gives 05-01- followed by the year
     * as it is. Picking a date dismisses the dialog, whose dismiss listener then clears the
     * field's focus.
     */
    private static void bindDatePicker(CalendarView calendarView, TextInputEditText field, DialogInterface dialogInterface) {
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            String dayStr = String.valueOf(dayOfMonth);
            String monthStr = String.valueOf(month + 1);
            String yearStr = String.valueOf(year);
            field.setText((dayStr.length() == 1 ? "0" + dayStr : dayStr) + "-" +
                    (monthStr.length() == 1 ? "0" + monthStr : monthStr) + "-" +
                    yearStr);
            dialogInterface.dismiss();
        });
    }

    private static void dismissBottomSheet(BottomSheetDialog bottomSheet, View v) {
        bottomSheet.dismiss();
    }

    /**
     * Wires the new-testimonial dialog: close dismisses it, and send validates the message and
     * submits it.
     */
    private void bindNewTestimonialButtons(MaterialButton closeButton, MaterialButton sendButton, TextInputEditText messageField, DialogInterface dialogInterface) {
        closeButton.setOnClickListener(v -> { dismissOnAction(dialogInterface, v); });
        sendButton.setOnClickListener(v -> {
            submitTestimonialIfValid(messageField, dialogInterface, v);
        });
    }

    private static void dismissOnAction(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
    }

    private static void dismissOnClose(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
    }

    /**
     * Same wiring for the edit dialog; sendTestimonial later drops an unchanged message.
     */
    private void bindEditTestimonialButtons(MaterialButton closeButton, MaterialButton sendButton, TextInputEditText messageField, DialogInterface dialogInterface) {
        closeButton.setOnClickListener(v -> { dismissOnClose(dialogInterface, v); });
        sendButton.setOnClickListener(v -> {
            submitTestimonialIfValid(messageField, dialogInterface, v);
        });
    }

    private static void dismissOnCancel(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
    }

    /**
     * Wires the review dialog: close dismisses it, and edit swaps it for the prefilled edit form.
     */
    private void bindTestimonialButtons(MaterialButton closeButton, MaterialButton editButton, DialogInterface dialogInterface) {
        closeButton.setOnClickListener(v -> { dismissOnCancel(dialogInterface, v); });
        editButton.setOnClickListener(v -> {
            onEditTestimonialClicked(dialogInterface, v);
        });
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Binds the help dialog's close view once the dialog is shown and its content is attached.
     */
    private static void bindDialogClose(View contentView, AlertDialog dialog, DialogInterface dialogInterface) {
        contentView.findViewById(R.id.close).setOnClickListener(v -> { dismissDialog(dialog, v); });
    }

    private static void dismissOnSheetClose(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
    }

    /**
     * Wraps contentView in a bottom sheet whose size and close button are applied by
     * bindSheetClose when it shows.
     */
    private BottomSheetDialog createBottomSheet(final View contentView) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(contentView);
        bottomSheetDialog.setOnShowListener(di -> {
            bindSheetClose(contentView, di);
        });
        return bottomSheetDialog;
    }

    /**
     * Sets the content's measured height as the bottom sheet's peek height and makes
     * the close view dismiss the sheet.
     */
    private static void bindSheetClose(View contentView, DialogInterface di) {
        BottomSheetDialog dialog = (BottomSheetDialog) di;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
        }
        contentView.findViewById(R.id.close).setOnClickListener(v -> { dismissOnSheetClose(di, v); });
    }

    /**
     * Turns the price field into a live Rupiah input with an Rp prefix and a helper line showing
     * base price, margin and total. Each edit strips non-digits, reformats with Indonesian
     * grouping and moves the cursor to the end. The listener removes itself while rewriting the
     * text and adds itself back afterwards, so its own setText does not trigger it again.
     */
    private void attachRupiahFormatter(TextInputEditText field) {
        TextInputLayout parent = (TextInputLayout) field.getParent().getParent();
        parent.setHelperTextEnabled(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        parent.setPrefixText("Rp");
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                field.removeTextChangedListener(this);
                if (s.length() > 0) {
                    try {
                        // Example: typing 150000 shows 150.000, since the in-ID locale groups
                        // thousands with dots.
                        String raw = s.toString().replaceAll("\\D", "");
                        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                        // parseLong throws NumberFormatException for an empty string or more
                        // digits than a long holds. That is swallowed, the text stays as typed,
                        // and the listener is still added back.
                        long value = Long.parseLong(raw);
                        decimalFormat.applyPattern("#,##0.###");
                        String formatted = decimalFormat.format(value);
                        field.setText(formatted);
                        if (field.getText() != null) {
                            field.setSelection(field.getText().length());
                        }
                        // A value below the base price hides the helper and shows an error.
                        // Example: base 10000 and value 12500 pass, and the helper shows the base,
                        // a margin of 2500 and a total of 12500, each from formatCurrency with its
                        // leading Rp removed.
                        if (value < transaction.getPrice()) {
                            parent.setHelperTextEnabled(false);
                            parent.setError("Harga jual harus lebih besar dari " + app.formatCurrency(transaction.getPrice()));
                            parent.setErrorEnabled(true);
                        }
                        else {
                            parent.setHelperTextEnabled(true);
                            parent.setErrorEnabled(false);
                            String basePrice = app.formatCurrency(transaction.getPrice()).replaceFirst("Rp", "");
                            String profitPrice = formatDifference(value, transaction.getPrice()).replaceFirst("Rp", "");
                            String sum = app.formatCurrency(value).replaceFirst("Rp", "");
                            parent.setHelperText("Harga jual: " + basePrice + " + " + profitPrice + " = " + sum);
                        }
                    } catch (NumberFormatException numberFormatException) {
                    }
                }
                field.addTextChangedListener(this);
            }
        });
    }

    /**
     * Formats the margin of value over base with formatCurrency. The formatter calls it only when
     * value is at least base, so the difference there is never negative.
     */
    private String formatDifference(long value, long base) {
        return app.formatCurrency(value - base);
    }
}
