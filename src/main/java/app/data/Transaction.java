/*
 * Parses one order from JSON into a Serializable object that is read through getters. fromJson
 * reads the required fields with get calls. Optional blocks (bank account, shipping, pay product,
 * buttons, receipt) are filled only when their key is present and not null; an absent block leaves
 * its field null, except the receipt, which stays an empty Receipt with blank strings. Nested
 * static classes hold the receipt, courier, shipping and button parts. Both DetailTarget fields
 * are transient, so serialization skips them.
 */
package app.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ui.ProductDetailScreen;

public class Transaction implements Serializable {
    private int id;
    private String date;
    private String status;
    /**
     * These flags are copied from is_success, is_unpaid, is_in_process and is_reorderable; nothing
     * here derives them from the status text.
     */
    private boolean success;
    private boolean unpaid;
    private boolean inProcess;
    private boolean reorderable;
    private int voucherId;
    private String voucherName;
    private String voucherImage;
    private String phone;
    private String customerId;
    /**
     * Prices are longs read with getLong, unlike Product's int price.
     */
    private long price;
    private long sellingPrice;
    private String paymentMethod;
    private String paymentName;
    private String paymentLogo;
    /**
     * Payment amount and deadline stay exactly the strings sent, with no parsing or formatting
     * here.
     */
    private String paymentAmount;
    private String paymentDeadline;
    /**
     * Null unless the payment block has a non-null bank_account; when present, it holds exactly
     * the keys "account" and "name".
     */
    private HashMap<String, String> bankAccount;
    private String pdfUrl;
    /**
     * Label/value pairs in the order they arrive; the list exists from construction and has no
     * setter, so getItems never returns null.
     */
    private ArrayList<String[]> items = new ArrayList<>();
    /**
     * These five shipping fields stay null unless a shipping block arrives, and then all of them
     * are filled together.
     */
    private ShippingOrigin shippingOrigin;
    private ShippingDestination shippingDestination;
    private Courier courier;
    private String awbNumber;
    private String shippingStatus;
    private Product payProduct;
    private Button redirectButton;
    private Button shareButton;
    /**
     * Created up front so getReceipt never returns null; its strings stay empty when no receipt
     * block arrives.
     */
    private Receipt receipt = new Receipt();
    /**
     * Transient, so this field and targetOverride are not serialized and are null on a
     * deserialized copy; setListener has to be called again.
     */
    private transient ProductDetailScreen.DetailTarget listener;
    private transient ProductDetailScreen.DetailTarget targetOverride;

    /**
     * A missing or mistyped required field throws JSONException and aborts the whole parse. This
     * covers the top-level keys, the voucher and payment objects with each key read from them,
     * pdf_url and the items array.
     */
    public static Transaction fromJson(Context context, JSONObject json) throws JSONException {
        Transaction transaction = new Transaction();
        transaction.id = json.getInt("id");
        transaction.date = json.getString("date");
        transaction.status = json.getString("status");
        transaction.success = json.getBoolean("is_success");
        transaction.unpaid = json.getBoolean("is_unpaid");
        transaction.inProcess = json.getBoolean("is_in_process");
        transaction.reorderable = json.getBoolean("is_reorderable");
        JSONObject voucher = json.getJSONObject("voucher");
        transaction.voucherId = voucher.getInt("id");
        transaction.voucherName = voucher.getString("name");
        // The image path is turned into a full URL here, which is why TransactionAdapter hands
        // getVoucherImage straight to the image loader.
        transaction.voucherImage = AppPrefs.getInstance(context).resolveUrl(voucher.getString("image"));
        transaction.phone = json.getString("phone");
        transaction.customerId = json.getString("customer_id");
        transaction.price = json.getLong("price");
        transaction.sellingPrice = json.getLong("selling_price");

        JSONObject payment = json.getJSONObject("payment");
        transaction.paymentMethod = payment.getString("method");
        transaction.paymentName = payment.getString("name");
        transaction.paymentLogo = payment.getString("logo");
        transaction.paymentAmount = payment.getString("amount");
        transaction.paymentDeadline = payment.getString("deadline");
        // Checking has and isNull covers both a missing key and JSON null; either way bankAccount
        // stays null.
        if (payment.has("bank_account") && !payment.isNull("bank_account")) {
            JSONObject bank = payment.getJSONObject("bank_account");
            transaction.bankAccount = new HashMap<>();
            transaction.bankAccount.put("account", bank.getString("account"));
            transaction.bankAccount.put("name", bank.getString("name"));
        }
        transaction.pdfUrl = json.getString("pdf_url");

        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Each item object must carry both label and value; the pair keeps the
            // label-then-value order that TransactionItemsAdapter reads at indexes 0 and 1.
            transaction.items.add(new String[] { item.getString("label"), item.getString("value") });
        }

