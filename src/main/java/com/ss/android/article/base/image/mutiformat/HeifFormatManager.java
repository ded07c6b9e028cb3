/*
 * Detects HEIF files by their header and exports a cached HEIF image as a JPEG into the shared
 * download directory. isHeifFormat sniffs the format with ImageFormatChecker. saveHeifToSdcard
 * decodes the whole cached file into a Bitmap up front. On Android M and later it hands that
 * Bitmap to a storage-permission callback that saves it on a background thread, while older
 * versions save on the calling thread. saveBitmapToSdcard writes key.jpg, skips the write when a
 * non-empty file already exists, and recycles the Bitmap after writing it.
 */
package com.ss.android.article.base.image.mutiformat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.WorkerThread;

import com.bytedance.article.common.monitor.TLog;
import com.bytedance.common.utility.UIUtils;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.fresco.heif.HeifBitmapFactoryImpl;
import com.facebook.common.internal.Closeables;
import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.app.permission.PermissionsResultAction;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.image.BaseImageManager;
import com.ss.android.image.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Handle detection and saving of HEIF image files.
 */
public class HeifFormatManager {
    private static final String TAG = "HeifFormatManager";
    private static volatile HeifFormatManager sInstance = null;

    /**
     * Singleton.
     */
    public static HeifFormatManager getInstance() {
        if (sInstance == null) {
            synchronized (HeifFormatManager.class) {
                if (sInstance == null) {
                    sInstance = new HeifFormatManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Check the format of the file.
     */
    public static boolean isHeifFormat(File file) {
        // Missing or zero-length files are rejected before a stream is opened, so the format
        // checker only sees files with content.
        if(file == null || !file.exists() || file.length() == 0) {
            return false;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // Any exception while opening or reading is logged, and the file is then reported as
            // not HEIF.
            ImageFormat imageFormat = ImageFormatChecker.getImageFormat_WrapIOException(inputStream);
            if(imageFormat != null){
                return imageFormat == DefaultImageFormats.HEIF;
            }
        } catch (Exception e) {
            TLog.e(TAG, "invalid awebp file", e);
        } finally {
            Closeables.closeQuietly(inputStream);
        }

        return false;
    }

    /**
     * @param willShowToastWhenNotCached whether to show failure toast if not cached.
     * @param willShowToastWhenSuccess whether to show success toast if saved successfully.
     * @return 0 means save success and triggered download
     *         1 means failed, because not cached
     *         -1 means exception or the result is not known yet
     */
    public int saveHeifToSdcard(final Context context, final String key, final String url, final File file,
            final boolean willShowToastWhenNotCached, final boolean willShowToastWhenSuccess) {
        // Returning 1 tells the caller the image is not in the local cache; the same case is also
        // reported through sendMonitorLog.
        if (file == null || !file.exists() || file.length() <= 0) {
            if (willShowToastWhenNotCached) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_not_cached);
            }
            // Return 1 as will not cache anymore.
            BaseImageManager.getInstance(context).sendMonitorLog(key, url, file, willShowToastWhenNotCached, false, 1);
            return 1;
        } else {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // A FileNotFoundException leaves the stream null; this is treated like an uncached
            // file and returns 1, but without a toast or monitor log.
            if(fileInputStream == null){
                //缓存文件已被删除
                return 1;
            }
            try {
                final HeifBitmapFactoryImpl heifBitmapFactory = new HeifBitmapFactoryImpl();
                // Decoding happens before the permission request, so the Bitmap is complete before
                // the stream is closed in the finally block, and the callback only needs the
                // Bitmap.
                final Bitmap bitmap = heifBitmapFactory.decodeStream(fileInputStream, null, null);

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
                                            Runnable saveRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    saveBitmapToSdcard(context, key, bitmap, willShowToastWhenSuccess);
                                                }
                                            };
                                            // saveBitmapToSdcard is marked as a worker-thread
                                            // method, so the granted path runs it on a new thread
                                            // named savePic and discards its result.
                                            new ThreadPlus(saveRunnable, "savePic", true).start();
                                        }
                                    }
                                    @Override
                                    public void onDenied(String permission) {
                                    }
                                });
                    }
                    // Returns before the user answers the permission prompt; for a context that is
                    // not an Activity, no save is attempted at all.
                    return -1; // can not judge status
                } else {
                    // Below Android M no runtime permission is requested and the save runs
                    // synchronously, so its 0, 1 or -1 result is passed straight back.
                    return saveBitmapToSdcard(context, key, bitmap, willShowToastWhenSuccess);
                }
            } catch (Exception e) {
                TLog.e(TAG, "saveHeifToSdcard exception", e);
                return -1;
            } finally {
                Closeables.closeQuietly(fileInputStream);
            }
        }
    }

    @WorkerThread
    private int saveBitmapToSdcard(final Context context, final String key, final Bitmap bitmap,
                                   boolean willShowToastWhenSuccess) {
        if (bitmap == null) {
            return 1;
        }

        // The output is always a JPEG named after the key, whatever the source format, because the
        // Bitmap is re-encoded below.
        String imgName = new String(key + "." + "jpg");

        String path = BaseImageManager.getInstance(context).getDownloadDir();
        String tmpPath = null;
        if (path.endsWith("/")) {
            tmpPath = path + imgName;
        } else {
            tmpPath = path + "/" + imgName;
        }

        File downloadDirFile = new File(tmpPath);
        // Any existing non-empty file at this path counts as already saved and returns 0 without
        // re-encoding, so a different image under the same key is not written.
        if (downloadDirFile.exists() && downloadDirFile.isFile() && downloadDirFile.length() > 0) {
            // Already saved.
            if (willShowToastWhenSuccess) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_successful);
            }
            return 0;
        }

        FileOutputStream downloadOutputStream = null;
        try {
            downloadOutputStream = new FileOutputStream(downloadDirFile);
            // Quality 100 is the highest JPEG setting; the Bitmap is recycled right after the
            // write, so the caller must not use it afterwards.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, downloadOutputStream);
            downloadOutputStream.flush();
            bitmap.recycle();
        } catch (Exception e) {
            TLog.e(TAG, "saveHeifDataToSdcard exception: ", e);
            UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_failed);
            return -1;
        } finally {
            try {
                // Passing true makes Closeables swallow an IOException on close, and the
                // surrounding catch absorbs anything else, so a close failure never changes the
                // returned status.
                Closeables.close(downloadOutputStream, true);
            } catch (Exception e) {
                // close errors are ignored
            }
        }

        // Media registration and the success toast run only when no exception returned early; this
        // success toast uses the done icon rather than the close icon.
        ToolUtils.addImageMedia(context, tmpPath);
        if (willShowToastWhenSuccess) {
            UIUtils.displayToastWithIcon(context, R.drawable.doneicon_popup_textpage, R.string.toast_download_successful);
        }
        return 0;
    }
}
