/*
 * Serves article images as files through a content provider and tells registered ImageClient
 * listeners when a remote image has been fetched or has failed. openFile parses the Uri into an
 * EncodeArticleImageUri and returns a read descriptor for an already cached file. Otherwise, for
 * fetchable uris, it starts a Fresco fetch to the disk cache and returns null. Results reach
 * clients by three routes: the Fresco subscriber callbacks, the disk-cache listener mListener,
 * which completes infos parked in each client's per-key map, and fallbackImg on errors.
 * downloadImageWithRetry is a separate blocking download path, called by ImageProxy, that tries at
 * most three urls.
 */
package com.ss.android.article.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.bytedance.article.common.monitor.TLog;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakContainer;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;
import com.bytedance.frameworks.runtime.decouplingframework.ServiceManager;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.services.app.common.context.api.AppCommonContext;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.facebook.cache.common.CacheKey;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.common.Priority;
import com.ss.android.article.base.image.EncodeArticleImageUri;
import com.ss.android.article.base.image.ImageInfoBean;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.util.NetUtils;
import com.ss.android.http.legacy.message.BasicNameValuePair;
import com.ss.android.image.BaseImageManager;
import com.ss.android.image.CacheSizeManager;
import com.ss.android.image.FrescoUtils;
import com.ss.android.image.TTCacheEventListener;
import com.ss.android.image.model.ImageUrlInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class ImageProvider extends ContentProvider {
    /**
     * Download size limit passed to RetrofitUtils.downloadFile whenever a caller gives a maxSize
     * of zero or less, as ImageProxy does with -1.
     */
    private static final int MAX_IMAGE_SIZE = 20971520;
    static final String TAG = "ImageProvider";

    /**
     * Loader callbacks keyed by image key, with the url and a RequestInfo as extras:
     * doInBackground does the blocking lookup or download and returns a local path or null, and
     * onLoaded turns that path into a RemoteImageInfo for the clients.
     */
    static class ImageProxy implements AsyncLoader.LoaderProxy<String, String, RequestInfo, Void, String> {
        final Context mContext;
        final BaseImageManager mMgr;

        public ImageProxy(Context ctx, BaseImageManager mgr) {
            this.mContext = ctx;
            this.mMgr = mgr;
        }

        /**
         * Looks for the file in the external and then the internal image location, and downloads
         * only when neither exists and the network is up. After a successful download it checks
         * both paths again, because the download returns only a boolean and the file may be in
         * either folder. Any throwable is logged and yields null, so the loader sees a failure
         * rather than an exception.
         */
        public String doInBackground(String key, String url, RequestInfo request_info) {
            if (key == null) {
                return null;
            }
            try {
                String image_name = this.mMgr.getImagePath(key);
                if (new File(image_name).isFile()) {
                    return image_name;
                }
                String image_name_internal = this.mMgr.getInternalImagePath(key);
                if (new File(image_name_internal).isFile()) {
                    return image_name_internal;
                }
                if (!com.ss.android.common.util.NetworkUtils.isNetworkAvailable(this.mContext)) {
                    return null;
                }
                String image_dir = this.mMgr.getImageDir(key);
                String image_dir_internal = this.mMgr.getInternalImageDir(key);
                String image_name_name = this.mMgr.getImageName(key);
                // Passing -1 makes downloadImageWithRetry fall back to MAX_IMAGE_SIZE; downloaded
                // bytes are added to the shared CacheSizeManager.mDownloadSize counter.
                if (ImageProvider.downloadImageWithRetry(this.mContext, -1, url, request_info.list, image_dir, image_dir_internal, image_name_name, null, null, null, CacheSizeManager.mDownloadSize)) {
                    if (new File(image_name).isFile()) {
                        return image_name;
                    }
                    if (new File(image_name_internal).isFile()) {
                        return image_name_internal;
                    }
                } else if (TLog.debug()) {
                    TLog.d(ImageProvider.TAG, "[doInBackground] fetch image fail: " + url);
                }
            } catch (Throwable e) {
                if (TLog.debug()) {
                    TLog.d(ImageProvider.TAG, "[doInBackground] fetch image exception: " + e.toString());
                }
            }
            return null;
        }

        /**
         * A null path counts as failure. No notice is sent when request_info is null, because the
         * group id, index and size flag come from it.
         */
        public void onLoaded(String key, String url, RequestInfo request_info, Void args, String path) {
            boolean isOk = path != null;
            Iterator it = ImageProvider.mClients.iterator();
            while (it.hasNext()) {
                ImageClient client = (ImageClient) it.next();
                if (!(client == null || request_info == null)) {
                    client.onRemoteImageLoaded(new RemoteImageInfo(request_info.group_id, request_info.index, isOk, request_info.is_large));
                }
            }
        }
    }

    /**
     * Result handed to ImageClient.onRemoteImageLoaded; isOk is mutable so that a parked info can
     * be flipped to failed in onRemoteImageLoadFailed.
     */
    public static class RemoteImageInfo {
        public long groupId;
        public int index;
        public boolean isLarge;
        public boolean isOk;

        public RemoteImageInfo(long groupId, int index, boolean isOk, boolean isLarge) {
            this.groupId = groupId;
            this.index = index;
            this.isOk = isOk;
            this.isLarge = isLarge;
        }
    }

    /**
     * Identity of one image request; equality compares group id, index and size flag, and the url
     * list plays no part.
     */
    static class RequestInfo {
        public final long group_id;
        public final int index;
        public final boolean is_large;
        public final List<ImageUrlInfo> list;

        public RequestInfo(long groupId, int index, List<ImageUrlInfo> list, boolean isLarge) {
            this.group_id = groupId;
            this.index = index;
            this.list = list;
            this.is_large = isLarge;
        }

        public String toString() {
            return "RequestInfo(" + this.group_id + " " + this.index + ")";
        }

        public boolean equals(Object o) {
            if (!(o instanceof RequestInfo)) {
                return false;
            }
            boolean equal = false;
            RequestInfo info = (RequestInfo) o;
            if (this.group_id == info.group_id && this.index == info.index && this.is_large == info.is_large) {
                equal = true;
            }
            return equal;
        }

        /**
         * Mixes group id and index only, so two requests that differ only in is_large share a hash
         * but remain unequal through equals. Example: group 2 and index 1 give (2<<4)|1 = 33.
         */
        public int hashCode() {
            return (int) ((this.group_id << 4) | ((long) this.index));
        }
    }

    /**
     * Listener base class. Each client keeps a map from a Fresco cache key to a RemoteImageInfo
     * that waits for the disk cache write to be reported.
     */
    public static abstract class ImageClient {
        private HashMap<CacheKey, RemoteImageInfo> mCache = new HashMap();

        public abstract long getImageClientId();

        public abstract void onRemoteImageLoaded(RemoteImageInfo remoteImageInfo);

        private final void putRemoteImageInfo(CacheKey key, RemoteImageInfo info) {
            // Only infos whose group id equals this client's id are parked, so the disk listener
            // can only deliver this client's own group.
            if (info != null && info.groupId == getImageClientId()) {
                this.mCache.put(key, info);
            }
        }

        /**
         * Called through mListener on a successful disk write. It delivers the parked info once
         * and removes it, so a second write for the same key does nothing.
         */
        private final void onRemoteImageLoaded(CacheKey key) {
            if (this.mCache.get(key) != null) {
                onRemoteImageLoaded(this.mCache.get(key));
                this.mCache.remove(key);
            }
        }

        /**
         * Same flow as the success path, but marks the parked info failed before delivering it.
         */
        private final void onRemoteImageLoadFailed(CacheKey key) {
            if (this.mCache.get(key) != null) {
                this.mCache.get(key).isOk = false;
                onRemoteImageLoaded(this.mCache.get(key));
                this.mCache.remove(key);
            }
        }
    }

    public static final String AUTHORITIES = "com.ss.android.article.base.ImageProvider";
    /**
     * Loader whose queue removeClient clears once the last client is removed; it may be null,
     * which removeClient checks.
     */
    static AsyncLoader<String, String, RequestInfo, Void, String> mLoader;
    /**
     * Registered clients; the listener, fallback and Fresco callbacks iterate them while holding
     * the ImageProvider class lock.
     */
    static WeakContainer<ImageClient> mClients = new WeakContainer();
    static ImageProxy mProxy = null;
    /**
     * Receives Fresco disk cache write outcomes by key. It is registered in fetchImage and passes
     * each key to all clients, and a client acts only if it parked an info under that key.
     */
    static TTCacheEventListener.OnDiskCacheListener mListener = new TTCacheEventListener.OnDiskCacheListener() {
        public void onWriteSuccess(CacheKey key) {
            synchronized (ImageProvider.class) {
                if (key != null) {
                    if (ImageProvider.mClients.size() > 0) {
                        Iterator it = ImageProvider.mClients.iterator();
                        while (it.hasNext()) {
                            ImageClient client = (ImageClient) it.next();
                            if (client != null) {
                                client.onRemoteImageLoaded(key);
                            }
                        }
                    }
                }
            }
        }

        public void onWriteException(CacheKey key) {
            synchronized (ImageProvider.class) {
                if (key != null) {
                    if (ImageProvider.mClients.size() > 0) {
                        Iterator it = ImageProvider.mClients.iterator();
                        while (it.hasNext()) {
                            ImageClient client = (ImageClient) it.next();
                            if (client != null) {
                                client.onRemoteImageLoadFailed(key);
                            }
                        }
                    }
                }
            }
        }
    };

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public boolean onCreate() {
        return false;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Resolves the uri to a cached file. When that file cannot be opened, the failure is reported
     * with result type 50 and clients are told the image failed. Null is returned whenever no
     * descriptor is opened.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        EncodeArticleImageUri imageUri = EncodeArticleImageUri.parseFromUri(uri, true);
        File path = getImageFile(getContext(), imageUri);
        if (path != null) {
            try {
                return ParcelFileDescriptor.open(path, 268435456);
            } catch (Exception e) {
                fallbackImg(imageUri, 50, e);
            }
        }
        return null;
    }

    /**
     * Builds the provider authority from the app's package name, or returns an empty string when
     * there is no context or package name.
     */
    public static String getAuthorities(Context context) {
        if (context == null || TextUtils.isEmpty(context.getPackageName())) {
            return "";
        }
        return context.getPackageName() + ".ImageProvider";
    }

    /**
     * Public entry that parses with false as the second argument and turns any parse or lookup
     * exception into a null result.
     */
    public static File getImageFile(Context context, Uri url) {
        File file = null;
        try {
            EncodeArticleImageUri imageUri = EncodeArticleImageUri.parseFromUri(url, false);
            return getImageFile(context, imageUri);
        } catch (Exception e) {
            return file;
        }
    }

    /**
     * Returns the cached file when one exists. Otherwise, for fetchable uris, it starts an
     * asynchronous fetch and still returns null; the fetch outcome reaches clients through
     * callbacks, not through this return value. A non-fetchable web uri with the image action is
     * reported as a bad url with type 40.
     */
    private static File getImageFile(Context context, EncodeArticleImageUri imageUri) {
        if (imageUri == null) {
            return null;
        }
        try {
            File path = imageUri.parseCacheImageFile(BaseImageManager.getInstance(context));
            if (path != null) {
                return path;
            }
            if (!imageUri.isFetch()) {
                if (imageUri.isFromWeb() && "image".equals(imageUri.getAction())) {
                    EncodeArticleImageUri.reportBadUrl(imageUri.getUri().toString(), "no fetch. type:" + imageUri.getType(), 40);
                }
                return null;
            }
            fetchImage(imageUri.getDownloadImageInfoBean(), imageUri.getGroupId(), imageUri.getIndex(), imageUri.isLargeDownload());
        } catch (Exception e) {
            // Only web uris trigger the fallback report and the failure notice to clients; other
            // uris just return null.
            if (imageUri.isFromWeb()) {
                fallbackImg(imageUri, 70, e);
            }
        }
        return null;
    }

    /**
     * Acts only for fetchable uris: it reports the uri and sends a failed RemoteImageInfo to each
     * client. A client that throws is logged, so the remaining clients are still notified.
     */
    private static void fallbackImg(EncodeArticleImageUri imageUri, int resultType, Throwable ex) {
        if (imageUri != null && imageUri.isFetch()) {
            EncodeArticleImageUri.reportBadUrl(imageUri.getUri().toString(), "fallback", ex, resultType);
            synchronized (ImageProvider.class) {
                Iterator it = mClients.iterator();
                while (it.hasNext()) {
                    ImageClient client = (ImageClient) it.next();
                    if (client != null) {
                        try {
                            client.onRemoteImageLoaded(new RemoteImageInfo(imageUri.getGroupId(), imageUri.getIndex(), false, imageUri.isLargeDownload()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a high-priority Fresco fetch into the disk cache and registers mListener before it,
     * so disk write outcomes can reach clients. A null image throws, and getImageFile turns that
     * into a fallback.
     */
    private static void fetchImage(final ImageInfoBean frescoDownload, final long groupId, final int index, final boolean isLargeDownload) throws Exception {
        if (frescoDownload.getImage() == null) {
            throw new Exception("image is null");
        }
        TTCacheEventListener.getInstance().registerOnDiskCacheListener(mListener);
        FrescoUtils.fetchImageToDiskCache(frescoDownload.getImage(), new BaseDataSubscriber<CacheKey>() {
            // Three outcomes: if the download check passes, every client gets success right away;
            // if it fails but a cache key exists, each client parks the info until mListener
            // reports the disk write; with no key, every client gets failure.
            protected void onNewResultImpl(DataSource<CacheKey> datasource) {
                synchronized (ImageProvider.class) {
                    try {
                        boolean isOk = frescoDownload.checkFrescoDownload();
                        if (datasource.getResult() != null && TLog.debug()) {
                            TLog.d(ImageProvider.TAG, "[onNewResultImpl] isOk:" + isOk + ", result:" + datasource.getResult().toString());
                        }
                        Iterator it;
                        ImageClient client;
                        if (isOk) {
                            it = ImageProvider.mClients.iterator();
                            while (it.hasNext()) {
                                client = (ImageClient) it.next();
                                if (client != null) {
                                    client.onRemoteImageLoaded(new RemoteImageInfo(groupId, index, true, isLargeDownload));
                                }
                            }
                        } else if (datasource.getResult() != null) {
                            // not on disk yet: remember the info until the disk cache write is reported
                            RemoteImageInfo info = new RemoteImageInfo(groupId, index, true, isLargeDownload);
                            it = ImageProvider.mClients.iterator();
                            while (it.hasNext()) {
                                client = (ImageClient) it.next();
                                client.putRemoteImageInfo(datasource.getResult(), info);
                            }
                        } else {
                            it = ImageProvider.mClients.iterator();
                            while (it.hasNext()) {
                                client = (ImageClient) it.next();
                                if (client != null) {
                                    client.onRemoteImageLoaded(new RemoteImageInfo(groupId, index, false, isLargeDownload));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions are reported with type 40 and do not propagate out of the
                        // callback.
                        EncodeArticleImageUri.reportBadUrl(frescoDownload.uri, "onNewResultImpl", e, 40);
                        return;
                    }
                }
            }

            // Even on a Fresco failure, isOk comes from the download check, so an image that is
            // already usable is still reported as loaded.
            protected void onFailureImpl(DataSource<CacheKey> datasource) {
                synchronized (ImageProvider.class) {
                    try {
                        boolean isOk = frescoDownload.checkFrescoDownload();
                        Iterator it = ImageProvider.mClients.iterator();
                        while (it.hasNext()) {
                            ImageClient client = (ImageClient) it.next();
                            if (client != null) {
                                client.onRemoteImageLoaded(new RemoteImageInfo(groupId, index, isOk, isLargeDownload));
                            }
                        }
                    } catch (Exception e) {
                        EncodeArticleImageUri.reportBadUrl(frescoDownload.uri, "onFailureImpl excep：" + datasource.getFailureCause(), e, 40);
                    }
                }
            }
        }, Priority.HIGH);
    }

    /**
     * Adds under the class lock so that registration does not overlap the notifier loops that hold
     * the same lock.
     */
    public static void addClient(ImageClient client) {
        synchronized (ImageProvider.class) {
            mClients.add(client);
        }
    }

    /**
     * When the last client leaves, the loader queue is cleared. That step runs after the lock is
     * released, and it reads mLoader into a local so that the null check and the use see the same
     * object.
     */
    public static void removeClient(ImageClient client) {
        synchronized (ImageProvider.class) {
            mClients.remove(client);
            if (!mClients.isEmpty()) {
                return;
            }
        }
        AsyncLoader<String, String, RequestInfo, Void, String> loader = mLoader;
        if (loader != null) {
            loader.clearQueue();
            if (TLog.debug()) {
                TLog.d(TAG, "clear queue");
            }
        }
    }

    /**
     * True on API level 19 and later.
     */
    public static boolean isDetailWebPResources() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Blocking download that walks url_list and tries at most three non-empty urls. A false result
     * from the download, a cancelled task or a lost network ends the call at once. Network and
     * HTTP exceptions move on to the next url, and any other throwable is rethrown. Each attempt
     * is sampled to AppLog with its time and code. Example: with urls [a, empty, b, c, d], the
     * urls a, b and c are tried, and reaching d makes retryCount 4, which returns false.
     */
    public static boolean downloadImageWithRetry(Context ctx, int maxSize, String url, List<ImageUrlInfo> url_list, String saveFolder, String folderInternal, String saveFile, IDownloadPublisher<String> publisher, String disableMd5Suffix, TaskInfo task_info, AtomicLong totalBytes) throws Throwable {
        if (maxSize <= 0) {
            maxSize = MAX_IMAGE_SIZE;
        }
        Context context = ctx;
        if (url_list == null || url_list.isEmpty()) {
            return false;
        }
        // Without a caller context, the app-wide context from ServiceManager is used. If that is
        // also missing, the network checks and failure statistics are skipped.
        if (context == null) {
            AppCommonContext appContext = ServiceManager.getService(AppCommonContext.class);
            if (appContext != null) {
                context = appContext.getContext();
            }
        }
        int retryCount = 0;
        for (ImageUrlInfo info : url_list) {
            if (info != null) {
                String imageUrl = info.mUrl;
                if (!StringUtils.isEmpty(imageUrl)) {
                    // Empty urls are skipped without counting toward the three-attempt limit.
                    retryCount++;
                    if (retryCount > 3) {
                        return false;
                    }
                    if (Logger.debug()) {
                        Logger.v(TAG, "try image: " + url + " " + imageUrl);
                    }
                    int[] err_code = new int[1];
                    String[] err_msg = new String[1];
                    long totalTime = 0;
                    long start_time = System.currentTimeMillis();
                    try {
                        // With no context at all, the download is attempted without a network
                        // check.
                        boolean skipByNet = context != null && !NetworkUtils.isNetworkAvailable(context);
                        if (skipByNet) {
                            return false;
                        }
                        List<Header> header_list = new LinkedList<>();
                        if (info.mHeaders != null && !info.mHeaders.isEmpty()) {
                            for (BasicNameValuePair pair : info.mHeaders) {
                                header_list.add(new Header(pair.getName(), pair.getValue()));
                            }
                        }
                        boolean download_ok = RetrofitUtils.downloadFile(maxSize, imageUrl, saveFolder, folderInternal, saveFile, publisher, disableMd5Suffix, task_info, header_list, err_msg, err_code);
                        totalTime = System.currentTimeMillis() - start_time;
                        if (!download_ok) {
                            // A cancelled task returns without a failure sample. Otherwise the
                            // failure is sampled with code 1, and no further url is tried.
                            if (task_info != null && task_info.isCanceled()) {
                                return download_ok;
                            }
                            AppLog.onImageSample(imageUrl, totalTime, (long) err_code[0], 1, err_msg[0], null);
                            return download_ok;
                        }
                        try {
                            // The size is read only from the file in saveFolder. Example: for a
                            // 5000-byte file with err_code 0, 5000 is added to totalBytes and
                            // becomes the code in the sample, because non-positive codes are
                            // replaced when the size fits in an int.
                            File f = new File(saveFolder, saveFile);
                            if (f.isFile()) {
                                long fileSize = f.length();
                                if (fileSize > 0) {
                                    totalBytes.addAndGet(fileSize);
                                    if (err_code[0] <= 0 && fileSize < 2147483647L) {
                                        err_code[0] = (int) fileSize;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Success is sampled with code 200 and counted.
                        AppLog.onImageSample(imageUrl, totalTime, (long) err_code[0], 200, err_msg[0], null);
                        AppLog.onImageSuccess();
                        if (context == null) {
                            return download_ok;
                        }
                        // network type is sampled for about 3 in 10 successful downloads
                        if (new Random().nextInt(10) >= 3) {
                            return download_ok;
                        }
                        int type = NetworkUtils.getNetworkType(context).getValue();
                        // A network type value of 0 is not sampled.
                        if (type == 0) {
                            return download_ok;
                        }
                        AppLog.onImageSample(imageUrl, type, totalTime);
                        return download_ok;
                    } catch (Throwable e) {
                        totalTime = System.currentTimeMillis() - start_time;
                        // The throwable is mapped to the error code recorded in this sample and in
                        // the failure stats below.
                        int errCode = NetUtils.checkHttpRequestException(e, err_msg);
                        AppLog.onImageSample(imageUrl, totalTime, (long) err_code[0], errCode, err_msg[0], e);
                        // only network and HTTP failures move on to the next url
                        boolean canRetry = (e instanceof SocketException) || (e instanceof IOException) || (e instanceof SocketTimeoutException) || (e instanceof HttpResponseException);
                        if (!canRetry) {
                            // Passed on to the caller; ImageProxy.doInBackground catches it and
                            // returns null.
                            throw e;
                        }
                        if (context == null) {
                            return false;
                        }
                        AppLog.onImageFailure();
                        // Network loss stops the retries. Otherwise the failure is logged with the
                        // current network type, or 0 when there is none, and the loop moves on to
                        // the next url.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            return false;
                        }
                        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
                        int type2 = 0;
                        if (!(networkType == null || networkType == NetworkUtils.NetworkType.NONE)) {
                            type2 = networkType.getValue();
                        }
                        AppLog.onImageFailure(imageUrl, type2, errCode);
                        Logger.v(TAG, "failed to load image: " + imageUrl + " " + e);
                    }
                }
            }
        }
        // Reached when the list holds no usable url or when every tried url failed with a
        // retryable exception.
        return false;
    }
}
