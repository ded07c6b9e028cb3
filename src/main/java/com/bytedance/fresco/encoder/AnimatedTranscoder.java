/*
 * Converts the image at a URI into a GIF file and reports the outcome through an optional
 * callback. animatedToGif fetches a decoded image through the Fresco pipeline, and its subscriber
 * picks one of two paths. A GIF source, or an image that is not animated, has its main disk cache
 * bytes copied to the target by copyFrescoCacheToFile. Otherwise each frame is drawn through an
 * AnimatedDrawable2 backend into one bitmap and fed to AnimatedGifEncoder. Work after the fetch
 * runs on the thread that delivers the data source result, and the cache copy blocks that thread
 * until it finishes.
 */
package com.bytedance.fresco.encoder;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.net.TTCallerContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Notice: 推荐在子线程使用
 */
public class AnimatedTranscoder {

    /**
     * Error codes passed as the first argument of Callback.onError: 1 for a failed fetch or a null
     * result, 2 for decode, stream-opening or encoding problems, 3 for an existing non-empty
     * target or a failed cache copy.
     */
    @SuppressWarnings("unused")
    public static final int ERROR_DOWNLOAD = 1;
    @SuppressWarnings("unused")
    public static final int ERROR_TRANS_CODE = 2;
    @SuppressWarnings("unused")
    public static final int ERROR_SAVE_FILE = 3;

    private static final String TAG = "AnimatedTranscoder";

    /**
     * May be passed as null, in which case every outcome of animatedToGif is silently dropped.
     */
    public interface Callback {
        void onSuccess();

        void onError(int errorCode, Throwable error);
    }

