package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.firebase.messaging.RemoteMessage;
import com.w38s.qris.MainActivity;
import com.w38s.services.W38sMessagingService;
import com.w38s.services.W38sService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import apk.joytronik.com.R;
import app.data.AppPrefs;

public class ServicesTest extends AppTest {

    /** The phone's address book: Budi with three numbers (two the same), Andi, and Citra flagged without one. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "photo_uri", "has_phone_number"});
                c.addRow(new Object[]{1, "Budi", "content://photos/1", 1});
                c.addRow(new Object[]{2, "Andi", null, 1});
                c.addRow(new Object[]{3, "Citra", null, 0});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"contact_id", "data1"});
            String[][] phones = {{"1", "+62 812-3456-7890"}, {"1", "0812-3456-7890"}, {"1", "628123"},
                    {"2", "628111222333"}, {"3", "0899"}};
            for (String[] phone : phones) if (phone[0].equals(args[0])) c.addRow(phone);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private SharedPreferences prefs() {
        return AppPrefs.getInstance(application).getPreferences();
    }

    private ServiceController<W38sService> syncContacts(boolean customList) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        prefs().edit().putString("config", "{\"custom_contact_list\":" + customList + "}").apply();
        return Robolectric.buildService(W38sService.class).create().startCommand(0, 1);
    }

    @Test
    public void qrisScreenShowsItsLayout() {
        MainActivity activity = launch(MainActivity.class, new Intent(application, MainActivity.class));
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof android.widget.LinearLayout);
    }

    @Test
    public void contactsAreCopiedIntoContactList() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        ServiceController<W38sService> service = syncContacts(true);
        assertTrue(waitFor(() -> prefs().contains("contact_list")));
        JSONArray list = new JSONArray(prefs().getString("contact_list", ""));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject contact = list.getJSONObject(i);
            rows.append(contact.getString("name")).append('|').append(contact.getString("phone")).append('|')
                    .append(contact.getString("photo")).append('\n');
        }
        assertEquals("Andi|08111222333|\nBudi|081234567890|content://photos/1\nBudi|628123|content://photos/1\n",
                rows.toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void nothingIsCopiedWhenOffOrNotPermitted() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        ServiceController<W38sService> off = syncContacts(false);
        shadowOf(application).denyPermissions(Manifest.permission.READ_CONTACTS);
        ServiceController<W38sService> denied = syncContacts(true);
        idleFor(500);
        assertFalse(prefs().contains("contact_list"));
        assertFalse(shadowOf(off.get()).isStoppedBySelf());
        assertFalse(shadowOf(denied.get()).isStoppedBySelf());
    }

    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return application.getSystemService(NotificationManager.class);
    }

    private static String extra(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void registrationSwitchesTheAccountAndNotifies() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs().edit().putString("balance_str", "Rp500.000").putString("user_name", "Demo User")
                .putString("password", "rahasia").apply();
        W38sMessagingService service = Robolectric.buildService(W38sMessagingService.class).create().get();
        service.onMessageReceived(message("registration_data", "1", "username", "baru", "token", "tok-baru"));

        AppPrefs app = AppPrefs.getInstance(application);
        assertEquals("baru", app.getUsername());
        assertEquals("tok-baru", prefs().getString("token", null));
        assertEquals("", prefs().getString("password", null));
        assertEquals("baru", prefs().getString("web_last_reg", null));
        assertFalse(prefs().contains("balance_str") || prefs().contains("user_name"));
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("info", n.getChannelId());
        assertEquals("Pendaftaran Berhasil", extra(n, Notification.EXTRA_TITLE));
        assertTrue(extra(n, Notification.EXTRA_TEXT).endsWith(application.getString(R.string.app_name) + "."));
        assertEquals(StartupActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        for (String channel : new String[]{"transactions", "promo", "info"}) {
            assertNotNull(notifications().getNotificationChannel(channel));
        }
    }

    @Test
    public void tokenIsBroadcastAndNewTokenStored() {
        W38sMessagingService service = Robolectric.buildService(W38sMessagingService.class).create().get();
        service.onMessageReceived(message("token", "abc123"));
        Intent broadcast = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals("com.w38s.TOKEN_RECEIVER", broadcast.getAction());
        assertEquals(application.getPackageName(), broadcast.getPackage());
        assertEquals("abc123", broadcast.getStringExtra("token"));
        assertEquals("demo", AppPrefs.getInstance(application).getUsername());

        service.onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", AppPrefs.getInstance(application).getFcmToken());
    }

    @Test
    public void notificationsPostToTheirChannelAndOpenTheirTarget() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        W38sMessagingService service = Robolectric.buildService(W38sMessagingService.class).create().get();
        String[][] cases = {
                {"transaction_id", "1015", "transactions", "transaction_details"},
                {"trxID", "1014", "transactions", "transaction_details"},
                {"deposit_id", "77", "info", "deposit_details"},
                {"webview", "https://example.com/promo", "promo", "webview"},
                {"popup_webview", "https://example.com/p", "promo", "popup_webview"},
                {"popup", "Halo", "info", "popup"},
                {"other", "x", "info", null}};
        for (String[] c : cases) {
            notifications().cancelAll();
            Thread.sleep(5); // the service's PendingIntent request code is the wall clock's millisecond
            service.onMessageReceived(message("title", "Judul " + c[0], "body", "Isi", "channel_id", c[2], c[0], c[1]));
            Notification n = shadowOf(notifications()).getAllNotifications().get(0);
            assertEquals(c[2], n.getChannelId());
            assertEquals("Judul " + c[0], extra(n, Notification.EXTRA_TITLE));
            assertEquals("Isi", extra(n, Notification.EXTRA_TEXT));
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(c[3], tap.getStringExtra("action"));
            assertEquals(c[3] == null ? null : c[1], tap.getStringExtra("data"));
        }

        notifications().cancelAll();
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Promo", "gcm.n.body", "Diskon",
                "gcm.n.android_channel_id", "promo", "webview", "https://example.com/d"));
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("promo", n.getChannelId());
        assertEquals("Promo", extra(n, Notification.EXTRA_TITLE));
        assertEquals("webview", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("action"));

        notifications().cancelAll();
        service.onMessageReceived(message("title", "Tanpa kanal", "body", "Isi"));
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("title", "Judul", "body", "Isi", "channel_id", "info"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
