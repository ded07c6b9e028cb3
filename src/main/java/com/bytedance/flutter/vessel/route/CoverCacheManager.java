/*
 * Holds cover bitmaps for pages, keyed by token in insertion order, and keeps only the newest
 * sCacheLimit of them in memory. Every save or removal reruns updateCoverView. Older pages beyond
 * the limit have their bitmap dropped from the view and written as PNG to an LRU disk cache on the
 * RouteAppPlugin executor. Pages within the limit whose bitmap was dropped are decoded back from
 * that cache and reattached on the main thread.
 */
package com.bytedance.flutter.vessel.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;

public class CoverCacheManager {
    private static final String CACHE_DIR = "flutter_cover_bitmap";

    /**
     * How many of the newest pages keep their bitmap in memory; a change takes effect at the next
     * save or removal.
     */
    static int sCacheLimit = 1;
    private static CoverCacheManager sInstance;

    /**
     * Insertion order defines age, and putting an existing token again does not move it, because
     * re-inserting a key keeps its original place in a LinkedHashMap.
     */
    private final LinkedHashMap<String, Page> mPages = new LinkedHashMap<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LruHelper mLruHelper;

    private static class Page {
        String token;
        ImageView coverView;
        Bitmap bitmap;

        Page(String token, ImageView coverView, Bitmap bitmap) {
            this.token = token;
            this.coverView = coverView;
            this.bitmap = bitmap;
        }
    }

    /**
     * Builds the singleton from the application context of the first caller; contexts passed later
     * are ignored.
     */
    public static CoverCacheManager instance(Context context) {
        if (sInstance == null) {
            synchronized (CoverCacheManager.class) {
                if (sInstance == null) {
                    sInstance = new CoverCacheManager(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    private CoverCacheManager(Context context) {
        mLruHelper = LruHelper.getIns(context);
    }

    public void saveToCache(String token, ImageView imageView, final Bitmap bitmap) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        mPages.put(token, new Page(token, imageView, bitmap));
        updateCoverView();
    }

    public void removeCache(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        if (mPages.remove(token) != null) {
            updateCoverView();
        }
    }

    private void updateCoverView() {
        // Number of oldest pages to offload. For example, 3 pages with a limit of 1 gives 2, so
        // the first two are written out and the third stays; with fewer pages than the limit it is
        // negative, and every page is kept.
        int savePageCount = mPages.size() - sCacheLimit;
        int num = 0;
        for (final Page page : mPages.values()) {
            if (num < savePageCount) {
                if (page.bitmap != null) {
                    final Bitmap bitmap = page.bitmap;
                    // The bitmap is dropped and the view cleared on the calling thread; only the
                    // PNG encoding and the disk write run on the executor, which holds the bitmap
                    // through a final local.
                    page.bitmap = null;
                    page.coverView.setImageBitmap(null);
                    RouteAppPlugin.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            try {
                                mLruHelper.writeToCache(CACHE_DIR, page.token, baos.toByteArray());
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            } else {
                // A page inside the limit with no bitmap is restored from disk; a missing or
                // unreadable entry is swallowed, so the view stays empty.
                if (page.bitmap == null) {
                    RouteAppPlugin.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Bitmap bitmap = BitmapFactory.decodeStream(mLruHelper.readCache(CACHE_DIR, page.token));
                                if (bitmap != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Rechecked on the main thread because pages may have
                                            // been added or removed since the read was queued; a
                                            // page that now falls outside the limit, or has left
                                            // the map, is not reattached.
                                            if (!isInsideLimit(page)) {
                                                return;
                                            }
                                            page.bitmap = bitmap;
                                            page.coverView.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }

            num++;
        }
    }

    /**
     * A page is inside the limit when its position, counted from the oldest, is at least
     * savePageCount; a page no longer in the map gives false.
     */
    private boolean isInsideLimit(Page page) {
        int savePageCount = mPages.size() - sCacheLimit;
        int num = 0;
        for (Page p : mPages.values()) {
            if (p == page) {
                return num >= savePageCount;
            }
            num++;
        }
        return false;
    }
}
