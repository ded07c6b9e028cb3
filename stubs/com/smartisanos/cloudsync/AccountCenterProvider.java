/* Stand-in for the phone's cloud-account host service (not part of the app, not the vendor's code):
 * the providers content://com.smartisanos.cloudsync.accountcenter and
 * content://com.smartisanos.baselayer (Constants.APP_BASE_LAYER_URI) that the login code calls.
 * No sign-in service is rebuilt. The phone's account state is kept in this provider's own
 * preferences file; a fresh phone has no cloud account, so the calls answer "not signed in":
 * sync login needs the sign-in screen, not logged in, no ticket. The phone's smartisan id is made
 * once per phone. A host (the start, a test) registers this class under both authorities (it is
 * not in the app's manifest) and may put a signed-in account on the phone with setAccount().
 *
 * Calls (method -> answer Bundle):
 *   request_enable_sync_login -> enable_sync_login (always on), result (false: no account, the
 *                                sign-in screen is needed), login_state (0 in, 1 out)
 *   request_account_ticket    -> result 0 + cloudsync_ticket (Base64 of the account's ticket) when
 *                                logged in, else result 1
 *   request_set_login_state   -> stores extras' login_state; result 0 (1 with no account)
 *   request_support_oauth     -> result 1 (this account center speaks OAuth)
 *   request_account_islogin   -> result true when an account is logged in
 *   request_smartisan_id      -> sid, the phone's id
 */
package com.smartisanos.cloudsync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AccountCenterProvider extends ContentProvider {
    public static final String AUTHORITY = "com.smartisanos.cloudsync.accountcenter";
    public static final String BASE_LAYER_AUTHORITY = "com.smartisanos.baselayer";

    private static final String PREFS = "host_cloudsync_accountcenter";
    private static final String KEY_TICKET = "ticket";
    private static final String KEY_SID = "sid";
    private static final String KEY_LOGIN_STATE = "login_state";

    /** Puts a signed-in cloud account on the phone (ticket null = removes the account). */
    public static void setAccount(Context context, String ticket) {
        SharedPreferences.Editor editor = prefs(context).edit().remove(KEY_TICKET).remove(KEY_LOGIN_STATE);
        if (ticket != null) {
            editor.putString(KEY_TICKET, ticket).putInt(KEY_LOGIN_STATE, 0);
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SharedPreferences prefs = prefs(getContext());
        String ticket = prefs.getString(KEY_TICKET, null);
        boolean hasAccount = ticket != null;
        int loginState = prefs.getInt(KEY_LOGIN_STATE, 1);
        Bundle out = new Bundle();
        switch (method) {
            case "request_enable_sync_login":
                out.putBoolean("enable_sync_login", true);
                out.putBoolean("result", hasAccount);
                out.putInt("login_state", loginState);
                return out;
            case "request_account_ticket":
                if (hasAccount && loginState == 0) {
                    out.putInt("result", 0);
                    out.putString("cloudsync_ticket", Base64.encodeToString(
                            ticket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                } else {
                    out.putInt("result", 1);
                }
                return out;
            case "request_set_login_state":
                if (!hasAccount || extras == null || !extras.containsKey("login_state")) {
                    out.putInt("result", 1);
                } else {
                    prefs.edit().putInt(KEY_LOGIN_STATE, extras.getInt("login_state")).commit();
                    out.putInt("result", 0);
                }
                return out;
            case "request_support_oauth":
                out.putInt("result", 1);
                return out;
            case "request_account_islogin":
                out.putBoolean("result", hasAccount && loginState == 0);
                return out;
            case "request_smartisan_id":
                String sid = prefs.getString(KEY_SID, null);
                if (sid == null) {
                    sid = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(KEY_SID, sid).commit();
                }
                out.putString("sid", sid);
                return out;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
