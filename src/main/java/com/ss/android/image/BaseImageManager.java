/*
 * Handles the app's image files. Cached images are stored one per key as <key>.dat, in sub-folders
 * named by the key's first two characters, under an images folder. That folder is in the external
 * cache when storage is mounted and in the internal cache otherwise, and getCacheSize adds both
 * roots. saveFrescoCacheToSdcard and saveCacheToSdcard find a file and pass it to
 * saveFileToSdCard, which copies it through a temporary file into the public download folder,
 * names it by its detected format, adds it to the media store and sends one monitor event per
 * attempt. Two static helpers make rounded and circular copies of a bitmap.
 */
package com.ss.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.bytedance.android.util.FileUtil;
import com.bytedance.common.utility.UIUtils;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.ss.android.common.util.ToolUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's own image files: a cache of downloaded images (one file per key, on external storage
 * when it is writable, and in internal storage), and saving images to the shared download folder
 * so the gallery shows them.
 */
public class BaseImageManager {
    private static final String IMAGE_DIR = "images";
    private static final String MONITOR_SAVE = "image_save_to_sdcard";
    /**
     * Built once with double-checked locking; volatile so other threads see a fully built object.
     * The context of the first call is kept and later contexts are ignored.
     */
    private static volatile BaseImageManager sInstance;

    private final Context mContext;

    protected BaseImageManager(Context context) {
        // Keeps the application context when there is one, so the shared instance does not hold
        // the caller's context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static BaseImageManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (BaseImageManager.class) {
                if (sInstance == null) {
                    sInstance = new BaseImageManager(context);
                }
            }
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public static boolean isSdcardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private File externalRoot() {
        // Falls back to the internal cache when storage is not mounted or getExternalCacheDir
        // returns null; the result then equals internalRoot.
        File ext = isSdcardWritable() ? mContext.getExternalCacheDir() : null;
        return new File(ext != null ? ext : mContext.getCacheDir(), IMAGE_DIR);
    }

    private File internalRoot() {
        return new File(mContext.getCacheDir(), IMAGE_DIR);
    }

    /** Files are spread over sub-folders named by the first two characters of the key. */
    private static String subDir(String key) {
        // Example: key "ab12" goes to folder "ab"; null keys and one-character keys share "_".
        return key != null && key.length() >= 2 ? key.substring(0, 2) : "_";
    }

    public String getImageDir(String key) {
        return new File(externalRoot(), subDir(key)).getPath();
    }

    public String getInternalImageDir(String key) {
        return new File(internalRoot(), subDir(key)).getPath();
    }

    public String getImageName(String key) {
        return key + ".dat";
    }

    public String getImagePath(String key) {
        return new File(getImageDir(key), getImageName(key)).getPath();
    }

    public String getInternalImagePath(String key) {
        return new File(getInternalImageDir(key), getImageName(key)).getPath();
    }

    /** Bytes held by the image cache (external and internal). */
    public long getCacheSize() {
        File ext = externalRoot();
        File in = internalRoot();
        // When storage is unavailable, both roots are the same folder, so its size is added only
        // once.
        return FileUtil.getFileOrFolderSize(ext.getPath())
                + (ext.equals(in) ? 0 : FileUtil.getFileOrFolderSize(in.getPath()));
    }

