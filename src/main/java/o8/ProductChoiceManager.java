/*
 * Lists product choices from a JSON object in a bottom sheet and turns a tap into a payment form
 * on the hosting activity. show() adds one row per entry of "items", each parsed with
 * Product.fromJson, then creates and shows the sheet. isShowing and dismiss act on the sheet from
 * the latest show(). The activity must be a TransactionDetailsActivity, since a tap casts it to
 * call createPaymentForm.
 */
package o8;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.TransactionDetailsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apk.joytronik.com.R;
import app.data.Product;

/**
 * The product choices a transaction offers ({"title", "items": [Product JSON...]}), listed in a
 * bottom sheet. A choice closes the sheet and opens the details screen's payment form for it.
 */
public class ProductChoiceManager {
    private final Activity activity;
    private final JSONObject productChoices;
    private BottomSheetDialog dialog;

    public ProductChoiceManager(Activity activity, int trxId, JSONObject productChoices) {
        this.activity = activity;
        this.productChoices = productChoices;
    }

    public CharSequence getButtonText() {
        String title = productChoices.optString("title");
        // optString returns "" for a missing key, so a missing or empty "title" falls back to the
        // built-in label.
        return title.isEmpty() ? activity.getString(R.string.order_product_choices) : title;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public void show() throws JSONException {
        View contentView = View.inflate(activity, R.layout.product_choices_sheet, null);
        ((TextView) contentView.findViewById(R.id.title)).setText(getButtonText());
        LinearLayout items = contentView.findViewById(R.id.items);
        // getJSONArray throws JSONException when "items" is absent or not an array, before any
        // sheet is created.
        JSONArray choices = productChoices.getJSONArray("items");
        for (int i = 0; i < choices.length(); i++) {
            Product product = Product.fromJson(activity, choices.getJSONObject(i));
            View item = View.inflate(activity, R.layout.product_choices_item, null);
            ((TextView) item.findViewById(R.id.name)).setText(product.getName());
            ((TextView) item.findViewById(R.id.price)).setText(product.getPriceText());
            item.setOnClickListener(v -> {
                // A row can only be tapped once the sheet is showing, when dialog already holds
                // it, so the sheet closes before the form opens.
                dialog.dismiss();
                ((TransactionDetailsActivity) activity).createPaymentForm(product).show();
            });
            items.addView(item);
        }
        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(contentView);
        dialog.show();
    }
}