    /**
     * Returns as soon as the fetch is subscribed, so the result arrives later through the
     * callback. The target must not already be a non-empty file.
     */
    @WorkerThread
    public static void animatedToGif(@NonNull final Context context, @NonNull final Uri sourceUri, @NonNull final File targetFile, @Nullable final Callback callback) {
        // For example, an existing 10-byte file is rejected with ERROR_SAVE_FILE before any fetch,
        // while an existing empty file passes and is deleted and recreated later.
        if (targetFile.exists() && targetFile.isFile() && targetFile.length() > 0) {
            if (callback != null) {
                callback.onError(ERROR_SAVE_FILE, new IllegalArgumentException("target file has existed!"));
            }
            return;
        }
        // The same request object is reused by copyFrescoCacheToFile to derive the cache key, so
        // the fetch and the copy address the same cache entry. The RGB_565 decode config matches
        // the bitmap format used for frames below.
        final ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(sourceUri)
                .setImageDecodeOptions(ImageDecodeOptions.newBuilder().setBitmapConfig(Bitmap.Config.RGB_565).build())
                .build();
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // The subscriber reads the image_type extra from this same object after the fetch, so any
        // value placed there during the fetch decides whether the GIF shortcut is taken.
        final TTCallerContext callerContext = new TTCallerContext();
        BaseDataSubscriber<CloseableReference<CloseableImage>> dataSubscriber = new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // A null result is reported as ERROR_DOWNLOAD in the else branch at the end.
                final CloseableReference<CloseableImage> closeableImageRef = dataSource.getResult();
                if (closeableImageRef != null) {
                    try {
                    CloseableImage closeableImage = closeableImageRef.get();
                    // Only animated images are transcoded. Any other CloseableImage takes the
                    // branch below that copies its cached encoded bytes, so a still image is saved
                    // in its original encoded format, not as a GIF.
                    if (closeableImage instanceof CloseableAnimatedImage) {
                        final CloseableAnimatedImage closeableAnimatedImage = (CloseableAnimatedImage) closeableImage;
                        final AnimatedImage animatedImage = closeableAnimatedImage.getImage();
                        if (animatedImage == null) {
                            if (callback != null) {
                                callback.onError(ERROR_TRANS_CODE, new IllegalStateException("AnimatedImage has closed."));
                            }
                            return;
                        }
                        String imageType = callerContext.getExtra("image_type");
                        // A source already reported as GIF is copied from the disk cache as is,
                        // instead of being decoded and re-encoded frame by frame.
                        if (DefaultImageFormats.GIF.getName().equals(imageType)) {
                            boolean copyResult = copyFrescoCacheToFile(imageRequest, targetFile);
                            if (copyResult) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(ERROR_SAVE_FILE, new IllegalStateException("Save file error"));
                                }
                            }
                            return;
                        }
                        final int w = animatedImage.getWidth();
                        final int h = animatedImage.getHeight();
                        // Rejects a zero frame count or a zero dimension before any file is
                        // touched. For example, w = 0 would otherwise make Bitmap.createBitmap
                        // throw.
                        if (animatedImage.getFrameCount() <= 0 || w <= 0 || h <= 0) {
                            if (callback != null) {
                                callback.onError(ERROR_TRANS_CODE, new IllegalStateException(
                                        "onNewResultImpl invalid animatedImage frameCount:" + animatedImage.getFrameCount()
                                                + " w:" + w + " h:" + h));
                            }
                            return;
                        }
                        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                        encoder.setSize(w, h);
                        encoder.setRepeat(0);
                        BufferedOutputStream os = null;
                        try {
                            try {
                                // 创建输出流
                                if (targetFile.exists()) {
                                    targetFile.delete();
                                }
                                targetFile.createNewFile();
                                os = new BufferedOutputStream(new FileOutputStream(targetFile));
                                encoder.start(os);
                            } catch (Exception e) {
                                if (callback != null) {
                                    callback.onError(ERROR_TRANS_CODE, e);
                                }
                                return;
                            }
                            // A single bitmap is reused for every frame. Each drawFrame overwrites
                            // it, so the code relies on addFrame reading the pixels before the
                            // next frame is drawn.
                            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                            // If the factory returns a drawable of another type, the cast throws a
                            // ClassCastException, which the outer catch reports as
                            // ERROR_TRANS_CODE.
                            final AnimatedDrawable2 animatedDrawable = (AnimatedDrawable2) Fresco.getImagePipelineFactory()
                                    .getAnimatedDrawableFactory(context)
                                    .createDrawable(closeableAnimatedImage);
                            if (animatedDrawable == null) {
                                if (callback != null) {
                                    callback.onError(ERROR_TRANS_CODE, new IllegalStateException("onNewResultImpl invalid animatedDrawable:"));
                                }
                                return;
                            }
                            // Every return from here on still runs the finally block, which closes
                            // the output stream and releases the image reference.
                            final AnimationBackend animationBackend = animatedDrawable.getAnimationBackend();
                            if (animationBackend == null || animationBackend.getFrameCount() <= 0) {
                                if (callback != null) {
                                    callback.onError(ERROR_TRANS_CODE, new IllegalStateException("onNewResultImpl invalid animationBackend:" + animationBackend));
                                }
                                return;
                            }
                            // Iterates over the decoded image's frame count and takes each delay
                            // from that image's frame. For example, three frames of 100 ms each
                            // lead to three addFrame calls with 100. drawFrame gets a null parent
                            // drawable and a fresh Canvas around the shared bitmap.
                            for (int i = 0; i < animatedImage.getFrameCount(); i++) {
                                animationBackend.drawFrame(null, new Canvas(bitmap), i);
                                encoder.addFrame(bitmap, animatedImage.getFrame(i).getDurationMs());
                            }
                            // Releases the backend and the bitmap, then finishes the GIF and
                            // closes the stream, only after every frame was added.
                            animationBackend.clear();
                            bitmap.recycle();
                            encoder.finish();
                            os.close();
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onError(ERROR_TRANS_CODE, e);
                            }
                            return;
                        } finally {
                            // os stays null when opening the target failed before the stream was
                            // assigned.
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            CloseableReference.closeSafely(closeableImageRef);
                        }
                        // Reached only when the try block above completed without returning early
                        // or throwing.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        boolean copyResult = copyFrescoCacheToFile(imageRequest, targetFile);
                        if (copyResult) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(ERROR_SAVE_FILE, new IllegalStateException("Save file error"));
                            }
                        }
                    }
                    } finally {
                        CloseableReference.closeSafely(closeableImageRef);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(ERROR_DOWNLOAD, new IllegalStateException("fetchDecodedImage failed."));
                    }
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                if (callback != null) {
                    Throwable throwable = dataSource.getFailureCause();
                    if (throwable != null) {
                        callback.onError(ERROR_DOWNLOAD, throwable);
                    } else {
                        callback.onError(ERROR_DOWNLOAD, new IllegalStateException("fetchDecodedImage failed."));
                    }
                }
            }
        };
        final DataSource<CloseableReference<CloseableImage>> dataSource;
        // Starts the request. Subscribing with CallerThreadExecutor runs the subscriber on
        // whichever thread delivers the result, which may not be the thread that called
        // animatedToGif.
        dataSource = imagePipeline.fetchDecodedImage(
                imageRequest,
                callerContext
        );
        dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
    }

    /**
     * Blocks until the copy task finishes. It returns true after writing the bytes of the main
     * disk cache entry for imageRequest, and false if no image was cached or an exception was logged.
     */
    private static boolean copyFrescoCacheToFile(ImageRequest imageRequest, final File targetFile) {
        // The key is derived from the same request with a null caller context and must match the
        // key under which the fetch stored the encoded image. The fresh AtomicBoolean is never
        // set, so the lookup is never cancelled.
        CacheKey cacheKey = Fresco.getImagePipeline().getCacheKey(imageRequest, null);
        Task<EncodedImage> task = Fresco.getImagePipelineFactory().getMainBufferedDiskCache().get(cacheKey, new AtomicBoolean());
        // The copy is chained after the lookup whether or not the lookup succeeded. Task.call
        // without an executor runs the Callable on the Bolts background executor.
        Task<Boolean> sourceTask = task.continueWithTask(new Continuation<EncodedImage, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(final Task<EncodedImage> task) throws Exception {
                return Task.call(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        InputStream is = null;
                        FileOutputStream fos = null;
                        BufferedOutputStream bos = null;
                        try {
                            // Null when nothing was cached under the key, or when the lookup task
                            // faulted.
                            EncodedImage result = task.getResult();
                            if (result == null) {
                                return Boolean.FALSE;
                            }
                            // An existing file is replaced. It is recreated only when the cache
                            // lookup produced an image.
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            targetFile.createNewFile();
                            fos = new FileOutputStream(targetFile);
                            bos = new BufferedOutputStream(fos);
                            if (result != null) {
                                is = result.getInputStream();
                                // Copies in 8192-byte chunks. For example, 20000 cached bytes are
                                // written as 8192, 8192 and 3616.
                                byte[] buf = new byte[8192];
                                int read;
                                while ((read = is.read(buf)) != -1) {
                                    bos.write(buf, 0, read);
                                }
                            }
                            // This is reached only after the cached image was copied.
                            return Boolean.TRUE;
                        } catch (Exception e) {
                            // Logged exceptions fall through to the false result after the finally
                            // block.
                            FLog.e(TAG, "Save file error.", e);
                        } finally {
                            // Closing bos flushes the buffer and closes fos. If that close throws
                            // after TRUE was returned, the task faults and the caller sees false.
                            EncodedImage.closeSafely(task.getResult());
                            if (is != null) {
                                is.close();
                            }
                            if (bos != null) {
                                bos.close();
                            }
                        }
                        return Boolean.FALSE;
                    }
                });
            }
        });
        try {
            // Blocks the subscriber's thread until the lookup and the copy both finish. An
            // interruption is only logged.
            sourceTask.waitForCompletion();
        } catch (Exception e) {
            FLog.e(TAG, "Save file error", e);
        }
        // A faulted or unfinished task has a null result, which maps to false here.
        return Boolean.TRUE.equals(sourceTask.getResult());
    }
}
