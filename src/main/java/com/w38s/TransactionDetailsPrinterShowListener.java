/*
 * Attaches click handlers to the printer dialog's buttons in onShow, once the dialog's buttons
 * exist. Setting the handlers directly replaces the default close-on-click. devices and
 * deviceNames are shared with the caller and always appended together, so one index names the same
 * device in both. print relies on that pairing to map the picked name back to an address. print
 * gathers all values in one editor and applies them before asking the activity to print.
 */
package com.w38s;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import app.data.AppPrefs;

/**
 * Wires the printer dialog's buttons once it shows, so neither closes it on its own. Search adds
 * the paired devices not listed yet; print is enabled while a printer is connected, saves the
 * dialog's values (selling price, paper size, header, footer, device) and prints the receipt.
 */
public class TransactionDetailsPrinterShowListener implements DialogInterface.OnShowListener {
    private final TransactionDetailsActivity activity;
    /**
     * Parallel to devices: the same index names the same device.
     */
    private final ArrayList<String> deviceNames;
    private final AutoCompleteTextView deviceField;
    private final AlertDialog dialog;
    private final ArrayList<BluetoothDevice> devices;
    private final TextInputEditText price;
    private final AutoCompleteTextView paperSize;
    private final TextInputEditText header;
    private final TextInputEditText footer;

    public TransactionDetailsPrinterShowListener(TransactionDetailsActivity activity, ArrayList<String> deviceNames,
                                                 AutoCompleteTextView deviceField, View contentView, AlertDialog dialog,
                                                 ArrayList<BluetoothDevice> devices, TextInputEditText price,
                                                 AutoCompleteTextView paperSize, TextInputEditText header,
                                                 TextInputEditText footer) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceField = deviceField;
        this.dialog = dialog;
        this.devices = devices;
        this.price = price;
        this.paperSize = paperSize;
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Kept in the activity's field. It is enabled only while printerSocket exists and reports
        // connected.
        activity.printConnectButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        activity.printConnectButton.setEnabled(activity.printerSocket != null && activity.printerSocket.isConnected());
        // Search keeps the dialog open so newly found devices can be picked.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> search());
        activity.printConnectButton.setOnClickListener(v -> print());
    }

    private void search() {
        for (BluetoothDevice device : activity.printer.getDevices()) {
            // Matched by address, so repeated searches never duplicate an entry.
            if (!activity.containsDevice(devices, device.getAddress())) {
                devices.add(device);
                // Devices without a name are listed by their address.
                deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
            }
        }
        // The adapter is rebuilt from the whole list on every search.
        deviceField.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        // The device picker is usable only once at least one device is known.
        if (activity.deviceLayout != null) activity.deviceLayout.setEnabled(!deviceNames.isEmpty());
    }

    private void print() {
        SharedPreferences.Editor editor = AppPrefs.getInstance(activity).getPrefs().edit();
        // Keeps only digits, so "Rp 15.000" becomes 15000.
        String priceText = String.valueOf(price.getText()).replaceAll("\\D", "");
        // An empty field leaves the stored selling price unchanged.
        if (!priceText.isEmpty()) {
            activity.transaction.setSellingPrice(Long.parseLong(priceText));
            if (activity.transactionAdapter != null) {
                activity.transactionAdapter.setPrice(AppPrefs.getInstance(activity).formatCurrency(activity.transaction.getSellingPrice()));
            }
        }
        editor.putString("print_size", paperSize.getText().toString());
        // Header is cut to 32 characters and footer to 160.
        putOrRemove(editor, "print_header", String.valueOf(header.getText()), 32);
        putOrRemove(editor, "print_footer", String.valueOf(footer.getText()), 160);
        // indexOf gives the first matching name. A typed name matching none gives -1, and the
        // saved device stays as before.
        int index = deviceNames.indexOf(deviceField.getText().toString());
        if (index >= 0) editor.putString("print_device", devices.get(index).getAddress());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        activity.printReceipt();
        dialog.dismiss();
    }

    /** Saves text cut to max characters, as the share dialog does; an emptied field removes the key. */
    private static void putOrRemove(SharedPreferences.Editor editor, String key, String text, int max) {
        if (text.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, text.length() > max ? text.substring(0, max) : text);
        }
    }
}
