/*
 * Handles Firebase Cloud Messaging traffic and turns pushed data into app state or system
 * notifications. Incoming messages take one of three paths, checked in order: a registration
 * payload saves new login credentials, a bare token payload is rebroadcast inside the app, and a
 * title and body payload becomes a notification whose tap opens StartupActivity with an action
 * extra. Notification channels are created when the service starts, so they exist before any
 * message is posted to them. Refreshed FCM tokens are written to AppPrefs.
 */
package com.w38s.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import apk.joytronik.com.R;

import app.data.AppPrefs;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.w38s.StartupActivity;

import java.util.Map;

public class W38sMessagingService extends FirebaseMessagingService {
    /**
     * Channels exist only on Android O and newer. Each one is created only when its id is absent,
     * so a channel the user has already adjusted is left as it is.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager.getNotificationChannel("transactions") == null) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel("transactions", getString(R.string.transactions_status), NotificationManager.IMPORTANCE_HIGH)
                );
            }

            if (notificationManager.getNotificationChannel("promo") == null) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel("promo", getString(R.string.promotions), NotificationManager.IMPORTANCE_HIGH)
                );
            }

            if (notificationManager.getNotificationChannel("info") == null) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel("info", getString(R.string.information), NotificationManager.IMPORTANCE_HIGH)
                );
            }
        }
    }

    /**
     * The compat priority constant on every release (on O and newer the channel's importance also
     * applies). The result is only fed to setPriority on the notification builders.
     */
    private int notificationPriority() {
        return NotificationCompat.PRIORITY_HIGH;
    }

    /**
     * The first matching key decides the branch: registration_data wins over token, and token wins
     * over title and body. A message matching none of them does nothing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Merge the notification payload into the data map
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            if (notification.getTitle() != null) {
                data.put("title", notification.getTitle());
            }

            if (notification.getBody() != null) {
                data.put("body", notification.getBody());
            }

            if (notification.getChannelId() != null) {
                data.put("channel_id", notification.getChannelId());
            }
        }

        // A registration push switches the stored session to the pushed account and then tells the
        // user.
        if (data.containsKey("registration_data")) {
            AppPrefs prefs = AppPrefs.getInstance(getApplicationContext());

            // The cached balance, name, email and QR code URL belonged to the previous account, so
            // they are dropped before the new username is stored as web_last_reg.
            prefs.getPreferences()
                    .edit()
                    .remove("balance_str")
                    .remove("user_name")
                    .remove("user_email")
                    .remove("qrcode_url")
                    .putString("web_last_reg", data.get("username"))
                    .apply();
            prefs.setUsername(data.get("username"));
            prefs.setToken(data.get("token"));
            // The password is cleared, which leaves the pushed token as the only stored credential
            // for the new username.
            prefs.setPassword("");

            Intent intent = new Intent(this, StartupActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            // PendingIntents that differ only in extras count as the same intent, so a request
            // code taken from the clock keeps each notification's intent separate.
            PendingIntent pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                    intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

            // The pushed title and message are used when present. Otherwise a fixed registration
            // text is shown, with the app name built in.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "info")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.containsKey("title") ? data.get("title") : "Pendaftaran Berhasil")
                .setContentText(data.containsKey("message") ? data.get("message") : "Selamat, kamu sudah terdaftar menjadi member " + getString(R.string.app_name) + ".")
                .setStyle(new NotificationCompat.BigTextStyle())
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(notificationPriority());

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            // Without the POST_NOTIFICATIONS grant the notification is skipped without any error,
            // but the account data above has already been saved.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify((int) (System.currentTimeMillis() / 1000L), builder.build());
            }
        }
        else if (data.containsKey("token")) {
            Intent intent = new Intent();
            intent.setAction("com.w38s.TOKEN_RECEIVER");
            // Setting the package limits delivery to receivers in this app that listen for the
            // TOKEN_RECEIVER action.
            intent.setPackage(getPackageName());
            intent.putExtra("token", data.get("token"));
            sendBroadcast(intent);
        }
        else if (data.containsKey("title") && data.containsKey("body")) {
            String title = data.get("title");
            String body = data.get("body");
            // A key that is present but mapped to null also ends here as null.
            String channelId = data.containsKey("channel_id") ? data.get("channel_id") : null;

            // A channel id is required because it names the channel the notification is posted to.
            // Messages that lack one are dropped, even when they have a title and body.
            if (title == null || body == null || channelId == null) return;

            // This is only the PendingIntent request code. The notification id is worked out
            // separately from the clock in seconds.
            int requestCode = (int) System.currentTimeMillis();
            Intent intent = new Intent(this, StartupActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            // Only the first key found sets the tap action. For example, a message that carries
            // both deposit_id and webview opens deposit_details. With none of these keys the
            // intent has no action extra.
            if (data.containsKey("transaction_id")) {
                intent.putExtra("action", "transaction_details");
                intent.putExtra("data", data.get("transaction_id"));
            } else if (data.containsKey("trxID")) {
                intent.putExtra("action", "transaction_details");
                intent.putExtra("data", data.get("trxID"));
            } else if (data.containsKey("deposit_id")) {
                intent.putExtra("action", "deposit_details");
                intent.putExtra("data", data.get("deposit_id"));
            } else if (data.containsKey("webview")) {
                intent.putExtra("action", "webview");
                intent.putExtra("data", data.get("webview"));
            } else if (data.containsKey("popup_webview")) {
                intent.putExtra("action", "popup_webview");
                intent.putExtra("data", data.get("popup_webview"));
            } else if (data.containsKey("popup")) {
                intent.putExtra("action", "popup");
                intent.putExtra("data", data.get("popup"));
            }

            PendingIntent pending = PendingIntent.getActivity(this, requestCode,
                    intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(notificationPriority());

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            // This is the same permission gate as the registration branch.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
               notificationManager.notify((int) (System.currentTimeMillis() / 1000L), builder.build());
            }
        }
    }

    /**
     * The token is only stored here. Nothing in this service sends it anywhere.
     */
    @Override
    public void onNewToken(String token) {
        AppPrefs.getInstance(getApplicationContext()).setFcmToken(token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any onMessageReceived call on this instance, so the info, promo and
        // transactions channels are in place first.
        createNotificationChannels();
    }
}
