/*
 * Adds app-wide state and order-form plumbing to the plain base screen. onCreate binds the shared
 * AppPrefs store and the context. openInputPicker builds a contact list from the stored JSON and
 * shows it in a searchable dialog. orderTarget wires product sections to that picker, to order
 * processing and to the transaction details screen. Subclasses such as the home screen get both
 * helpers by extending this class and calling super.onCreate first.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.adapter.ContactAdapter;
import app.data.AppPrefs;
import app.data.Contact;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import dialog.DialogHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.ProductDetailScreen;

import util.ToastHelper;

/**
 * Base of the screens that use the app's store: {@link #app} is the AppPrefs instance and
 * {@link #context} the activity, both set before a subclass's onCreate code runs.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BaseActivity2 extends BaseActivity {
    protected AppPrefs app;
    protected Context context;

    public interface InputPickerCallback {
        void onPicked(String phone, String name, String photo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The store is looked up with this activity as its context, before the framework's own
        // onCreate runs.
        app = AppPrefs.getInstance(this);
        context = this;
        super.onCreate(savedInstanceState);
    }

    /**
     * Lists the contacts that W38sService stored in contact_list, with a search field; a picked
     * contact's phone, name and photo go to the callback.
     */
    public void openInputPicker(TextInputEditText input, InputPickerCallback callback) {
        ArrayList contacts = new ArrayList();
        try {
            // A missing key falls back to an empty array, so the picker then shows the empty-list
            // toast.
            JSONArray stored = new JSONArray(app.getPrefs().getString("contact_list", "[]"));
            // One catch wraps the whole loop, so an entry lacking name, phone or photo stops
            // parsing there. The contacts added before it are kept. For example, if the third
            // entry has no "photo", the picker lists only the first two.
            for (int i = 0; i < stored.length(); i++) {
                JSONObject item = stored.getJSONObject(i);
                contacts.add(new Contact()
                        .setName(item.getString("name"))
                        .setPhone(item.getString("phone"))
                        .setPhoto(item.getString("photo")));
            }
        } catch (JSONException ignored) {
        }
        // With no contacts, only a toast is shown and the callback is never called.
        if (contacts.isEmpty()) {
            ToastHelper.make(context, getString(R.string.activity_contacts_empty), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
            return;
        }

        View view = View.inflate(context, R.layout.activity_input_picker, null);
        EditText search = view.findViewById(R.id.search);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        // The dialog is titled with the input's hint, so one picker serves any field.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context).setTitle(input.getHint()).setView(view).create();
        // A tap closes the dialog first and then hands the chosen contact's three values to the
        // caller.
        ContactAdapter adapter = new ContactAdapter(contacts, (position, contact) -> {
            dialog.dismiss();
            callback.onPicked(contact.getPhone(), contact.getName(), contact.getPhoto());
        });
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the search text refilters the adapter with the full current query.
                adapter.getFilter().filter(s.toString());
            }
        });
        dialog.show();
    }

    public void fillInput(TextInputEditText input, String value) {
        // The cursor is moved to the end of the new text. For example, a value of "0812" leaves
        // the selection at 4.
        input.setText(value);
        input.setSelection(input.length());
    }

    /**
     * The order form's target: the pick buttons open the contact picker, a submit places the
     * order, and the new transaction's details open.
     */
    protected ProductDetailScreen.DetailTarget orderTarget() {
        // Each call builds a new target bound to this activity's context.
        return new ProductDetailScreen.DetailTarget() {
            @Override
            public void onTransactionCreated(int transactionId, String message) {
                // The message is not used; only the new transaction id is passed on, as the "id"
                // extra.
                startActivity(new Intent(context, TransactionDetailsActivity.class).putExtra("id", transactionId));
            }

            @Override
            public void onSubmit(ProductDetailScreen screen, Map data) {
                screen.processOrder(data);
            }

            @Override
            public void onPickPhone(TextInputEditText input) {
                // Only the picked phone goes into the field; the name and photo are dropped. Both
                // pick methods behave the same way.
                openInputPicker(input, (phone, name, photo) -> fillInput(input, phone));
            }

            @Override
            public void onPickCustomerNumber(TextInputEditText input) {
                openInputPicker(input, (phone, name, photo) -> fillInput(input, phone));
            }

            @Override
            public void onError(String message) {
                DialogHelper.show(context, message, false);
            }
        };
    }
}
