/*
 * Binds avatar bitmaps to ImageViews. It serves them from a small in-memory cache when it can;
 * otherwise it shows a default image while a MultiAsyncLoader fetches them in the background. A
 * background load reads the file from the manager's external or internal image path. When neither
 * file exists and the network is marked up, it downloads the file first, then decodes it within
 * mMaxDimen and passes it through the optional AvatarMaker. A view's tag holds the key it is
 * waiting for, so a finished load only paints views still tagged with that key, and unbindAvatar
 * can cancel by it. resume, pause and stop forward the host lifecycle to the loader and cache.
 */
package com.ss.android.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bytedance.android.util.ImageDownLoad;
import com.bytedance.common.utility.BitmapUtils;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;
import com.bytedance.utils.commonutils.ViewUtils;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.image.model.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class AvatarLoader {

    static final String TAG = "AvatarLoader";

    /**
     * Fallback image that bindDefault uses only when mDefaultAvatar is not a positive resource id.
     */
    private Drawable mDefaultDrawable;
    /**
     * Passed with mDefaultAvatar to ImageDependManager.getId to pick the default resource id; it
     * only affects defaults applied after setNight.
     */
    private boolean mIsNight;
    /**
     * Optional post-processing applied to every decoded bitmap before it is cached and shown; null
     * keeps the decoded bitmap as it is.
     */
    private final AvatarMaker mAvatarMaker;
    /**
     * When true, defaults, cache hits and loaded bitmaps go to the view background instead of its
     * image drawable.
     */
    private final boolean mSetOnBg;
    /**
     * Resource id of the default avatar; only values above zero are used.
     */
    private final int mDefaultAvatar;
    /**
     * Passed as both the width and the height limit when decoding the avatar file.
     */
    private final int mMaxDimen;
    /**
     * Handed to every download of this instance; stop calls setCanceled on it.
     */
    private final TaskInfo mTaskInfo;
    private final BaseImageManager mImageMgr;
    /**
     * Background of the view most recently passed to the private bindAvatar, restored by
     * bindDefault when no default image is configured; it is one field shared by all views.
     */
    private Drawable mOriginBgDrawable;

    /**
     * Decoded avatars keyed by image key; filled in onAvatarLoaded, and pause calls shrink(8) on
     * it.
     */
    protected LRUWeakCache<String, Bitmap> mAvatarCache;
    /**
     * Bridges the generic loader to this class: its background step calls loadAvatar and its
     * completion step calls onAvatarLoaded.
     */
    protected MultiAsyncLoader.LoaderProxy<String, ImageInfo, Void, ImageView, Bitmap> mAvatarProxy;
    protected MultiAsyncLoader<String, ImageInfo, Void, ImageView, Bitmap> mAvatarLoader;
    /**
     * Volatile because callers set it while loadAvatar reads it inside the loader's background
     * step; when false, missing files are not downloaded and the load yields null.
     */
    volatile boolean mNetworkUp;
    /**
     * Checked in onAvatarLoaded: once stop clears it, results are neither cached nor shown and the
     * callback is not called, until resume sets it again.
     */
    boolean mAlive;    //Activity等是否存活，与mActive区别是，stop会置为false
    boolean mActive;    //只指资源的获取和释放

    /**
     * Notified on every cache hit in bindAvatar and on every completed load while alive, including
     * loads that returned a null bitmap.
     */
    Callback mCallback;

    /**
     * 1024 * 500 = 512000, passed as the size limit argument of downloadImage.
     */
    public static final int MAX_SIZE = 1024 * 500; // 拉取头像最大的尺寸

    public interface Callback {

        /**
         * views lists the ImageViews waiting for key; on a cache hit it holds only the view just
         * bound.
         */
        void onAvatarLoaded(
                String key,
                ImageInfo imageInfo,
                Collection<ImageView> views,
                Bitmap bitmap);
    }

    /**
     * Passes no AvatarMaker, so decoded bitmaps are used without rounding; every constructor
     * funnels into the last one.
     */
    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr, int maxDimen) {
        this(defaultAvatar, taskInfo, imageMgr, maxDimen, false, null);
    }

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr, int maxDimen,
                        int cornerRadius) {
        this(defaultAvatar, taskInfo, imageMgr, maxDimen, false, cornerRadius, false);
    }

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr, int maxDimen,
                        boolean onBg, int cornerRadius) {
        this(defaultAvatar, taskInfo, imageMgr, maxDimen, onBg, cornerRadius, false);
    }

    /**
     * A RoundedAvatarMaker with a radius of 0 or less returns bitmaps unchanged.
     */
    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr,
                        int maxDimen, boolean onBg, int cornerRadius, boolean oval) {
        this(defaultAvatar, taskInfo, imageMgr, maxDimen, onBg,
                new RoundedAvatarMaker(cornerRadius, oval));
    }

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr,
                        int maxDimen, boolean onBg, int cornerRadius, boolean oval, int maxThreads,
                        int maxQueue) {
        this(defaultAvatar, taskInfo, imageMgr, maxDimen, onBg,
                new RoundedAvatarMaker(cornerRadius, oval), maxThreads, maxQueue);
    }

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr,
                        int maxDimen, boolean onBg, AvatarMaker maker) {
        // Supplies 16 and 2 as the loader's maxThreads and maxQueue arguments.
        this(defaultAvatar, taskInfo, imageMgr, maxDimen, onBg, maker, 16, 2);
    }

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr,
                        int maxDimen, boolean onBg, AvatarMaker maker, int maxThreads, int maxQueue) {
        this.mDefaultAvatar = defaultAvatar;
        this.mMaxDimen = maxDimen;
        this.mTaskInfo = taskInfo;
        this.mImageMgr = imageMgr;
        this.mSetOnBg = onBg;
        this.mAvatarMaker = maker;

        mAvatarCache = new LRUWeakCache<String, Bitmap>(32);
        mAvatarProxy = new MultiAsyncLoader.LoaderProxy<String, ImageInfo, Void, ImageView, Bitmap>() {

            @Override
            public Bitmap doInBackground(String key, ImageInfo info, Void param) {
                return AvatarLoader.this.loadAvatar(key, info);
            }

            @Override
            public void onLoaded(String key, ImageInfo info, Void param,
                                 Collection<ImageView> views, Bitmap bitmap) {
                AvatarLoader.this.onAvatarLoaded(key, info, views, bitmap);
            }
        };
        mAvatarLoader = new MultiAsyncLoader<String, ImageInfo, Void, ImageView, Bitmap>(
                maxThreads, maxQueue, mAvatarProxy);

        // A new loader starts alive and active, and assumes the network is up.
        mNetworkUp = true;

        mAlive = true;
        mActive = true;
    }

    public void setDefaultDrawable(Drawable drawable) {
        mDefaultDrawable = drawable;
    }

    public void setNetworkUp(boolean up) {
        mNetworkUp = up;
    }

    /**
     * Shows the placeholder in this order of priority: the resource default if its id is positive,
     * then mDefaultDrawable, then the background saved in bindAvatar; with none of these set the
     * view is left as it is.
     */
    void bindDefault(ImageView iv) {   // Used for bindAvatar
        if (mDefaultAvatar > 0) {
            //图片加载的过渡效果：如果默认头像存在的话，先加载默认头像
            if (mSetOnBg) {
                // The id is resolved on each call, so a setNight change takes effect on the next
                // bind.
                iv.setBackgroundDrawable(iv.getContext().getResources()
                        .getDrawable(ImageDependManager.inst().getId(mDefaultAvatar, mIsNight)));
            } else {
                iv.setImageDrawable(iv.getContext().getResources()
                        .getDrawable(ImageDependManager.inst().getId(mDefaultAvatar, mIsNight)));
            }
        } else if (mDefaultDrawable != null) {
            //如果默认头像不存在的话，那么将头像设置为mDefaultDrawable
            if (mSetOnBg) {
                ViewUtils.setViewBackground(iv, mDefaultDrawable);
            } else {
                iv.setImageDrawable(mDefaultDrawable);
            }
        } else if(mOriginBgDrawable != null){
            iv.setBackgroundDrawable(mOriginBgDrawable);
        }
    }

    /**
     * Cancels the pending load for this view, if its tag still names one, then clears the tag and
     * whatever image or background this loader would set.
     */
    public void unbindAvatar(ImageView iv) {
        if (iv == null) {
            return;
        }

        // The tag is the pending key, so it must be read before it is cleared below, or the task
        // can no longer be found.
        if (isImageWithTask(iv)) {
            String key = (String) iv.getTag();
            mAvatarLoader.cancelTask(key, iv);
        }

        // With the tag null, a late completion for the old key no longer matches and will not
        // paint this view.
        iv.setTag(null);

        if (mSetOnBg) {
            ViewUtils.setViewBackground(iv, null);
        } else {
            iv.setImageDrawable(null);
        }

    }

    public void bindAvatar(ImageView iv, String key) {
        bindAvatar(iv, key, false);
    }

    public void bindAvatar(ImageView iv, String key, boolean ignoreDefault) {
        bindAvatar(iv, new ImageInfo(key, null), ignoreDefault);
    }

    public void bindAvatar(ImageView iv, ImageInfo imageInfo) {
        bindAvatar(iv, imageInfo, false);
    }

    /**
     * Either paints a cached bitmap at once, or shows the default and queues a load keyed by
     * imageInfo.mKey; a null imageInfo or a null key only shows the default.
     */
    private void bindAvatar(ImageView iv, ImageInfo imageInfo, boolean ignoreDefault) {
        if (iv == null) {
            return;
        }

        String key = null;
        if(imageInfo != null) {
            key = imageInfo.mKey;
        }

        // Saved before any change, so bindDefault can fall back to this view's own background.
        mOriginBgDrawable = iv.getBackground();
        // Tagging first marks the view as waiting for this key; a later bind with another key
        // overwrites the tag, so the earlier load skips this view.
        iv.setTag(key);
        if (key == null) {
            bindDefault(iv);        //图片加载的过渡效果
            return;
        }

        Bitmap b = mAvatarCache.get(key);
        // With ignoreDefault true the cache hit is bypassed: the default is shown and a new load
        // is queued even when a bitmap is cached.
        if (b != null && !ignoreDefault) {
            //在缓存中取到了图片
            if (mSetOnBg) {
                ViewUtils.setViewBackground(iv, new BitmapDrawable(iv.getResources(), b));
            } else {
                iv.setImageBitmap(b);
                // Removes any placeholder background so only the cached bitmap is shown.
                iv.setBackgroundDrawable(null);
            }

            // The callback takes a collection, so the single view is wrapped in a list.
            ArrayList<ImageView> views = new ArrayList<>();
            views.add(iv);
            if (mCallback != null) {
                mCallback.onAvatarLoaded(key, imageInfo, views, b);
            }
            // Clearing the tag marks the view as done, so isImageWithTask returns false and
            // unbindAvatar cancels nothing.
            iv.setTag(null);
        } else {
            //图片加载的过渡效果
            bindDefault(iv);
            // The view is registered with the loader under key; its result arrives in
            // onAvatarLoaded through mAvatarProxy.
            mAvatarLoader.loadData(key, imageInfo, null, iv);
        }
    }

    /**
     * Runs in the loader's background step and returns null on a missing file, a failed download,
     * a failed decode or any thrown exception.
     */
    Bitmap loadAvatar(String key, ImageInfo info) {
        try {
            //头像保存在 path 中，或保存在内部存储中 internalPath
            String path = mImageMgr.getImagePath(key);
            // Avatars can live at either an external or an internal path, and either one counts as
            // present.
            String internalPath = mImageMgr.getInternalImagePath(key);


            //读取图片文件，判断图片是不是已经存在了
            File file = new File(path);
            File internalFile = new File(internalPath);
            boolean ok = file.isFile() || internalFile.isFile();

            // Downloads only when both files are missing and the network is marked up; the manager
            // supplies target dirs for both locations and the file name.
            if(!ok && mNetworkUp) {
                //文件不存在，那么调用download尝试从网络下载图片
                String dir = mImageMgr.getImageDir(key);
                String name = mImageMgr.getImageName(key);
                String dirInternal = mImageMgr.getInternalImageDir(key);

                // The downloader's result becomes ok; mDownloadSize is the shared counter that
                // CacheSizeManager adds to its last measured size.
                ok = ImageDownLoad.downloadImage(null, MAX_SIZE, info.mUri,
                        info.mUrlList, dir, dirInternal, name, null, mTaskInfo, CacheSizeManager.mDownloadSize);
            }

            if (!ok) {
                return null;
            }

            //网络下载图片之后再尝试一次
            String finalPath = new File(path).isFile() ? path : internalPath;
            // finalPath picks the external file when it now exists, else the internal one;
            // mMaxDimen bounds both dimensions of the decode.
            Bitmap b = BitmapUtils.getBitmapFromSD(finalPath, mMaxDimen, mMaxDimen);

            if(b != null) {
                // The maker's output, not the raw decode, is what gets cached and shown.
                if(mAvatarMaker != null) {
                    return mAvatarMaker.makeAvatar(b);
                } else {
                    return b;
                }
            }

        } catch (Exception e) {
            // Logged and swallowed, so the loader still receives a null result.
            Logger.d(TAG, "loadAvatar exception " + e);
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Runs when the loader finishes a key: it notifies the callback, caches a non-null bitmap and
     * paints only views whose tag still equals key.
     */
    void onAvatarLoaded(String key, ImageInfo info,
                        Collection<ImageView> views, Bitmap b) {
        // After stop nothing is delivered, so results for a torn-down screen are dropped.
        if(!mAlive) {
            return;
        }

        // Called before the null checks, so the callback also hears about failed loads with a null
        // bitmap.
        if (mCallback != null) {
            mCallback.onAvatarLoaded(key, info, views, b);
        }

        // On failure the views keep their default and their tag, so they still count as waiting.
        if (key == null || views == null || b == null) {
            return;
        }

        if (b != null) {
            mAvatarCache.put(key, b);
        }

        for (ImageView iv : views) {
            // Example: a recycled view bound to key a and then to key b has tag b when a finishes,
            // so it is skipped.
            if(key.equals(iv.getTag())) {
                if (mSetOnBg) {
                    iv.setBackgroundDrawable(new BitmapDrawable(iv.getResources(), b));
                } else {
                    iv.setImageBitmap(b);
                    if (b != null) {
                        iv.setBackgroundDrawable(null);
                    }
                }
                iv.setTag(null);
            }
        }
    }

    /**
     * True when the view's tag is a non-empty String, which bindAvatar sets and clears once the
     * bitmap has been applied.
     */
    public static boolean isImageWithTask(ImageView iv) {
        if (iv == null) {
            return false;
        }

        Object o = iv.getTag();
        if (!(o instanceof String)) {
            return false;
        }

        return !StringUtils.isEmpty((String) o);
    }

    public void setNight(boolean night) {
        mIsNight = night;
    }

    public void resume() {
        mAlive = true;
        mActive = true;
        mAvatarLoader.resume();
    }

    /**
     * Pauses loading and shrinks the cache; mAlive stays true, so finished loads are still
     * delivered.
     */
    public void pause() {
        mActive = false;
        mAvatarLoader.pause();
        mAvatarCache.shrink(8);
    }

    /**
     * Unlike pause, this clears mAlive so later completions are dropped, and it cancels the
     * TaskInfo shared by downloads.
     */
    public void stop() {
        mAlive = false;
        mAvatarLoader.stop();
        if(mTaskInfo != null) mTaskInfo.setCanceled();
    }

    public void invalitdate() {
        if(mAvatarLoader != null) mAvatarLoader.invalidate();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface AvatarMaker {
        Bitmap makeAvatar(Bitmap origin);
    }

    /**
     * Uses makeCircularBitmap when mOval is set and makeRoundedBitmap otherwise, both with
     * mRadius; a radius of 0 or less returns the bitmap unchanged.
     */
    public static class RoundedAvatarMaker implements AvatarMaker {
        private final int mRadius;
        private final boolean mOval;

        public RoundedAvatarMaker(int radius) {
            this(radius, false);
        }

        public RoundedAvatarMaker(int radius, boolean oval) {
            this.mRadius = radius;
            this.mOval = oval;
        }

        @Override
        public Bitmap makeAvatar(Bitmap origin) {
            if(mRadius > 0) {
                if(mOval) {
                    return BaseImageManager.makeCircularBitmap(origin, mRadius);
                }

                return BaseImageManager.makeRoundedBitmap(origin, mRadius);
            }

            return origin;
        }
    }
}
