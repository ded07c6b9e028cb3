/*
 * Keeps named disk caches, each a DiskLruCache opened lazily in a per-name subdirectory of the
 * app's external cache directory, or of its internal cache directory when external storage cannot
 * be used. One process-wide instance, created through getIns, holds a concurrent map from cache
 * name to open cache. Every public read or write first resolves its cache through getCache, which
 * opens and stores the cache on first use. Writes store a key only when it is not yet present, and
 * reads hand back the stream at index 0. closeCache and clearCache drop a name from the map, so
 * the next call opens it again.
 */
package com.bytedance.flutter.vessel.route;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LruHelper {
    /**
     * Double-checked singleton: volatile makes the fully built instance visible to threads that
     * skip the lock.
     */
    private static volatile LruHelper mIns = null;
    private Context mContext;
    /**
     * Maps cache name to open cache. getCache fills it under the lock, while closeCache and
     * clearCache read and remove entries without taking it.
     */
    private Map<String, DiskLruCache> mCaches;

    private LruHelper(Context context) {
        mContext = context;
        mCaches = new ConcurrentHashMap<>();
    }

    public static LruHelper getIns(Context context) {
        if (mIns == null) {
            synchronized (LruHelper.class) {
                if (mIns == null) {
                    // Stores the application context, so the singleton does not keep the first
                    // caller's Activity alive.
                    mIns = new LruHelper(context.getApplicationContext());
                }
            }
        }

        return mIns;
    }

    /**
     * Copies the stream into the entry for key only when no entry exists yet, so an existing value
     * is never replaced and the stream is left unread. Empty names or key, a null stream, or a
     * cache that failed to open return without writing. I/O errors abort the edit and are
     * rethrown, and ins itself is never closed here.
     */
    public void writeToCache(String cacheName, String key, InputStream ins) throws IOException {
        if (TextUtils.isEmpty(cacheName) || TextUtils.isEmpty(key) || ins == null) {
            return;
        }

        DiskLruCache diskLruCache = getCache(cacheName);
        if (diskLruCache == null) {
            return;
        }

        DiskLruCache.Snapshot snapShot = null;
        OutputStream outputStream = null;
        DiskLruCache.Editor edit = null;
        try {
            snapShot = diskLruCache.get(key);
            if (snapShot == null) {
                edit = diskLruCache.edit(key);
                if (edit == null) {
                    return;
                }
                outputStream = edit.newOutputStream(0);
                // Reads one byte at a time until read returns -1 at end of stream.
                int data = ins.read();
                while (data != -1) {
                    outputStream.write(data);
                    data = ins.read();
                }
                edit.commit();
                // Cleared after commit so the catch block never aborts an edit that was already
                // committed, for example when flush throws.
                edit = null;
                diskLruCache.flush();
            }
        } catch (IOException e) {
            if (edit != null) {
                edit.abort();
            }
            throw e;
        } finally {
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != snapShot) {
                snapShot.close();
            }
        }
    }

    /**
     * Same flow as the stream overload, writing the whole array in one call; a key that already
     * exists keeps its old value.
     */
    public void writeToCache(String cacheName, String key, byte[] data) throws IOException {
        if (TextUtils.isEmpty(cacheName) || TextUtils.isEmpty(key) || data == null) {
            return;
        }

        DiskLruCache diskLruCache = getCache(cacheName);
        if (diskLruCache == null) {
            return;
        }

        DiskLruCache.Snapshot snapShot = null;
        OutputStream outputStream = null;
        DiskLruCache.Editor edit = null;
        try {
            snapShot = diskLruCache.get(key);
            if (snapShot == null) {
                edit = diskLruCache.edit(key);
                if (edit == null) {
                    return;
                }
                outputStream = edit.newOutputStream(0);
                outputStream.write(data);
                edit.commit();
                edit = null;
                diskLruCache.flush();
            }
        } catch (IOException e) {
            if (edit != null) {
                edit.abort();
            }
            throw e;
        } finally {
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != snapShot) {
                snapShot.close();
            }
        }
    }

    /**
     * Answers from a lookup snapshot that is closed right away; an I/O error is printed and
     * reported as absent.
     */
    public boolean containsKey(String cacheName, String key) {
        if (TextUtils.isEmpty(cacheName) || TextUtils.isEmpty(key)) {
            return false;
        }

        DiskLruCache diskLruCache = getCache(cacheName);
        if (diskLruCache == null) {
            return false;
        }

        DiskLruCache.Snapshot snapShot = null;
        try {
            snapShot = diskLruCache.get(key);
            return snapShot != null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapShot != null) {
                snapShot.close();
            }
        }

        return false;
    }

    /**
     * Returns the stream at index 0 of the entry, or null for empty arguments, a cache that could
     * not be opened, or a missing key. Lookup errors propagate to the caller.
     */
    public InputStream readCache(String cacheName, String key) throws IOException {
        if (TextUtils.isEmpty(cacheName) || TextUtils.isEmpty(key)) {
            return null;
        }

        DiskLruCache diskLruCache = getCache(cacheName);
        if (diskLruCache == null) {
            return null;
        }

        DiskLruCache.Snapshot snapShot = null;
        snapShot = diskLruCache.get(key);
        if (snapShot != null) {
            return snapShot.getInputStream(0);
        }
        return null;
    }

    /**
     * Opens the cache if needed and delegates to it, passing safe through unchanged; null for
     * empty arguments or a failed open.
     */
    public String getCacheFilePath(String cacheName, String key, boolean safe) {
        if (TextUtils.isEmpty(cacheName) || TextUtils.isEmpty(key)) {
            return null;
        }

        DiskLruCache diskLruCache = getCache(cacheName);
        if (diskLruCache == null) {
            return null;
        }

        return diskLruCache.getCacheFilePath(key, safe);
    }

    /**
     * Acts only on a cache already in the map, so a name that was never opened is ignored. The
     * entry is removed only after close succeeds; on failure it stays mapped.
     */
    public void closeCache(String cacheName) {
        if (TextUtils.isEmpty(cacheName)) {
            return;
        }

        DiskLruCache diskLruCache = mCaches.get(cacheName);
        if (diskLruCache != null) {
            try {
                diskLruCache.close();
                mCaches.remove(cacheName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same rules as closeCache, but calls delete: unopened names are skipped, and a
     * failed delete leaves the entry mapped.
     */
    public void clearCache(String cacheName) {
        if (TextUtils.isEmpty(cacheName)) {
            return;
        }

        DiskLruCache diskLruCache = mCaches.get(cacheName);
        if (diskLruCache != null) {
            try {
                diskLruCache.delete();
                mCaches.remove(cacheName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so two threads asking for the same new name cannot both open it. A failed open
     * is not stored, so the next call retries it.
     */
    private synchronized DiskLruCache getCache(String cacheName) {
        DiskLruCache diskLruCache = mCaches.get(cacheName);
        if (diskLruCache == null) {
            diskLruCache = open(mContext, cacheName);
            if (diskLruCache == null) {
                return null;
            }
            mCaches.put(cacheName, diskLruCache);
        }

        return diskLruCache;
    }

    private DiskLruCache open(Context context, String cacheName) {
        try {
            File cacheDir = getDiskCacheDir(context, cacheName);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // Opens with the app version code, one value per key (all access here uses index 0)
            // and a limit of 1024 × 1024 × 16 = 16,777,216 bytes.
            return DiskLruCache.open(cacheDir, getAppVersion(context), 1, 1024 * 1024 * 16);
        } catch (IOException e) {
            // Failure becomes null, which each public method turns into a silent no-op or a null
            // or false result.
            return null;
        }
    }

    private int getAppVersion(Context context) {
        try {
            PackageInfo pinfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Fallback version used when the package lookup fails.
        return 1;
    }

    private File getDiskCacheDir(Context context, String cacheName) {
        String cachePath;
        File externalCacheDir = context.getExternalCacheDir();
        // Reads as (not mounted AND removable) OR no external dir. Mounted storage with a non-null
        // external dir takes the else branch, while a null external dir always falls back to the
        // internal cache.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()
                || externalCacheDir == null) {
            cachePath = context.getCacheDir().getPath();
        } else {
            cachePath = externalCacheDir.getPath();
        }

        // The cache name becomes a subdirectory: name "img" under cache path P gives P/img.
        return new File(cachePath + File.separator + cacheName);
    }
}
