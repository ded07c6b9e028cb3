/*
 * Saves an animated WebP image to external storage as a GIF. It does this either by decoding the
 * local file with Fresco and re-encoding every frame, or by downloading a server-side GIF
 * rendition derived from the image URL. saveAwebpToGif picks the path: a file within the
 * configured size limit, or a URL that convertToGifUrl cannot map, goes to native transcoding, and
 * anything else goes to the download path. On API 23 and above both paths continue only from an
 * Activity once write-storage permission is granted, and then run on a background thread.
 * Transcode and download results are reported as "convert_awebp" events through uploadLog.
 */
package com.ss.android.article.base.image.mutiformat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.article.common.monitor.TLog;
import com.bytedance.article.common.utils.ImageSettingsHelper;
import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.UIUtils;
import com.bytedance.common.utility.collection.CollectionUtils;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ss.android.common.util.NetUtils;
import com.ss.android.article.base.image.EncodeArticleImageUri;
import com.ss.android.article.base.image.ImageInfoBean;
import com.ss.android.article.base.image.encoder.AnimatedGifEncoder;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.app.permission.PermissionsResultAction;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.image.BaseImageManager;
import com.ss.android.image.FrescoUtils;
import com.ss.android.image.ImageUtils;
import com.ss.android.image.R;
import com.ss.android.image.model.ImageUrlInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AwebpImageManager {

    private static final String TAG = "AwebpImageManager";
    /**
     * Lazily created singleton; volatile makes the double-checked locking in getInstance publish a
     * fully constructed instance.
     */
    private static volatile AwebpImageManager sInstance = null;
    /**
     * Values for the transcode_way field of uploadLog, telling which save path produced the event.
     */
    public static final String TRANSCODE_WAY_NETWORK = "network";
    private static final String TRANSCODE_WAY_NATIVE = "native";
    /**
     * Appended to the rewritten path by convertToGifUrl to ask the image server for a 640-wide GIF
     * rendition.
     */
    private static final String GIF_URL_SUFFIX = "~tplv-tt-syncrs:640:0.gif";

    public static AwebpImageManager getInstance() {
        if (sInstance == null) {
            synchronized (AwebpImageManager.class) {
                if (sInstance == null) {
                    sInstance = new AwebpImageManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Sniffs the file header with Fresco's format checker and returns true only for WEBP_ANIMATED;
     * a missing or empty file, an unknown format or any read error gives false.
     */
    public static boolean isAwebpImage(File file) {
        if (file == null || !file.exists() || file.length() == 0) {
            return false;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Only the leading header bytes are read here, so large files are not loaded into
            // memory.
            ImageFormat imageFormat = ImageFormatChecker.getImageFormat_WrapIOException(fis);
            if (imageFormat != null) {
                return imageFormat == DefaultImageFormats.WEBP_ANIMATED;
            }
        } catch (Exception e) {
            TLog.e(TAG, "invalid awebp file", e);
        } finally {
            // The stream is closed on every path, including the early return inside the try block.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns 1 when the local file is missing or empty, and 0 once a save path has been
     * dispatched. 0 does not mean the GIF was written, because both paths finish asynchronously
     * and report through uploadLog.
     */
    public int saveAwebpToGif(Context context, final String fileMd5, List<String> urlList, final File localFile, final boolean isTranscoded, final boolean isShowToast) {
        if (localFile == null || !localFile.exists() || localFile.length() == 0) {
            // The not-cached toast is shown only when the caller says the file was expected to be
            // transcoded; the monitor log below is sent either way.
            if (isTranscoded) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_not_cached);
            }
            // The first URL, or an empty string for a null or empty list, identifies the image in
            // the monitor log.
            BaseImageManager.getInstance(context).sendMonitorLog(fileMd5, CollectionUtils.isEmpty(urlList) ? "" : urlList.get(0), localFile, isTranscoded, false, 1);
            return 1;
        } else {
            // 是否直接native转码
            boolean nativeTranscode = false;
            // 取awebp文件的大小，如果不超过阈值，则直接使用native转码
            long threShold = ImageSettingsHelper.getInstance().getAwebpNativeConvertSizeLimit();
            // A limit of zero or less turns native transcoding off. Example: with a limit of
            // 2,000,000 bytes, a 1,500,000-byte file is transcoded locally, while a 3,000,000-byte
            // file goes to the download path if its URL converts.
            if (threShold > 0 && localFile.length() <= threShold) {
                nativeTranscode = true;
            }

            String gifUrl = null;
            if (!CollectionUtils.isEmpty(urlList)) {
                // Only the first URL decides whether a GIF URL exists; saveToSdcardByDownload
                // scans the whole list again for a cached GIF.
                gifUrl = convertToGifUrl(urlList.get(0));
            }
            // Native transcoding is also the fallback when the first URL has no GIF form, so a
            // valid local file always has a path to follow.
            if (nativeTranscode || StringUtils.isEmpty(gifUrl)) {
                saveToSdcardByTranscode(context, fileMd5, localFile, isShowToast);
            } else {
                saveToSdcardByDownload(context, gifUrl, urlList, isShowToast);
            }

            return 0;
        }
    }

    /**
     * Single-URL convenience overload; the cache key is passed through as the fileMd5 that names
     * the output GIF.
     */
    public int saveAwebpToGif(Context context, String cacheKey, String url, File localFile, boolean isTranscoded, boolean isShowToast) {
        List<String> urlList = new ArrayList<>();
        urlList.add(url);
        return saveAwebpToGif(context, cacheKey, urlList, localFile, isTranscoded, isShowToast);
    }

    // 保存方式：转码
    private void saveToSdcardByTranscode(final Context context, final String fileMd5, final File localFile, final boolean isShowToast) {
        // On API 23 and above, a context that is not an Activity makes this method do nothing: no
        // transcode, toast or log.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context instanceof Activity) {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity) context, permissions,
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                // Writability is checked only after permission is granted, since
                                // the result depends on the grant.
                                boolean b = BaseImageManager.isSdcardWritable();
                                if (!b) {
                                    UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_sdcard_unavail);
                                    // Duration and GIF size are logged as 0 because no transcoding
                                    // has started.
                                    uploadLog(localFile.getPath(), false, 0, localFile.length(), 0, TRANSCODE_WAY_NATIVE, 0, "sdcard can not write");
                                } else {
                                    Runnable r = new Runnable() {
                                        public void run() {
                                            trancodeImageAndSave(context, fileMd5, localFile, isShowToast);
                                        }
                                    };
                                    // Decoding and encoding run off the calling thread so that the
                                    // permission callback returns at once.
                                    new ThreadPlus(r, "savePic", true).start();
                                }
                            }

                            @Override
                            public void onDenied(String permission) {

                            }
                        });
            }
        } else {
            // Below API 23 no runtime permission is requested, and the transcode starts
            // synchronously on the caller's thread.
            trancodeImageAndSave(context, fileMd5, localFile, isShowToast);
        }
    }

    // 保存方式：下载
    private void saveToSdcardByDownload(final Context context, final String url, List<String> urlList, final boolean isShowToast) {
        // begin timing cost
        final long startTime = SystemClock.elapsedRealtime();
        // Guards the scan below; the empty-list case is logged with the list's string form for
        // diagnosis.
        if (urlList == null || urlList.size() == 0) {
            UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_failed);
            uploadLog("", false, SystemClock.elapsedRealtime() - startTime, 0, 0, TRANSCODE_WAY_NETWORK, 0, "saveToSdcardByDownload faild, invalid urlList:" + urlList);
            return;
        }
        // Looks for a GIF rendition of any listed URL already in Fresco's disk cache and copies
        // the first hit without downloading. The scan stops at a URL with no GIF form or at an
        // equivalent-host URL. A cache hit returns without calling uploadLog.
        for (String url0 : urlList) {
            String gifUrl0 = convertToGifUrl(url0);
            if (StringUtils.isEmpty(gifUrl0)) {
                break;
            }
            File cacheFile = FrescoUtils.getCachedImageOnDisk(Uri.parse(gifUrl0));
            if (cacheFile != null && cacheFile.exists()) {
                // The MD5 of the GIF URL is the key passed for naming the saved copy, so each URL
                // variant keys its own output.
                final String md5 = DigestUtils.md5Hex(gifUrl0);
                BaseImageManager.getInstance(context).saveFrescoCacheToSdcard(context, md5, gifUrl0, true, true);
                return;
            }
            // 等价域名的图片不再检查后续url
            if (ImageUtils.isEquivalentHostTTImgUrl(gifUrl0)) {
                break;
            }
        }
        // Same permission pattern as saveToSdcardByTranscode; a non-Activity context on API 23 and
        // above ends the request silently.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context instanceof Activity) {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity) context, permissions,
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                boolean b = BaseImageManager.isSdcardWritable();
                                if (!b) {
                                    UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_sdcard_unavail);
                                    // The logged duration runs from before the cache scan, so it
                                    // includes the time spent waiting for the permission grant.
                                    uploadLog(url, false, SystemClock.elapsedRealtime() - startTime, 0, 0, TRANSCODE_WAY_NETWORK, 0, "sdcard can not write");
                                } else {
                                    Runnable r = new Runnable() {
                                        public void run() {
                                            // The download always uses the GIF URL derived from
                                            // the first list entry, not a later URL from the scan.
                                            downloadImageAndSave(startTime, context, url, isShowToast);
                                        }
                                    };
                                    new ThreadPlus(r, "savePic", true).start();
                                }
                            }

                            @Override
                            public void onDenied(String permission) {

                            }
                        });
            }
        } else {
            downloadImageAndSave(startTime, context, url, isShowToast);
        }
    }

    // 使用native方式转码
    private void trancodeImageAndSave(final Context context, final String fileMd5, final File localFile, final boolean isShowToast) {
        // begin timing cost
        final long startTime = SystemClock.elapsedRealtime();
        // check cache
        String filename = fileMd5 + ".gif";
        // The output is named "<fileMd5>.gif" in the shared download directory. The separator
        // check avoids a doubled slash, for example "dir/" plus "x.gif" gives "dir/x.gif".
        String downloadDir = BaseImageManager.getInstance(context).getDownloadDir();
        String filepath;
        if (downloadDir.endsWith("/")) {
            filepath = downloadDir + filename;
        } else {
            filepath = downloadDir + "/" + filename;
        }
        final String filepathFinal = filepath;
        final File targetFile = new File(filepath);
        // An existing non-empty GIF with the same name counts as already saved: no decode happens
        // and nothing is logged, and only the optional toast is shown.
        if (targetFile.exists() && targetFile.isFile() && targetFile.length() > 0) {
            if (isShowToast) {
                UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_successful);
            }
            return;
        }
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving decode memory;
        // transparency is lost, and GIF frames carry none here.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(localFile))
                .setImageDecodeOptions(ImageDecodeOptions.newBuilder()
                        .setBitmapConfig(Bitmap.Config.RGB_565)
                        .build())
                .build();
        // CallerThreadExecutor runs the callbacks on whichever thread delivers the result, so the
        // encoding below runs on that thread.
        Fresco.getImagePipeline()
                .fetchDecodedImage(imageRequest, null)
                .subscribe(
                        new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                            @Override
                            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                CloseableReference<CloseableImage> closeableReference = dataSource.getResult();
                                if (closeableReference != null) {
                                    CloseableImage image = closeableReference.get();
                                    // The decoded local awebp is expected to come back as an
                                    // animated result.
                                    final CloseableAnimatedImage animatedImageResult = (CloseableAnimatedImage) image;
                                    AnimatedImage animatedImage = animatedImageResult.getImage();
                                    if(animatedImage == null) {
                                        uploadLog(localFile.getPath(), false, SystemClock.elapsedRealtime() - startTime, localFile.length(), 0, TRANSCODE_WAY_NATIVE, 0, "onNewResultImpl animatedImage is null");
                                        // Each early return releases the decoded reference, so the
                                        // cached image is not held.
                                        CloseableReference.closeSafely(closeableReference);
                                        return;
                                    }
                                    int w = animatedImage.getWidth();
                                    int h = animatedImage.getHeight();
                                    // An image with no frames or non-positive size cannot be
                                    // encoded, because the encoder size and the frame bitmap come
                                    // from these values.
                                    if(animatedImage.getFrameCount() <= 0 || w <= 0 || h <= 0) {
                                        uploadLog(localFile.getPath(), false, SystemClock.elapsedRealtime() - startTime, localFile.length(), 0, TRANSCODE_WAY_NATIVE, 0, "onNewResultImpl invalid animatedImage frameCount:" + animatedImage.getFrameCount() + " w:" + w + " h:" + h);
                                        CloseableReference.closeSafely(closeableReference);
                                        return;
                                    }
                                    AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                                    encoder.setSize(w, h);
                                    encoder.setRepeat(0);
                                    BufferedOutputStream bos = null;
                                    try {
                                        // Any existing file is replaced, because only empty or
                                        // non-regular files reach this point after the cache check
                                        // above.
                                        if(targetFile.exists()){
                                            targetFile.delete();
                                        }
                                        targetFile.createNewFile();
                                        bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                                        encoder.start(bos);
                                        // One bitmap is reused for every frame: each frame is
                                        // drawn over it and then passed to the encoder before the
                                        // next frame is drawn.
                                        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                                        // The drawable's animation backend renders complete
                                        // frames, including any blending with earlier frames,
                                        // which the encoder needs.
                                        AnimatedDrawable2 animatedDrawable = (AnimatedDrawable2) Fresco.getImagePipelineFactory().getAnimatedDrawableFactory(context).createDrawable(animatedImageResult);
                                        if (animatedDrawable == null) {
                                            uploadLog(localFile.getPath(), false, SystemClock.elapsedRealtime() - startTime, localFile.length(), 0, TRANSCODE_WAY_NATIVE, 0, "onNewResultImpl invalid animatedDrawable:" + animatedDrawable);
                                            // Returns inside the try still run the finally block,
                                            // so the stream and image references are closed after
                                            // the partial file is deleted.
                                            targetFile.delete();
                                            return;
                                        }
                                        AnimationBackend animationBackend = animatedDrawable.getAnimationBackend();
                                        if (animationBackend == null || animationBackend.getFrameCount() <= 0) {
                                            uploadLog(localFile.getPath(), false, SystemClock.elapsedRealtime() - startTime, localFile.length(), 0, TRANSCODE_WAY_NATIVE, 0, "onNewResultImpl invalid animationBackend:" + animationBackend);
                                            targetFile.delete();
                                            return;
                                        }
                                        // The loop count and each frame's delay come from the
                                        // decoded image, while the pixels come from the backend.
                                        // Example: three frames of 100 ms give three GIF frames of
                                        // 100 ms each.
                                        int size = animatedImage.getFrameCount();
                                        for (int index = 0; index < size; ++index) {
                                            // A fresh Canvas wraps the shared bitmap; drawFrame
                                            // paints frame index onto it.
                                            Canvas canvas = new Canvas(bitmap);
                                            animationBackend.drawFrame(null, canvas, index);
                                            encoder.addFrame(bitmap, animatedImage.getFrame(index).getDurationMs());
                                        }
                                        // Backend caches and the bitmap are released before finish
                                        // writes the GIF trailer.
                                        animationBackend.clear();
                                        bitmap.recycle();
                                        encoder.finish();
                                    } catch (Exception e) {
                                        // Any failure during encoding deletes the partial GIF, so
                                        // a later call does not mistake it for a finished file
                                        // under the cache check.
                                        targetFile.delete();
                                        UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.toast_download_failed);
                                        uploadLog(localFile.getPath(), false, SystemClock.elapsedRealtime() - startTime, localFile.length(), 0, TRANSCODE_WAY_NATIVE, 0, "onNewResultImpl encode excep:" + e);
                                        return;
                                    } finally {
                                        if (bos != null) {
                                            try {
                                                bos.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        animatedImageResult.close();
                                        CloseableReference.closeSafely(closeableReference);
                                    }
                                    // Reached only when encoding completed, because every failure
                                    // branch above returns.
                                    ToolUtils.addImageMedia(context, filepathFinal);
                                    if (isShowToast) {
                                        UIUtils.displayToastWithIcon(context, R.drawable.doneicon_popup_textpage, R.string.toast_download_successful);
                                    }

                                    // normal end
                                    uploadLog(localFile.getPath(), true, SystemClock.elapsedRealtime() - startTime, localFile.length(), targetFile.length(), TRANSCODE_WAY_NATIVE, 0, "");
                                } else {
                                    // A null result from the data source is logged as a fetch
                                    // failure, separately from onFailureImpl.
                                    uploadLog(localFile.getPath(), false, SystemClock.elapsedRealtime() - startTime, localFile.length(), 0, TRANSCODE_WAY_NATIVE, 0, "fetchDecodedImage fail");
                                }
                            }

                            @Override
                            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                uploadLog(localFile.getPath(), false, SystemClock.elapsedRealtime() - startTime, localFile.length(), 0, TRANSCODE_WAY_NATIVE, 0, "onFailureImpl");
                            }
                        },
                        CallerThreadExecutor.getInstance());
    }

    // 使用网络下载方式
    private void downloadImageAndSave(final long startTime, final Context context, final String url, final boolean isShowToast) {
        // Lets Fresco download the GIF URL into its disk cache, then copies the cached file to
        // external storage through BaseImageManager.
        FrescoUtils.downLoadImage(Uri.parse(url), new BaseDataSubscriber() {
            @Override
            protected void onNewResultImpl(DataSource dataSource) {
                //end timing
                long timeCost = SystemClock.elapsedRealtime() - startTime;
                File file = FrescoUtils.getCachedImageOnDisk(Uri.parse(url));
                int errCode;
                // 200 stands for a request with no failure cause; otherwise NetUtils maps the
                // throwable to an error code.
                if (dataSource.getFailureCause() == null) {
                    errCode = 200;
                } else {
                    errCode = NetUtils.checkHttpRequestException(dataSource.getFailureCause(), null);
                }
                // The file is read back from the disk cache by URI, so a download that never
                // reached disk is logged as a failure even on a new result.
                if (file != null && file.exists()) {
                    String md5 = DigestUtils.md5Hex(url);
                    BaseImageManager.getInstance(context).saveFileToSdCard(context, file, md5, url, false, true, isShowToast);
                    //normal end
                    uploadLog(url, true, timeCost, 0, file.length(), TRANSCODE_WAY_NETWORK, errCode, "");
                } else {
                    uploadLog(url, false, timeCost, 0, 0, TRANSCODE_WAY_NETWORK, errCode, "can not find fresco cache after download");
                }
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                //end timing
                long timeCost = SystemClock.elapsedRealtime() - startTime;
                // A null source or a missing cause is logged with error code 0.
                if (dataSource == null || dataSource.getFailureCause() == null) {
                    uploadLog(url, false, timeCost, 0, 0, TRANSCODE_WAY_NETWORK, 0, "onFailureImpl");
                } else {
                    int errCode = NetUtils.checkHttpRequestException(dataSource.getFailureCause(), null);
                    uploadLog(url, false, timeCost, 0, 0, TRANSCODE_WAY_NETWORK, errCode, "onFailureImpl->" + dataSource.getFailureCause());
                }
            }
        });
    }

    /**
     * Collects the non-empty URLs of the download image info decoded from the URI, keeping their
     * order. The result is never null: a URI or bean that fails to parse gives an empty list.
     */
    public static List<String> getImageUrlListByEncodedUri(Uri uri) {
        List<String> urlList = new ArrayList<>();
        EncodeArticleImageUri encodeArticleImageUri = EncodeArticleImageUri.parseFromUri(uri, false);
        if (encodeArticleImageUri == null) {
            return urlList;
        }

        ImageInfoBean imageInfoBean = encodeArticleImageUri.parseDownloadImageInfoBean();
        if (imageInfoBean == null || imageInfoBean.imageUrlList == null) {
            return urlList;
        }
        for (ImageUrlInfo p : imageInfoBean.imageUrlList) {
            if (!TextUtils.isEmpty(p.mUrl)) {
                urlList.add(p.mUrl);
            }
        }
        return urlList;
    }

    /**
     * gif图：转换成gif的对应url
     * 转换拼接规则：
     * 1、thumb和large图url: 去掉第一段路径，最后一段去掉webp/awebp后缀，并在url后拼接：~tplv-tt-syncrs:640:0.gif
     * 2、details图url: 只处理 details/{v0|v1}/w640/... 的形式，去掉前三段路径，最后一段去掉webp/awebp后缀，并拼接 ~tplv-tt-syncrs:640:0.gif
     * 3、其它url不转换，返回null
     */
    private static String convertToGifUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Uri uri = Uri.parse(url);
        List<String> paths = uri.getPathSegments();
        if (paths == null || paths.size() < 2) {
            return null;
        }
        String base = uri.getScheme() + "://" + uri.getHost();
        String host = paths.get(0);
        // The suffix is stripped at the first ".webp" or ".awebp" in the name, so "a.webp.webp"
        // becomes "a".
        String lastSegment = uri.getLastPathSegment();
        // 去除webp/awebp后缀
        if (!TextUtils.isEmpty(lastSegment)) {
            if (lastSegment.endsWith(".webp")) {
                lastSegment = lastSegment.substring(0, lastSegment.indexOf(".webp"));
            } else if (lastSegment.endsWith(".awebp")) {
                lastSegment = lastSegment.substring(0, lastSegment.indexOf(".awebp"));
            }
        }
        final StringBuffer resultUrl = new StringBuffer();
        // The switch is on the first path segment, which picks the rewrite rule.
        switch (host) {
            // 处理thumb和large图的url
            case "thumb":
            case "large":
                if (paths.size() < 2) {
                    break;
                }
                resultUrl.append(base);
                for (int i = 1; i < paths.size(); i++) {
                    if (i == paths.size() - 1) {
                        // 使用去掉后缀的文件名
                        resultUrl.append("/").append(lastSegment);
                    } else {
                        resultUrl.append("/").append(paths.get(i));
                    }
                }
                resultUrl.append(GIF_URL_SUFFIX);
                break;
            // 处理details图的url
            case "details":
                // A details URL needs the type, version, width and at least one more segment, for
                // example details/v0/w640/name.
                if (paths.size() < 4) {
                    break;
                }
                // Only the w640 width with version v0 or v1 is rewritten; any other details URL
                // leaves the buffer empty.
                if (!"w640".equals(paths.get(2)) || (!"v0".equals(paths.get(1)) && !"v1".equals(paths.get(1)))) {
                    break;
                }
                resultUrl.append(base);
                for (int i = 3; i < paths.size(); i++) {
                    if (i == paths.size() - 1) {
                        // 使用去掉后缀的文件名
                        resultUrl.append("/").append(lastSegment);
                    } else {
                        resultUrl.append("/").append(paths.get(i));
                    }
                }
                resultUrl.append(GIF_URL_SUFFIX);
                break;
            default:
                break;
        }
        // An empty buffer means no case appended anything, which is reported as null so that
        // callers fall back or stop scanning.
        if (resultUrl.length() <= 0) {
            return null;
        }
        return resultUrl.toString();
    }

    /**
     * Builds a fixed-key JSON payload and sends it as a "convert_awebp" event, with success
     * encoded as 1 or 0. If a put throws, the event is still sent with the keys set so far.
     */
    private void uploadLog(String url, boolean success, long duration, long awebpLength, long gifLength, String transcodeWay, int errorCode, String error) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url", url);
            obj.put("success", success ? 1 : 0);
            obj.put("duration", duration);
            obj.put("awebp_length", awebpLength);
            obj.put("gif_length", gifLength);
            obj.put("transcode_way", transcodeWay);
            obj.put("error_code", errorCode);
            obj.put("error_info", error);
        } catch (JSONException e) {
            //cmmon exception, nothing to do
        }
        AppLogNewUtils.onEventV3("convert_awebp", obj);
    }
}
