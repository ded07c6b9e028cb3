package com.ss.android.article.base.image;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.article.common.monitor.TLog;
import com.bytedance.common.utility.DigestUtils;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.ss.android.article.base.ImageProvider;
import com.ss.android.image.BaseImageManager;
import com.ss.android.image.model.ImageInfo;

import org.json.JSONObject;

import java.io.File;

/**
 * An article image encoded as a content uri of ImageProvider, so a web page can load it through
 * the provider:
 * {@code content://<authority>/<action>?uri=<image uri>&url_list=<json url list>&type=<type>
 * &group_id=<id>&index=<n>&fetch=<0|1>&large=<0|1>}.
 * The image's cache key is the MD5 of its uri, as for ImageInfo.
 */
public class EncodeArticleImageUri {
    private static final String TAG = "EncodeArticleImageUri";
    public static final String ACTION_IMAGE = "image";
    private static final String MONITOR_BAD_URL = "article_image_bad_url";

    private final Uri mUri;
    private final boolean mFromWeb;
    private final String mAction;
    private final String mImageUri;
    private final String mUrlList;
    private final String mType;
    private final long mGroupId;
    private final int mIndex;
    private final boolean mFetch;
    private final boolean mLarge;
    private ImageInfoBean mBean;

    private EncodeArticleImageUri(Uri uri, boolean fromWeb) {
        mUri = uri;
        mFromWeb = fromWeb;
        mAction = uri.getLastPathSegment();
        mImageUri = uri.getQueryParameter("uri");
        mUrlList = uri.getQueryParameter("url_list");
        mType = uri.getQueryParameter("type");
        mGroupId = parseLong(uri.getQueryParameter("group_id"));
        mIndex = (int) parseLong(uri.getQueryParameter("index"));
        mFetch = "1".equals(uri.getQueryParameter("fetch"));
        mLarge = "1".equals(uri.getQueryParameter("large"));
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The provider uri of an article image. */
    public static Uri encode(Context context, String action, String imageUri, String urlList, String type,
                             long groupId, int index, boolean fetch, boolean large) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority(ImageProvider.getAuthorities(context))
                .appendPath(action).appendQueryParameter("uri", imageUri);
        if (urlList != null) {
            b.appendQueryParameter("url_list", urlList);
        }
        if (type != null) {
            b.appendQueryParameter("type", type);
        }
        return b.appendQueryParameter("group_id", String.valueOf(groupId))
                .appendQueryParameter("index", String.valueOf(index))
                .appendQueryParameter("fetch", fetch ? "1" : "0")
                .appendQueryParameter("large", large ? "1" : "0").build();
    }

    /**
     * Null for a null uri or one without an action and an image uri. fromWeb marks a request that
     * came in through the provider (a page loading it) rather than from the app's own code.
     */
    public static EncodeArticleImageUri parseFromUri(Uri uri, boolean fromWeb) {
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        EncodeArticleImageUri result = new EncodeArticleImageUri(uri, fromWeb);
        if (TextUtils.isEmpty(result.mAction) || TextUtils.isEmpty(result.mImageUri)) {
            return null;
        }
        return result;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getAction() {
        return mAction;
    }

    public String getType() {
        return mType;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean isFetch() {
        return mFetch;
    }

    public boolean isFromWeb() {
        return mFromWeb;
    }

    public boolean isLargeDownload() {
        return mLarge;
    }

    /** The image and its urls (the uri itself when no list is given); never null. */
    public ImageInfoBean getDownloadImageInfoBean() {
        if (mBean == null) {
            mBean = new ImageInfoBean(mImageUri, ImageInfo.extractImageUrlList(mImageUri, mUrlList));
        }
        return mBean;
    }

    /** Like getDownloadImageInfoBean, but null when there is no url to fetch from. */
    public ImageInfoBean parseDownloadImageInfoBean() {
        ImageInfoBean bean = getDownloadImageInfoBean();
        return bean.imageUrlList.isEmpty() ? null : bean;
    }

    /**
     * The local file of the image: the image manager's file (external, then internal) or Fresco's
     * disk-cache file of one of its urls; null when it is not cached.
     */
    public File parseCacheImageFile(BaseImageManager mgr) {
        if (mgr != null) {
            String key = DigestUtils.md5Hex(mImageUri);
            File f = new File(mgr.getImagePath(key));
            if (f.isFile()) {
                return f;
            }
            f = new File(mgr.getInternalImagePath(key));
            if (f.isFile()) {
                return f;
            }
        }
        return getDownloadImageInfoBean().getCachedFile();
    }

    public static void reportBadUrl(String url, String msg, int resultType) {
        reportBadUrl(url, msg, null, resultType);
    }

    /** Sends a monitor event for an image uri that could not be served. */
    public static void reportBadUrl(String url, String msg, Throwable ex, int resultType) {
        TLog.w(TAG, "bad image url " + url + ": " + msg + (ex != null ? " " + ex : ""));
        try {
            JSONObject category = new JSONObject().put("result_type", resultType);
            JSONObject extra = new JSONObject().put("url", url).put("msg", msg);
            if (ex != null) {
                extra.put("exception", ex.toString());
            }
            MonitorUtils.monitorEvent(MONITOR_BAD_URL, category, null, extra);
        } catch (Exception ignored) {
        }
    }
}
