package com.ss.android.image;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.util.UriUtil;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.SimpleDataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fresco helpers of the image module: the request list for an Image, the disk-cache file of a URI,
 * and downloads into the disk cache.
 */
public final class FrescoUtils {

    private FrescoUtils() {
    }

    public static ImageRequest[] createImageRequests(Image image) {
        return createImageRequests(image, 0, 0);
    }

    /**
     * One request per usable address, in order: the local file for a local image, otherwise the
     * url_list entries, or url when the list is empty. A positive width and height resize the decode.
     */
    public static ImageRequest[] createImageRequests(Image image, int width, int height) {
        if (image == null) {
            return new ImageRequest[0];
        }
        List<Uri> uris = new ArrayList<>();
        if (image.isLocal()) {
            Uri local = Uri.parse(image.local_uri);
            uris.add(local.getScheme() == null ? UriUtil.getUriForFile(new File(image.local_uri)) : local);
        } else {
            if (image.url_list != null) {
                for (Image.UrlItem item : image.url_list) {
                    if (item != null && !TextUtils.isEmpty(item.url)) {
                        uris.add(Uri.parse(item.url));
                    }
                }
            }
            if (uris.isEmpty() && !TextUtils.isEmpty(image.url)) {
                uris.add(Uri.parse(image.url));
            }
        }
        ImageRequest[] requests = new ImageRequest[uris.size()];
        for (int i = 0; i < requests.length; i++) {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uris.get(i));
            if (width > 0 && height > 0) {
                builder.setResizeOptions(new ResizeOptions(width, height));
            }
            requests[i] = builder.build();
        }
        image.imageRequests = requests;
        return requests;
    }

    /** The file of uri in Fresco's main (or small-image) disk cache, or null when not cached. */
    public static File getCachedImageOnDisk(Uri uri) {
        if (uri == null || !Fresco.hasBeenInitialized()) {
            return null;
        }
        CacheKey key = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(uri), null);
        ImagePipelineFactory factory = Fresco.getImagePipelineFactory();
        BinaryResource resource = null;
        if (factory.getMainFileCache().hasKey(key)) {
            resource = factory.getMainFileCache().getResource(key);
        } else if (factory.getSmallImageFileCache().hasKey(key)) {
            resource = factory.getSmallImageFileCache().getResource(key);
        }
        return resource instanceof FileBinaryResource ? ((FileBinaryResource) resource).getFile() : null;
    }

    /**
     * Downloads the image (its first address that loads) into the disk cache; the subscriber gets
     * the cache key of that address, or the failure.
     */
    public static void fetchImageToDiskCache(Image image, BaseDataSubscriber<CacheKey> subscriber, Priority priority) {
        final SimpleDataSource<CacheKey> result = SimpleDataSource.create();
        result.subscribe(subscriber, CallerThreadExecutor.getInstance());
        ImageRequest[] requests = createImageRequests(image);
        if (requests.length == 0) {
            result.setFailure(new IllegalArgumentException("image has no address"));
            return;
        }
        prefetch(requests, 0, priority, result);
    }

    private static void prefetch(final ImageRequest[] requests, final int index, final Priority priority,
                                 final SimpleDataSource<CacheKey> result) {
        final ImageRequest request = requests[index];
        Fresco.getImagePipeline().prefetchToDiskCache(request, null, priority).subscribe(new BaseDataSubscriber<Void>() {
            @Override
            protected void onNewResultImpl(DataSource<Void> dataSource) {
                if (dataSource.isFinished()) {
                    result.setResult(DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request, null));
                }
            }

            @Override
            protected void onFailureImpl(DataSource<Void> dataSource) {
                if (index + 1 < requests.length) {
                    prefetch(requests, index + 1, priority, result);
                } else {
                    result.setFailure(dataSource.getFailureCause());
                }
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Downloads uri into the disk cache; the subscriber is told once the file is in the cache (or
     * of the failure). Fresco ends the prefetch when the bytes reach its staging area and writes
     * the file later on its write executor, so a finished download waits for that write.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void downLoadImage(final Uri uri, BaseDataSubscriber subscriber) {
        final ImageRequest request = ImageRequest.fromUri(uri);
        final CacheKey key = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request, null);
        final SimpleDataSource<Boolean> result = SimpleDataSource.create();
        result.subscribe(subscriber, CallerThreadExecutor.getInstance());
        final TTCacheEventListener.OnDiskCacheListener written = new TTCacheEventListener.OnDiskCacheListener() {
            @Override
            public void onWriteSuccess(CacheKey k) {
                if (key.equals(k)) {
                    TTCacheEventListener.getInstance().unregisterOnDiskCacheListener(this);
                    result.setResult(true);
                }
            }

            @Override
            public void onWriteException(CacheKey k) {
                if (key.equals(k)) {
                    TTCacheEventListener.getInstance().unregisterOnDiskCacheListener(this);
                    result.setFailure(new java.io.IOException("disk cache write failed: " + uri));
                }
            }
        };
        TTCacheEventListener.getInstance().registerOnDiskCacheListener(written);
        Fresco.getImagePipeline().prefetchToDiskCache(request, null).subscribe(new BaseDataSubscriber<Void>() {
            @Override
            protected void onNewResultImpl(DataSource<Void> dataSource) {
                if (getCachedImageOnDisk(uri) != null) {
                    TTCacheEventListener.getInstance().unregisterOnDiskCacheListener(written);
                    result.setResult(true);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<Void> dataSource) {
                TTCacheEventListener.getInstance().unregisterOnDiskCacheListener(written);
                result.setFailure(dataSource.getFailureCause());
            }
        }, CallerThreadExecutor.getInstance());
    }
}
