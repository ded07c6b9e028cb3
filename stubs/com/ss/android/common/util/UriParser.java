/*
 * Stand-in for the app-common UriParser: a Uri other apps can open for one of this app's files,
 * through the app's FileProvider ("<package>.fileprovider") when one is declared, else a file: Uri.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriParser {
    public static Uri getFileUri(Context context, File file) {
        if (file == null) {
            return null;
        }
        if (context != null) {
            try {
                return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            } catch (Exception ignored) {
                // no provider or the file is outside its paths
            }
        }
        return Uri.fromFile(file);
    }
}
