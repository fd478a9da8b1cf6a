/*
 * Hands transaction JSON straight to Transaction.fromJson with the given context, adding nothing
 * of its own.
 */
package data;

import android.content.Context;

import app.data.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionParser {
    public static Transaction parse(Context context, JSONObject json) throws JSONException {
        return Transaction.fromJson(context, json);
    }
}
