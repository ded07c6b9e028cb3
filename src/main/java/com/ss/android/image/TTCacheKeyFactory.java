/*
 * Gives Fresco one shared cache key for image URIs that ImageUtils.isEquivalentHostTTImgUri
 * accepts, whatever their host. It does this by rewriting the source URI to the fixed host ttimg,
 * keeping the scheme and path and dropping any query.
 */
package com.ss.android.image;

import android.net.Uri;

import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;

public class TTCacheKeyFactory extends DefaultCacheKeyFactory {
    private static TTCacheKeyFactory sInstance = null;

    protected TTCacheKeyFactory() {

    }

    /**
     * Lazily creates the single shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static TTCacheKeyFactory getInstance() {
        if (null == sInstance) {
            sInstance = new TTCacheKeyFactory();
        }
        return sInstance;
    }

    @Override
    protected Uri getCacheKeySourceUri(final Uri uri) {
        if (ImageUtils.isEquivalentHostTTImgUri(uri)) {
            final String path = uri.getPath();
            if (path != null && path.length() > 10) {
                return Uri.parse(new StringBuffer().append(uri.getScheme()).append("://ttimg").append(uri.getPath()).toString());
            }
        }
        return uri;
    }

}
