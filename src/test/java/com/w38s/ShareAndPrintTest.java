/*
 * Checks the share and Bluetooth print actions of the transaction details screen, using inherited
 * helpers such as open, clickMenu, nextStarted, waitFor and idleFor. A fake bonded printer is
 * built from Robolectric shadows, and its socket's output is piped into a PipedInputStream.
 * printed drains that pipe until a receipt's closing marker arrives, and the asserts then look for
 * exact fragments built with center, row and the printer command strings. The share test follows
 * the receipt from the edit dialog through ShareActivity's PNG file to the system chooser, and the
 * last test walks the missing, denied and disabled Bluetooth paths.
 */
package com.w38s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import apk.joytronik.com.R;
import app.data.AppPrefs;
import w8.BluetoothPrinter.PrinterCommands;

public class ShareAndPrintTest extends DetailsTest {
    /**
     * The printer command byte arrays decoded as strings, so contains can find them in the decoded
     * printout next to the plain text.
     */
    private static final String LEFT = new String(PrinterCommands.ALIGN_LEFT);
    private static final String NORMAL = new String(PrinterCommands.TEXT_NORMAL);
    private static final String HIGH = new String(PrinterCommands.TEXT_DOUBLE_HEIGHT);

    /**
     * Preferences of the app singleton, where the dialogs keep print_header, print_device and
     * print_size, and where the test stores the logo settings.
     */
    private SharedPreferences prefs() {
        return AppPrefs.getInstance(application).getPreferences();
    }

    /** A bonded printer; its socket writes into a pipe large enough for a logo. */
    private BluetoothSocket printer(boolean ready, PipedInputStream sink) throws IOException {
        // Only a ready printer gets the two Bluetooth permissions; with ready false they stay
        // ungranted and the adapter stays off, which drives the permission and enable requests in
        // the last test.
        if (ready) shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(ready);
        // This MAC is the value the print dialog saves as print_device, and as the only bonded
        // device it is the single entry in the device list.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Printer58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Sets the socket's private mDevice field by reflection, tying the socket to this printer.
        ReflectionHelpers.setField(socket, "mDevice", device);
        // Everything the app writes to the socket lands in sink; a PipedInputStream built with the
        // default 1024-byte buffer blocks the writer once full, hence the 1 << 20 sinks in the
        // print tests.
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
        return socket;
    }

