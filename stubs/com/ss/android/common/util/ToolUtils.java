/* Stand-in for the shared tool utility (com.ss.android.common.util.ToolUtils): the members callers use. */
package com.ss.android.common.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public final class ToolUtils {
    private ToolUtils() {
    }

    /** Asks the media scanner to add the image file at path, so the gallery shows it. */
    public static void addImageMedia(Context context, String path) {
        if (context == null || path == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
