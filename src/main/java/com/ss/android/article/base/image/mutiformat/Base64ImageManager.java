/*
 * Validates data-URI strings that carry base64 images and writes their decoded bytes into the
 * shared download directory as an image file. isBase64ImageUrl is a pure check that callers can
 * run first. saveBase64ToSdcard decodes the payload, then writes it at once below Android M, or
 * defers the write to a storage-permission callback, so its int result says whether the outcome is
 * known yet. saveContentToSdcard does the actual write, skips it when a file of the same byte
 * length already exists, and reports the outcome through toasts rather than a return value.
 */
package com.ss.android.article.base.image.mutiformat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.bytedance.common.utility.UIUtils;
import com.bytedance.common.utility.io.FileUtils;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.app.permission.PermissionsResultAction;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.image.BaseImageManager;
import com.ss.android.image.ImageUtils;
import com.ss.android.image.R;

import java.io.ByteArrayInputStream;
import java.io.File;

public class Base64ImageManager {
    private static final String TAG = "Base64ImageManager";
    /**
     * Created lazily under the class lock; volatile so that the double-checked read in getInstance
     * sees a fully constructed object.
     */
    private static volatile Base64ImageManager sInstance = null;

    /**
     * Singleton.
     */
    public static Base64ImageManager getInstance() {
        if (sInstance == null) {
            synchronized (Base64ImageManager.class) {
                if (sInstance == null) {
                    sInstance = new Base64ImageManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Accepts only a string that splits on commas into exactly two parts: a
     * data:image/<jpg|jpeg|png|bmp|gif>;base64 header and a padded standard-base64 body of at
     * least four characters. For example "data:image/png;base64,QUI=" passes, while
     * "data:image/png;base64," is rejected because split drops the trailing empty part and leaves
     * one element.
     */
    public static boolean isBase64ImageUrl(String string) {
        if(string != null) {
            String[] arr= string.split(",");
            if (arr.length == 2 && arr[0] != null && arr[0].matches("data:image/(jpg|jpeg|png|bmp|gif);base64")
                    && arr[1] != null) {
                if (arr[1].matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * @param isProgressiveJpg whether to show a toast when the data could not be decoded
     * @return 0 means save success and triggered download
     *         1 means failed, because not cached
     *         -1 means the result is not known yet
     */
    public int saveBase64ToSdcard(final Context context, final String key, final String url,
                                  final boolean isProgressiveJpg, final boolean willShowToastWhenSuccess) {
        // Decodes everything after the last comma; when there is no comma, lastIndexOf gives -1,
        // so the whole string is decoded.
        byte[] buffer = Base64.decode(url.substring(url.lastIndexOf(",") + 1), Base64.DEFAULT);
        if (buffer == null || buffer.length == 0) {
            // Return 1 as will not cache anymore.
            if (isProgressiveJpg) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_not_cached);
            }
            BaseImageManager.getInstance(context).sendMonitorLog(key, url, null, isProgressiveJpg, false, 1);
            return 1;
        } else {
            // The file is named after the caller's key, so the same key always targets the same
            // path, which lets saveContentToSdcard detect an earlier save.
            String imgName = new String(key + "." + ImageUtils.getBase64ImgType(url));
            // Request sdcard writable permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context instanceof Activity) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    if (!BaseImageManager.isSdcardWritable()) {
                                        UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage,
                                                R.string.toast_download_sdcard_unavail);
                                    } else {
                                        saveContentToSdcard(context, buffer, imgName, willShowToastWhenSuccess);
                                    }

                                }
                                @Override
                                public void onDenied(String permission) {
                                }
                            });
                }
                // The write, if any, happens later inside onGranted; when the context is not an
                // Activity, nothing is requested or written and -1 is still returned.
                return -1; // can not judge status
            } else {
                saveContentToSdcard(context, buffer, imgName, willShowToastWhenSuccess);
            }
            return 0;
        }
    }

    private void saveContentToSdcard(final Context context, final byte[] buffer, final String imgName,
                                     boolean willShowToastWhenSuccess) {
        String path = BaseImageManager.getInstance(context).getDownloadDir();

        String tmpPath = null;
        // Joins directory and name with exactly one slash, e.g. "/sdcard/dl" and "k.png" give
        // "/sdcard/dl/k.png".
        if (path.endsWith("/")) {
            tmpPath = path + imgName;
        } else {
            tmpPath = path + "/" + imgName;
        }

        File downloadDirFile = new File(tmpPath);
        // An existing file whose length equals the decoded byte count is treated as the same image
        // and is not rewritten.
        if (downloadDirFile.isFile() && buffer.length == downloadDirFile.length()) {
            // Already saved.
            if (willShowToastWhenSuccess) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_successful);
            }
            return;
        }

        if (!FileUtils.saveInputStream(new ByteArrayInputStream(buffer), path, imgName)) {
            UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_failed);
        } else {
            // The path goes to ToolUtils.addImageMedia only after a successful write; the failure
            // toast above is shown whatever willShowToastWhenSuccess says.
            ToolUtils.addImageMedia(context, tmpPath);
            if (willShowToastWhenSuccess) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_successful);
            }
        }
    }
}