    private byte[] printed(PipedInputStream sink) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Polls until the text so far ends with the dashed rule, a blank line and the left-align
        // command, taken as the end of a receipt; if that never arrives, waitFor returns false and
        // the test fails.
        assertTrue(waitFor(() -> {
            try {
                // Reading on every poll keeps the pipe drained, so the printing side does not
                // stall on a full buffer.
                byte[] b = new byte[4096];
                while (sink.available() > 0) out.write(b, 0, sink.read(b));
            } catch (IOException e) {
                // A pipe error becomes an AssertionError and fails the test, instead of the
                // condition simply returning false.
                throw new AssertionError(e);
            }
            return out.toString().endsWith("-----\n\n" + LEFT);
        }));
        return out.toByteArray();
    }

    /**
     * Pads on the left only, by half the free width rounded down: center("TOKO MAJU", 32) gives
     * (32 - 9) / 2 = 11 spaces. Text longer than width makes repeat throw.
     */
    private static String center(String text, int width) {
        return " ".repeat((width - text.length()) / 2) + text;
    }

    /**
     * Fills the gap so the line is exactly width characters before the newline: "ID Transaksi" and
     * "#1014" at 32 leave 32 - 12 - 5 = 15 spaces.
     */
    private static String row(String label, String value, int width) {
        return label + " ".repeat(width - label.length() - value.length()) + value + "\n";
    }

    /**
     * Native graphics give the shared receipt real pixels, which the dark-pixel count below
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareDrawsTheReceiptAndOpensTheChooser() throws Exception {
        TransactionDetailsActivity a = open(1014);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickMenu(a, R.string.share);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.share), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        TextView price = dialog.findViewById(R.id.price);
        // 20.300 is the price the dialog starts with for transaction 1014; it is replaced to check
        // that the edited price reaches both the intent and the transaction.
        assertEquals("20.300", price.getText().toString());
        price.setText("25000");
        ((TextView) dialog.findViewById(R.id.header)).setText("TOKO MAJU JAYA ABADI SENTOSA SEJAHTERA");
        // The 38-character header is cut to its first 32 characters, "TOKO MAJU JAYA ABADI SENTOSA
        // SEJ", both in the extra and in the saved print_header.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);

        // The dialog starts ShareActivity for a result; the request code is kept so its reply can
        // be handed back below.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("TOKO MAJU JAYA ABADI SENTOSA SEJ", intent.getStringExtra("header"));
        assertEquals("TOKO MAJU JAYA ABADI SENTOSA SEJ", prefs().getString("print_header", null));
        assertEquals("", intent.getStringExtra("footer"));
        assertEquals(AppPrefs.getInstance(application).formatCurrency(25000), intent.getStringExtra("harga"));
        assertEquals(25000, a.transaction.getSellingPrice());
        assertEquals("Detail Transaksi-1014.png", intent.getStringExtra("file_name"));
        assertTrue(intent.getBooleanExtra("print_logo", false));

        // ShareActivity is run by hand from the captured intent; it writes the PNG into the cache
        // and finishes at once with the file's content URI.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Intent result = shadowOf(share).getResultIntent();
        Uri uri = Uri.parse(result.getStringExtra("image_uri"));
        assertEquals("apk.joytronik.com.fileprovider", uri.getAuthority());
        byte[] png = Files.readAllBytes(new File(application.getCacheDir(), "images/Detail Transaksi-1014.png").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(576, image.getWidth());
        // Counts pixels whose low byte (the blue channel) is below 128 on every second row and
        // column of the top 80 rows; an image with nothing drawn at its top fails the more-than-50
        // check.
        int dark = 0;
        for (int y = 0; y < 80; y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) if ((image.getPixel(x, y) & 0xFF) < 128) dark++;
        }
        assertTrue(dark > 50);

        // Feeding ShareActivity's result to the details screen's registry makes it open a chooser
        // sending that same URI as an image.
        a.getActivityResultRegistry().dispatchResult(started.requestCode, Activity.RESULT_OK, result);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void printsThe58mmReceiptToTheChosenPrinter() throws Exception {
        // No saved printer or paper size here, so the user picks the device and the 58mm default
        // gives 32-column lines.
        TransactionDetailsActivity a = open(1014);
        PipedInputStream sink = new PipedInputStream(1 << 20);
        printer(true, sink);
        clickMenu(a, R.string.print);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView devices = dialog.findViewById(R.id.devices);
        assertEquals("Printer58", devices.getAdapter().getItem(0));
        Button print = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Print stays disabled until a device is chosen and connected; the last test shows it
        // staying disabled when connecting fails.
        assertFalse(print.isEnabled());
        devices.setText("Printer58");
        // Setting the text alone selects nothing; the item click with null views and position 0
        // runs the same path as tapping the first suggestion, and saves the MAC.
        devices.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(waitFor(print::isEnabled));
        assertEquals("00:11:22:33:44:55", prefs().getString("print_device", null));
        ((TextView) dialog.findViewById(R.id.price)).setText("25000");
        ((TextView) dialog.findViewById(R.id.header)).setText("TOKO MAJU");
        ((TextView) dialog.findViewById(R.id.footer)).setText("Semoga puas");
        print.performClick();

        String text = new String(printed(sink));
        // Printing closes the dialog and stores the paper size used.
        assertFalse(dialog.isShowing());
        assertEquals("58mm", prefs().getString("print_size", null));
        String sn = a.transaction.getReceipt().getHighlight();
        assertFalse(sn.isEmpty());
        // Each fragment must appear verbatim: the custom header centred with DEMO PULSA unpadded
        // after it, the product in double height, rows padded to 32, the SN centred in double
        // height, and the 34-character thanks wrapped at 32 into "Terima kasih atas kepercayaan"
        // and a centred "Anda".
        for (String part : new String[]{
                LEFT + center("TOKO MAJU", 32) + "\nDEMO PULSA\n\n",
                HIGH + "Pulsa" + NORMAL + "\n" + center("2025-06-22 08:30", 32) + "\n\n" + LEFT,
                row("ID Transaksi", "#1014", 32) + row("Produk", "Telkomsel 20.000", 32),
                row("Status", "Sukses", 32) + row("Harga", AppPrefs.getInstance(application).formatCurrency(25000), 32),
                "SN\n" + HIGH + center(sn, 32) + NORMAL + "\n",
                center("Terima kasih atas kepercayaan", 32) + "\n" + center("Anda", 32) + "\n\n",
                center("Semoga puas", 32) + "\n\n"}) {
            assertTrue(part + " in " + text, text.contains(part));
        }
        // The price placeholder must not survive into the printed text.
        assertFalse(text.contains("{HARGA}"));
    }

    @Test
    public void printsThe80mmReceiptWithTheLogoToTheSavedPrinter() throws Exception {
        // A 40 by 4 bitmap saved as a Base64 PNG under logo and switched on by print_use_logo;
        // with the size and device also saved, no choice is needed before printing.
        Bitmap logo = Bitmap.createBitmap(40, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        prefs().edit().putString("print_size", "80mm").putString("print_device", "00:11:22:33:44:55")
                .putBoolean("print_use_logo", true).putString("logo", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT))
                .apply();
        TransactionDetailsActivity a = open(1011);
        PipedInputStream sink = new PipedInputStream(1 << 20);
        printer(true, sink);
        clickMenu(a, R.string.print);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The saved MAC is shown as the bonded device's name, and Print enables without any user
        // pick once the saved printer connects.
        assertEquals("Printer58", ((TextView) dialog.findViewById(R.id.devices)).getText().toString());
        assertEquals("80mm", ((TextView) dialog.findViewById(R.id.paperSize)).getText().toString());
        Button print = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(print::isEnabled));
        print.performClick();

        byte[] bytes = printed(sink);
        // With the logo on, the printout opens with this exact eight-byte sequence ahead of the
        // receipt text.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 73, 0, 25, 0}, Arrays.copyOf(bytes, 8));
        String text = new String(bytes);
        String token = a.transaction.getReceipt().getHighlight();
        // At 80mm lines are 44 columns: with no header set, DEMO USER is printed centred, the
        // product title is centred too, the token sits in double size under a centred TOKEN label,
        // and the thanks fits on one line.
        for (String part : new String[]{
                LEFT + center("DEMO USER", 44) + "\nDEMO PULSA\n\n",
                HIGH + center("Token PLN", 44) + NORMAL,
                row("ID Transaksi", "#1011", 44) + row("Produk", "Token PLN 50.000", 44),
                row("Harga", AppPrefs.getInstance(application).formatCurrency(51500), 44),
                center("TOKEN", 44) + "\n" + new String(PrinterCommands.TEXT_DOUBLE_SIZE) + center(token, 44) + NORMAL,
                center("Terima kasih atas kepercayaan Anda", 44) + "\n\n"}) {
            assertTrue(part + " in " + text, text.contains(part));
        }
    }

    @Test
    public void bluetoothMissingOffOrNotPermitted() throws Exception {
        TransactionDetailsActivity a = open(1014);
        // The static flag is set back to true before the next step, so only this first click finds
        // no Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        clickMenu(a, R.string.print);
        assertEquals(a.getString(R.string.bluetooth_not_supported), ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        prefs().edit().putString("print_device", "00:11:22:33:44:55").apply();
        // An unready printer, with no permissions and the adapter off; its socket is closed in
        // advance, and the dialog later reports connecting_failed.
        BluetoothSocket socket = printer(false, new PipedInputStream());
        socket.close();
        // With a saved device, print first asks for both Bluetooth permissions.
        clickMenu(a, R.string.print);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, request.requestedPermissions);
        // Denying both makes no new request, which assertSame shows by finding the same request
        // object as the last one.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(request, shadowOf(a).getLastRequestedPermission());
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Once granted, the next step asks to enable the adapter.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Cancelling the enable request ends in the bluetooth_disabled toast.
        a.getActivityResultRegistry().dispatchResult(enable.requestCode, Activity.RESULT_CANCELED, null);
        idleFor(100);
        assertEquals(a.getString(R.string.bluetooth_disabled), ShadowToast.getTextOfLatestToast());

        // The permissions are held now, so this click goes straight to the enable request.
        clickMenu(a, R.string.print);
        enable = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        a.getActivityResultRegistry().dispatchResult(enable.requestCode, Activity.RESULT_OK, null);
        idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The TextInputLayout holding the device field sits two parents above it; its error
        // reports the failed connection while Print stays disabled.
        TextInputLayout device = (TextInputLayout) dialog.findViewById(R.id.devices).getParent().getParent();
        assertTrue(waitFor(() -> device.getError() != null));
        assertEquals(a.getString(R.string.connecting_failed), device.getError().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}
