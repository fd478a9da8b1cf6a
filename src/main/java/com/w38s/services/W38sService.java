/*
 * Copies the device address book into shared preferences as a JSON list of name, phone and photo
 * entries. A start command launches an AsyncTask that queries the Contacts provider in the
 * background and normalizes each phone number. The list is sorted by name on the main thread and
 * handed back through a callback. The service then writes the list to the contact_list preference
 * and stops itself. Sync runs only when contact read permission is granted and the
 * custom_contact_list preference is enabled.
 */
package com.w38s.services;

import android.Manifest;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import app.data.AppPrefs;
import app.data.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class W38sService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is used only through startService commands.
        return null;
    }

    /**
     * This runs on the main thread, from the loader's onPostExecute. stopSelf is called even when
     * JSON building fails, so the service never stays running after a sync attempt.
     */
    private void finishSync(ArrayList contacts) {
        try {
            saveContacts(contacts);
        }
        catch (JSONException ignored) {}

        stopSelf();
    }

    // Strips non-digits and turns a "628..." number into the local "08..." form
    public static String normalizePhone(String number) {
        // Example: "+62 812-3456-7890" reduces to "6281234567890", which has 13 characters and
        // starts with 628, so it becomes "081234567890".
        if (number.isEmpty()) return number;

        number = number.replaceAll("[^\\d]", "");

        // Strings shorter than 10 or longer than 14 characters are returned with only the
        // character filter applied. For example, "628123" stays as it is.
        if (number.length() < 10 || number.length() > 14) {
            return number;
        }

        if (number.startsWith("628")) {
            return "08" + number.substring(3);
        }

        return number;
    }

    /**
     * The loader holds the application context, not the service, and reports back through a
     * callback once its result is sorted.
     */
    private static class ContactLoader extends AsyncTask<Void, Void, ArrayList> {
        public interface ContactsCallback {
            void onContactsLoaded(ArrayList contacts);
        }

        private final Context context;
        private final ContactsCallback callback;

        public ContactLoader(Context context, ContactsCallback callback) {
            super();
            this.context = context;
            this.callback = callback;
        }

        /**
         * This gives one Contact per distinct normalized number within each contact. A person with
         * two numbers yields two entries that share the same name and photo.
         */
        @Override
        protected ArrayList doInBackground(Void... params) {
            ArrayList<Contact> contacts = new ArrayList<>();
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur != null && cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                                    ContactsContract.Contacts.DISPLAY_NAME));
                    String photo = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.PHOTO_URI));

                    int hasPhone = cur.getInt(cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhone > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);

                        // The list is new for each contact, so duplicates are removed only within
                        // one contact. The same number under two contacts still appears twice.
                        List<String> phoneList = new ArrayList<>();

                        while (pCur.moveToNext()) {
                            String phoneNo = normalizePhone(pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER)));

                            // Checking after normalization merges formats of one number, such as
                            // "+62812..." and "0812...".
                            if (!phoneList.contains(phoneNo)) {
                                phoneList.add(phoneNo);
                                contacts.add(
                                        new Contact()
                                            .setName(name)
                                            .setPhone(phoneNo)
                                            .setPhoto(photo)
                                );
                            }
                        }

                        pCur.close();
                    }
                }
            }
            if (cur != null) {
                cur.close();
            }

            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList contacts) {
            super.onPostExecute(contacts);

            // String.compareTo orders by UTF-16 code units, so uppercase names sort before
            // lowercase ones.
            Collections.sort(contacts, (Comparator<Contact>) (o1, o2) -> o1.getName().compareTo(o2.getName()));

            callback.onContactsLoaded(contacts);
        }
    }

    /**
     * A null photo is stored as an empty string, so each JSON entry always has all three keys.
     */
    private void saveContacts(ArrayList contacts) throws JSONException {
        JSONArray jContacts = new JSONArray();

        for (int i = 0; i < contacts.size(); i++) {
            jContacts.put(
                    new JSONObject()
                        .put("name", ((Contact) contacts.get(i)).getName())
                        .put("phone", ((Contact) contacts.get(i)).getPhone())
                        .put("photo", ((Contact) contacts.get(i)).getPhoto() != null ? ((Contact) contacts.get(i)).getPhoto() : "")
            );
        }

        // Each sync replaces the whole contact_list value and does not merge with earlier results.
        AppPrefs.getInstance(getApplicationContext())
                .getPreferences()
                .edit()
                .putString("contact_list", jContacts.toString())
                .apply();
    }

    public void startContactSync() {
        ContactLoader task = new ContactLoader(
                getApplicationContext(),
                contacts -> finishSync(contacts)
        );
        task.execute();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both conditions must hold. If either fails, nothing runs and the service is not stopped
        // here.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED &&
                (boolean) AppPrefs.getInstance(getApplicationContext())
                        .getConfig("custom_contact_list", false)) {
            startContactSync();
        }

        // START_STICKY lets the system restart the service after it is killed, which rechecks both
        // conditions.
        return START_STICKY;
    }
}
