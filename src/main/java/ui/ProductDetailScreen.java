package ui;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import apk.joytronik.com.R;
import app.data.AppPrefs;
import app.data.Payment;
import app.data.Product;
import data.MenuItem;
import dialog.ProgressDialog;
import util.ApiRequest;

/**
 * The order form of one product, shown as a bottom sheet: the product's name and price, the phone
 * and customer number fields with their pick buttons, the payments the product allows (the
 * balance when it names none) and the buy button. Events go to the listener, else to the target
 * (every caller sets one of them).
 */
public class ProductDetailScreen {

    public interface DetailTarget {
        void onTransactionCreated(int transactionId, String message);
        void onSubmit(ProductDetailScreen screen, Map data);
        void onPickPhone(TextInputEditText input);
        void onPickCustomerNumber(TextInputEditText input);
        void onError(String message);
    }

    private final Activity activity;
    private final AppPrefs app;
    private Product product;
    private DetailTarget listener;
    private DetailTarget target;
    private Map extras;
    private String phone;
    private String customerNumber;
    private String defaultPhone;
    private String defaultCustomerNumber;
    private BottomSheetDialog dialog;

    public ProductDetailScreen(Activity activity) {
        this.activity = activity;
        this.app = AppPrefs.getInstance(activity);
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setListener(DetailTarget listener) {
        this.listener = listener;
    }

    public void setTarget(DetailTarget target) {
        this.target = target;
    }

    /** Extra order parameters, sent along with the form's values. */
    public void setExtras(Map extras) {
        this.extras = extras;
    }

    /** A fixed phone number: the field shows it and cannot be changed. */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** A fixed customer number: the field shows it and cannot be changed. */
    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    /** A phone number the field starts with. */
    public void setDefaultPhone(String phone) {
        this.defaultPhone = phone;
    }

    /** A customer number the field starts with; null leaves the field empty. */
    public void setDefaultCustomerNumber(String customerNumber) {
        this.defaultCustomerNumber = customerNumber;
    }

    private DetailTarget events() {
        return listener != null ? listener : target;
    }

    public void show() {
        View contentView = View.inflate(activity, R.layout.form_order_sheet, null);
        MenuItem menu = app.getProduct(product.getProductCode());
        ((TextView) contentView.findViewById(R.id.name)).setText(product.getName());
        ((TextView) contentView.findViewById(R.id.price)).setText(product.getPriceText());

        TextInputEditText phoneInput = contentView.findViewById(R.id.phone);
        TextInputLayout phoneLayout = contentView.findViewById(R.id.phoneLayout);
        View phoneRow = contentView.findViewById(R.id.phoneRow);
        setupField(phoneRow, phoneLayout, phoneInput, contentView.findViewById(R.id.pickPhone),
                menu == null || menu.isUsePhoneNumber(), menu != null ? menu.getPhoneNumber() : null,
                activity.getString(R.string.order_phone), menu != null ? menu.getPhoneInputType() : null,
                InputType.TYPE_CLASS_PHONE, phone, defaultPhone, true);

        TextInputEditText customerInput = contentView.findViewById(R.id.customer);
        TextInputLayout customerLayout = contentView.findViewById(R.id.customerLayout);
        View customerRow = contentView.findViewById(R.id.customerRow);
        setupField(customerRow, customerLayout, customerInput, contentView.findViewById(R.id.pickCustomer),
                menu != null && menu.getCustomerId() != null, menu != null ? menu.getCustomerId() : null,
                activity.getString(R.string.order_customer_id), menu != null ? menu.getCustomerInputType() : null,
                InputType.TYPE_CLASS_NUMBER, customerNumber, defaultCustomerNumber, false);

        RadioGroup payments = contentView.findViewById(R.id.payments);
        for (String[] payment : allowedPayments(menu)) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setText(payment[1]);
            button.setTag(payment[0]);
            payments.addView(button);
            if (payments.getCheckedRadioButtonId() == View.NO_ID) payments.check(button.getId());
        }

        MaterialButton submit = contentView.findViewById(R.id.submit);
        submit.setOnClickListener(v -> {
            Map<String, String> data = new HashMap<>();
            if (extras != null) data.putAll(extras);
            data.put("product_id", product.getProductCode());
            data.put("voucher_id", String.valueOf(product.getId()));
            data.put("phone", String.valueOf(phoneInput.getText()));
            data.put("customer_id", String.valueOf(customerInput.getText()));
            data.put("payment", (String) payments.findViewById(payments.getCheckedRadioButtonId()).getTag());
            events().onSubmit(this, data);
        });

        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(contentView);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.show();
    }

    private void setupField(View row, TextInputLayout layout, TextInputEditText input, View pick, boolean visible,
                            String label, String defaultLabel, String inputType, int defaultInputType,
                            String fixed, String initial, boolean isPhone) {
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        layout.setHint(label != null && !label.isEmpty() ? label : defaultLabel);
        input.setInputType("text".equals(inputType) ? InputType.TYPE_CLASS_TEXT
                : "number".equals(inputType) ? InputType.TYPE_CLASS_NUMBER
                : "phone".equals(inputType) ? InputType.TYPE_CLASS_PHONE : defaultInputType);
        if (fixed != null) {
            input.setText(fixed);
            input.setEnabled(false);
            pick.setVisibility(View.GONE);
        } else if (initial != null) {
            input.setText(initial);
        }
        pick.setOnClickListener(v -> {
            if (isPhone) {
                events().onPickPhone(input);
            } else {
                events().onPickCustomerNumber(input);
            }
        });
    }

    /** {id, name} of each active payment the product names (the balance by its own name), or the balance alone. */
    private ArrayList<String[]> allowedPayments(MenuItem menu) {
        ArrayList<String[]> list = new ArrayList<>();
        if (menu != null && menu.getPayments() != null) {
            ArrayList all = app.getPayments();
            for (String id : menu.getPayments()) {
                String name = id.equals("balance") ? activity.getString(R.string.order_balance) : null;
                for (Object item : all) {
                    Payment payment = (Payment) item;
                    if (payment.getId().equals(id)) name = payment.isActive() ? payment.getName() : null;
                }
                if (name != null) list.add(new String[]{id, name});
            }
        }
        if (list.isEmpty()) {
            list.add(new String[]{"balance", activity.getString(R.string.order_balance)});
        }
        return list;
    }

    /**
     * Posts the order with the request's common parameters. The new transaction's id goes to
     * onTransactionCreated and the form closes; a refusal or a failure goes to onError with the
     * server's message.
     */
    public void processOrder(Map data) {
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(activity)
                .setMessage(activity.getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = app.buildRequestParams();
        params.putAll(data);
        new ApiRequest(activity).post(app.buildApiUrl("order"), params, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                events().onError(message);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean("success")) {
                        events().onError(jsonObject.getString("message"));
                        return;
                    }
                    int id = jsonObject.getJSONObject("results").getInt("id");
                    if (dialog != null) dialog.dismiss();
                    events().onTransactionCreated(id, null);
                } catch (JSONException e) {
                    events().onError(e.getMessage());
                }
            }
        });
    }
}
