/*
 * Stores a string in two places, the clipboard and a user-data entry on an account, and reads it
 * back from whichever one still holds it. setData tags the value with a fixed prefix and writes it
 * to both places. getData tries the clipboard first and then the account, accepts a value only if
 * it carries the prefix, and strips the prefix before returning it. The clipboard copy passes
 * through the XOR helpers of StringUtils on the way in and out, while the account copy is stored
 * as tagged. The account is looked up once and cached in a static field, which setAccount can also
 * fill.
 */
package com.ss.android.deviceregister.newusermode;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;

@SuppressLint("MissingPermission")
public class NewUserModeUtil {
    private static final String TAG = "NewUserModeUtil";
    private static final String prefix = "newUserModeUtil:";
    /**
     * Cached account shared by every call; once it is set, by setAccount or by a successful
     * lookup, getAccount returns it without querying AccountManager again.
     */
    private static Account mAccount;

    public static void setData(Context context, String data){
        String encryptedData = prefix + data;
        encryptToClipboard(context, encryptedData);
        encryptToAccount(context, encryptedData);
    }

    public static String getData(Context context){
        // try get from clipboard
        String data = decryptFromClipboard(context);
        // The prefix check rejects any clipboard text this class did not write; the "" returned by
        // a failed read also fails it, so the account is tried next.
        if(data != null && data.startsWith(prefix)){
            return data.substring(prefix.length());
        }
        // try get from account
        data = decryptFromAccount(context);
        if(data != null && data.startsWith(prefix)){
            return data.substring(prefix.length());
        }
        // Neither store held a tagged value.
        return "";
    }

    public static void setAccount(Account account){
        mAccount = account;
    }

    /**
     * Looks for an account whose type is the app's package name and whose name equals the app's
     * label text.
     */
    private static Account getAccount(Context ctx){
        if(mAccount != null){
            return mAccount;
        }
        AccountManager am = AccountManager.get(ctx);
        String accountType = ctx.getPackageName();
        int resid = ctx.getApplicationInfo().labelRes;
        String appName = null;
        try {
            appName = ctx.getString(resid);
        }catch (Throwable e){
            Logger.d(TAG, "getAccount:"+e);
        }
        // If the label resource cannot be read, appName stays null, no lookup is made and null is
        // returned, so callers skip the account store.
        if(TextUtils.isEmpty(appName) || TextUtils.isEmpty(accountType)){
            return null;
        }
        Account[] accounts = am.getAccountsByType(accountType);
        for(Account account: accounts){
            if(account != null && appName.equals(account.name)){
                mAccount = account;
                break;
            }
        }
        return mAccount;
    }

    private static void encryptToAccount(Context ctx, String data){
        try{
            AccountManager am = AccountManager.get(ctx);
            Account acct = getAccount(ctx);
            if(am != null && acct != null){
                am.setUserData(acct, "new_user_mode_account", data);
            }else{
                Logger.d(TAG, "OnEncryptToAccount: failed");
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private static String decryptFromAccount(Context ctx){
        String account = "";
        try{
            AccountManager am = AccountManager.get(ctx);
            Account acct = getAccount(ctx);
            // When no account matched, acct is null; any exception is caught and leaves "" as the
            // result. A missing entry returns null. getData treats both as absent.
            account = am.getUserData(acct, "new_user_mode_account");
        }catch (Throwable e){
            e.printStackTrace();
        }
        return account;
    }

    private static void encryptToClipboard(final Context context, final String source) {
        try {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            String current = decryptFromClipboard(context);
            // Writes only when the clipboard is empty or already holds a value tagged by this
            // class, so any other clip is left in place.
            if (cmb != null && (!cmb.hasPrimaryClip() || (current != null && current.startsWith(prefix)))) {
                String encryptedText = StringUtils.encryptWithXor(source);
                cmb.setPrimaryClip(ClipData.newPlainText("", encryptedText));
            }
        } catch (Throwable e) {
            Logger.d(TAG, "fail to encryptToClipboard");
        }
    }

    private static String decryptFromClipboard(final Context context) {
        try {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cmb != null) {
                ClipData clipData = cmb.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    // Only the first item is read. getText() is null for a non-text clip, and the
                    // resulting exception falls into the catch and yields "".
                    String encryptedText = clipData.getItemAt(0).getText().toString();
                    return StringUtils.decryptWithXor(encryptedText);
                }
            }
        } catch (Throwable e) {
            Logger.d(TAG, "fail to decryptFromClipboard");
        }
        return "";
    }
}