        // Inside a shipping block, origin, destination, courier and all their keys are required,
        // so an incomplete block fails the whole parse rather than leaving some fields null.
        if (json.has("shipping") && !json.isNull("shipping")) {
            JSONObject shipping = json.getJSONObject("shipping");
            JSONObject origin = shipping.getJSONObject("origin");
            transaction.shippingOrigin = new ShippingOrigin();
            transaction.shippingOrigin.name = origin.getString("name");
            transaction.shippingOrigin.city = origin.getString("city");
            JSONObject destination = shipping.getJSONObject("destination");
            transaction.shippingDestination = new ShippingDestination();
            transaction.shippingDestination.name = destination.getString("name");
            transaction.shippingDestination.phone = destination.getString("phone");
            transaction.shippingDestination.address = destination.getString("address");
            transaction.shippingDestination.district = destination.getString("district");
            transaction.shippingDestination.city = destination.getString("city");
            // The postal code is kept as a string here, whereas City stores an int.
            transaction.shippingDestination.postalCode = destination.getString("postal_code");
            JSONObject courier = shipping.getJSONObject("courier");
            transaction.courier = new Courier();
            transaction.courier.name = courier.getString("name");
            transaction.courier.cost = courier.getString("cost");
            transaction.courier.etd = courier.getString("etd");
            transaction.awbNumber = shipping.getString("awb_number");
            transaction.shippingStatus = shipping.getString("status");
        }

        // The pay product goes through Product.fromJson with the same context, so its price text,
        // image URL and favorite flag come from AppPrefs as for any other product.
        if (json.has("pay_product") && !json.isNull("pay_product"))
            transaction.payProduct = Product.fromJson(context, json.getJSONObject("pay_product"));
        if (json.has("redirect_button") && !json.isNull("redirect_button"))
            transaction.redirectButton = Button.fromJson(json.getJSONObject("redirect_button"));
        if (json.has("share_button") && !json.isNull("share_button"))
            transaction.shareButton = Button.fromJson(json.getJSONObject("share_button"));

