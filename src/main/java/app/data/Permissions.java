/*
 * Pairs a Context with a JSONObject of permissions, both fixed at construction.
 */
package app.data;

import android.content.Context;

import org.json.JSONObject;

public class Permissions {
    private final Context context;
    private final JSONObject permissions;

    public Permissions(Context context, JSONObject permissions) {
        this.context = context;
        this.permissions = permissions;
    }
}