    /** The shared folder images are saved to (created when missing). */
    public String getDownloadDir() {
        // When the public folder is null, the app's own files folder is used instead.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(mContext.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * Reports one save-to-gallery attempt.
     *
     * @param type 1 = a save the user asked for
     */
    public void sendMonitorLog(String key, String url, File file, boolean showToast, boolean success, int type) {
        try {
            // The category holds the type and a 1/0 success flag; the metric size is the file
            // length, or 0 when there is no regular file.
            JSONObject category = new JSONObject().put("type", type).put("success", success ? 1 : 0);
            JSONObject metric = new JSONObject().put("size", file != null && file.isFile() ? file.length() : 0);
            JSONObject extra = new JSONObject().put("key", key).put("url", url).put("show_toast", showToast);
            MonitorUtils.monitorEvent(MONITOR_SAVE, category, metric, extra);
        } catch (JSONException ignored) {
            // keys are strings: cannot happen
        }
    }

    /**
     * Saves the image of url from Fresco's disk cache.
     *
     * @return 0 saved, 1 not cached or the copy failed
     */
    public int saveFrescoCacheToSdcard(Context context, String key, String url, boolean toastIfNotCached,
                                       boolean toastOnSuccess) {
        // An empty url skips the lookup and counts as not cached.
        File cached = TextUtils.isEmpty(url) ? null : FrescoUtils.getCachedImageOnDisk(Uri.parse(url));
        if (cached == null || !cached.isFile()) {
            if (toastIfNotCached) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_not_cached);
            }
            sendMonitorLog(key, url, null, toastIfNotCached, false, 1);
            return 1;
        }
        // A cached file was found, so from here a failed copy always shows a toast, whatever
        // toastIfNotCached is.
        return saveFileToSdCard(context, cached, key, url, toastIfNotCached, true, toastOnSuccess);
    }

    /** Saves this manager's cached file of key (downloaded from uri), if there is one. */
    public boolean saveCacheToSdcard(Context context, String key, String uri) {
        // Tries the external path first and then the internal one. All toasts are off, and a
        // result of 0 becomes true.
        File f = new File(getImagePath(key));
        if (!f.isFile()) {
            f = new File(getInternalImagePath(key));
        }
        return f.isFile() && saveFileToSdCard(context, f, key, uri, false, false, false) == 0;
    }

    /**
     * Copies file into the download folder as key.&lt;format extension&gt; and adds it to the media
     * store. A file already there with the same length is not written again.
     *
     * @return 0 saved, 1 failed
     */
    public int saveFileToSdCard(Context context, File file, String key, String url, boolean toastIfNotCached,
                                boolean toastIfFailed, boolean toastOnSuccess) {
        if (file == null || !file.isFile()) {
            if (toastIfNotCached) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_not_cached);
            }
            sendMonitorLog(key, url, file, toastIfNotCached, false, 1);
            return 1;
        }
        // Saving needs mounted external storage even though the source file may be internal.
        if (!isSdcardWritable()) {
            if (toastIfFailed) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_sdcard_unavail);
            }
            sendMonitorLog(key, url, file, toastIfFailed, false, 1);
            return 1;
        }
        // Example: key "abc" with PNG bytes becomes abc.png; an unknown format or an unreadable
        // file is named .jpg.
        File target = new File(getDownloadDir(), key + "." + extensionOf(file));
        // A file of the same length already at the target counts as saved: nothing is copied and
        // the media store is not told again, but the success toast and the event still follow.
        boolean ok = target.isFile() && target.length() == file.length();
        if (!ok) {
            ok = copy(file, target);
            if (ok) {
                ToolUtils.addImageMedia(context, target.getPath());
            }
        }
        if (ok && toastOnSuccess) {
            UIUtils.displayToastWithIcon(context, R.drawable.doneicon_popup_textpage, R.string.toast_download_successful);
        } else if (!ok && toastIfFailed) {
            UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_failed);
        }
        // show_toast records toastOnSuccess even on failure. The size is the target's length,
        // which is 0 when no file is there.
        sendMonitorLog(key, url, target, toastOnSuccess, ok, 1);
        return ok ? 0 : 1;
    }

    private static String extensionOf(File file) {
        ImageFormat format;
        // Only the leading bytes are read to detect the format, and the stream closes here.
        try (InputStream in = new FileInputStream(file)) {
            format = ImageFormatChecker.getImageFormat(in);
        } catch (IOException e) {
            return "jpg";
        }
        if (format == DefaultImageFormats.PNG) {
            return "png";
        } else if (format == DefaultImageFormats.GIF) {
            return "gif";
        } else if (format == DefaultImageFormats.BMP) {
            return "bmp";
        } else if (DefaultImageFormats.isWebpFormat(format)) {
            return "webp";
        } else if (format == DefaultImageFormats.HEIF) {
            return "heic";
        }
        return "jpg";
    }

    private static boolean copy(File from, File to) {
        // The copy goes to <target>.tmp and is renamed at the end, so the target never holds a
        // partial copy. An IO error deletes the temp file, and the method returns the rename's
        // result.
        File tmp = new File(to.getPath() + ".tmp");
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(to);
    }

    /** A copy of bitmap with its corners rounded by radius pixels. */
    public static Bitmap makeRoundedBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        // An ARGB_8888 output leaves the cut corners transparent. Output and source are the same
        // size, so the shader maps pixels one to one.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return out;
    }

    /**
     * A square copy of bitmap (its centre) cut to a circle; radius &gt; 0 sets the output diameter
     * to 2 * radius, otherwise the shorter side is kept.
     */
    public static Bitmap makeCircularBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int size = radius > 0 ? radius * 2 : side;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Example: a 200x100 bitmap with radius 30 gives side 100, size 60 and scale 0.6. The
        // source shifts left by (200 - 100) / 2 * 0.6 = 30 px, so its central 100x100 square fills
        // the 60x60 output, and a circle of radius 30 is drawn from it.
        float scale = size / (float) side;
        m.setScale(scale, scale);
        m.postTranslate(-(bitmap.getWidth() - side) / 2f * scale, -(bitmap.getHeight() - side) / 2f * scale);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