        // Unlike the blocks above, receipt keys are optional: optText turns a missing or null key
        // into an empty string.
        if (json.has("receipt") && !json.isNull("receipt")) {
            JSONObject receipt = json.getJSONObject("receipt");
            transaction.receipt.headerText = optText(receipt, "header_text");
            transaction.receipt.title = optText(receipt, "title");
            transaction.receipt.subtitle = optText(receipt, "subtitle");
            transaction.receipt.highlight = optText(receipt, "highlight");
            transaction.receipt.highlightLabel = optText(receipt, "highlight_label");
            transaction.receipt.highlightSize = optText(receipt, "highlight_size");
            transaction.receipt.footerText = optText(receipt, "footer_text");
            if (receipt.has("rows") && !receipt.isNull("rows")) {
                JSONArray rows = receipt.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    // A row is a JSON array of any length, copied cell by cell; an empty array
                    // gives a zero-length String array, so rows need not have two cells like items
                    // do.
                    JSONArray row = rows.getJSONArray(i);
                    String[] cells = new String[row.length()];
                    for (int j = 0; j < cells.length; j++) cells[j] = row.getString(j);
                    transaction.receipt.rows.add(cells);
                }
            }
        }
        return transaction;
    }

    /**
     * A missing key and JSON null both give "", so these receipt strings end up empty rather than
     * null.
     */
    private static String optText(JSONObject json, String key) throws JSONException {
        return json.has(key) && !json.isNull(key) ? json.getString(key) : "";
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isUnpaid() {
        return unpaid;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    /**
     * Changes only this in-memory object.
     */
    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public boolean isReorderable() {
        return reorderable;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public String getVoucherImage() {
        return voucherImage;
    }

    public String getPhone() {
        return phone;
    }

    public String getCustomerId() {
        return customerId;
    }

    public long getPrice() {
        return price;
    }

    public long getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(long sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public String getPaymentDeadline() {
        return paymentDeadline;
    }

    /**
     * Returns the stored map itself, typed as Map, or null when no bank account arrived.
     */
    public Map<String, String> getBankAccount() {
        return bankAccount;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    /**
     * Returns the live list, so changes made through it alter this transaction.
     */
    public ArrayList<String[]> getItems() {
        return items;
    }

    public ShippingOrigin getShippingOrigin() {
        return shippingOrigin;
    }

    public ShippingDestination getShippingDestination() {
        return shippingDestination;
    }

    public Courier getCourier() {
        return courier;
    }

    public String getAwbNumber() {
        return awbNumber;
    }

    public String getShippingStatus() {
        return shippingStatus;
    }

    public Product getPayProduct() {
        return payProduct;
    }

    public Button getRedirectButton() {
        return redirectButton;
    }

    public Button getShareButton() {
        return shareButton;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setListener(ProductDetailScreen.DetailTarget listener) {
        this.listener = listener;
    }

    /**
     * Returns whatever setListener stored: null before that call and on a deserialized copy.
     */
    public ProductDetailScreen.DetailTarget getTarget() {
        return listener;
    }

    public ProductDetailScreen.DetailTarget getTargetOverride() {
        return targetOverride;
    }

    /**
     * Each string starts as "" and rows as an empty list, so a transaction without a receipt block
     * still yields an all-empty Receipt.
     */
    public static class Receipt implements Serializable {
        private String headerText = "";
        private String title = "";
        private String subtitle = "";
        private ArrayList<String[]> rows = new ArrayList<>();
        private String highlight = "";
        private String highlightLabel = "";
        private String highlightSize = "";
        private String footerText = "";

        public String getHeaderText() {
            return headerText;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        /**
         * One string array per JSON row, with lengths that may differ from row to row.
         */
        public ArrayList<String[]> getRows() {
            return rows;
        }

        public String getHighlight() {
            return highlight;
        }

        public String getHighlightLabel() {
            return highlightLabel;
        }

        public String getHighlightSize() {
            return highlightSize;
        }

        public String getFooterText() {
            return footerText;
        }
    }

    /**
     * Name, cost and etd are kept as the strings sent, all three required within a shipping block.
     */
    public static class Courier implements Serializable {
        private String name;
        private String cost;
        private String etd;

        public String getName() {
            return name;
        }

        public String getCost() {
            return cost;
        }

        public String getEtd() {
            return etd;
        }
    }

    public static class ShippingOrigin implements Serializable {
        private String name;
        private String city;

        public String getName() {
            return name;
        }

        public String getCity() {
            return city;
        }
    }

    /**
     * All six fields are required whenever a shipping block is present.
     */
    public static class ShippingDestination implements Serializable {
        private String name;
        private String phone;
        private String address;
        private String district;
        private String city;
        private String postalCode;

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getAddress() {
            return address;
        }

        public String getDistrict() {
            return district;
        }

        public String getCity() {
            return city;
        }

        public String getPostalCode() {
            return postalCode;
        }
    }

    /**
     * label and url are public and both are required by fromJson; fromJson is package-private, so
     * only code in app.data builds buttons from JSON.
     */
    public static class Button implements Serializable {
        public String label;
        public String url;

        static Button fromJson(JSONObject json) throws JSONException {
            Button button = new Button();
            button.label = json.getString("label");
            button.url = json.getString("url");
            return button;
        }
    }
}
