/*
 * Downloads an image into an image manager's cache directories, either on a background thread or
 * inline. The ImageInfo entry point first looks for the key in both the SD-card and the internal
 * cache paths. Only when neither file exists and the network is up does it fetch, going through
 * the overloads. These turn the uri and url list into ImageUrlInfo entries for
 * downloadImageWithRetry. That method walks the urls and calls RetrofitUtils.downloadFile for each
 * one. It reports samples and results to AppLog, adds the saved bytes to a shared AtomicLong, and
 * moves to the next url only after a network-type error.
 */
package com.bytedance.android.util;

import android.content.Context;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;
import com.bytedance.frameworks.runtime.decouplingframework.ServiceManager;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.services.app.common.context.api.AppCommonContext;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.util.NetUtils;
import com.ss.android.http.legacy.message.BasicNameValuePair;
import com.ss.android.image.BaseImageManager;
import com.ss.android.image.model.ImageInfo;
import com.ss.android.image.model.ImageUrlInfo;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class ImageDownLoad {

	private static final String TAG = "com.bytedance.android.util.download.Image";

	/**
	 * 20971520 bytes is 20 × 1024 × 1024, that is 20 MiB. It is also used when a caller passes a
	 * cap of zero or less.
	 */
	private static final int MAX_IMAGE_SIZE = 20971520;

	public static void downloadImageAsync(Context context, ImageInfo imageInfo, BaseImageManager imageManager,
										  boolean copyToSDCard, AtomicLong downloadSize) {
		if (imageInfo == null || imageManager == null) {
			return;
		}
		// The thread captures only the application context, so a passed Activity is not held
		// during the download. A null context stays null.
		final Context appContext = context != null ? context.getApplicationContext() : null;
		new ThreadPlus(false) {
			@Override
			public void run() {
				downloadImage(appContext, imageInfo, imageManager, copyToSDCard, downloadSize);
			}
		}.start();
	}

	public static void downloadImage(Context context, ImageInfo imageInfo, BaseImageManager imageManager, boolean copyToSDCard,
									 AtomicLong downloadSize) {
		if (imageInfo == null || imageManager == null) {
			return;
		}
		try {
			boolean isCached = false;

			String key = imageInfo.mKey;
			String path = imageManager.getImagePath(key);
			String internalPath = imageManager.getInternalImagePath(key);

			File imageFile = new File(path);
			File internalImageFile = new File(internalPath);

			// Either cached copy counts as a hit. With copyToSDCard set, the manager is still
			// asked to copy the cached file out, and nothing is downloaded.
			if (imageFile.isFile() || internalImageFile.isFile()) {
				isCached = true;
				if (copyToSDCard) {
					imageManager.saveCacheToSdcard(context, key, imageInfo.mUri);
				}
			}

			boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(context);
			// A cache miss with no network does nothing and reports nothing.
			if (!isCached && isNetworkAvailable) {
				String dir = imageManager.getImageDir(key);
				String name = imageManager.getImageName(key);
				String internalDir = imageManager.getInternalImageDir(key);
				// A null context is passed, so the retry method looks one up through
				// ServiceManager. The directories and the file name all come from the image
				// manager for this key.
				downloadImage(null, MAX_IMAGE_SIZE, imageInfo.mUri, imageInfo.mUrlList, dir, internalDir, name, null, null, downloadSize);
				if (copyToSDCard) {
					imageManager.saveCacheToSdcard(context, key, imageInfo.mUri);
				}
			}
		} catch (Throwable t) {
			// Every failure is only logged, including errors rethrown by the retry loop, so this
			// method never throws.
			Logger.d(TAG, t.getMessage());
		}
	}

	public static boolean downloadImage(Context context, int maxImageSize, String uri, String urlList, String dir,
										String internalDir, String name, IDownloadPublisher<String> publisher,
										TaskInfo taskInfo, AtomicLong downloadSize) throws Throwable {
		// Forwards name in both the name and the md5 positions of the fuller overload.
		return downloadImage(context, maxImageSize, uri, urlList, dir, internalDir, name, publisher, name, taskInfo, downloadSize);
	}

	public static boolean downloadImage(Context context, int maxImageSize, final String uri, String urlList, String dir,
										String internalDir, String name, IDownloadPublisher<String> publisher, 
										String md5, TaskInfo taskInfo, AtomicLong downloadSize) throws Throwable {
		// ImageInfo.extractImageUrlList builds the ImageUrlInfo entries from uri and urlList. A
		// null or empty result makes the retry method return false at once.
		return downloadImageWithRetry(context, maxImageSize, uri, ImageInfo.extractImageUrlList(uri, urlList), dir,
				internalDir, name, publisher, md5, taskInfo, downloadSize);
	}

	public static boolean downloadImageWithRetry(Context context, int maxImageSize, final String uri,
												 List<ImageUrlInfo> urlList, String dir, String internalDir,
												 String name, IDownloadPublisher<String> publisher,
												 String md5, TaskInfo taskInfo, AtomicLong downloadSize)
			throws Throwable {
		// A cap of zero or less falls back to the default; for example, 0 becomes 20971520.
		int realMaxSize = maxImageSize <= 0 ? MAX_IMAGE_SIZE : maxImageSize;
		if (urlList == null || urlList.isEmpty()) {
			return false;
		}

		int tryTime = 0;
		// A missing context is fetched from the AppCommonContext service. If that service is
		// absent too, context stays null, and the network checks and network-type reports below
		// are skipped.
		if (context == null) {
			AppCommonContext appCommonContext = ServiceManager.getService(AppCommonContext.class);
			if (appCommonContext != null) {
				context = appCommonContext.getContext();
			}
		}
		for (ImageUrlInfo imageUrlInfo : urlList) {
			if (imageUrlInfo == null) {
				continue;
			}
			String url = imageUrlInfo.mUrl;
			if (StringUtils.isEmpty(url)) {
				continue;
			}

			// Null entries and empty urls are skipped without being counted, so tryTime counts
			// only real attempts. A fourth usable url returns false before it is tried.
			tryTime++;
            if (tryTime > 3) { // try three times at most
                return false;
            }
            
            if (Logger.debug()) {
                Logger.v(TAG, "try image: " + uri + " " + url);
            }
            
			boolean doRetry = true;
			boolean isSuccess = false;
			Throwable error = null;
			// These one-element arrays act as out-parameters that downloadFile can fill with a
			// message and a size.
			String[] messageHolder = new String[1];
			int[] sizeHolder = new int[1];
			long startTime = 0;
			try {
                startTime = System.currentTimeMillis();
                // With a null context the download is attempted without a connectivity check. With
                // a context and no network, the method returns false without trying the other
                // urls.
                if (context == null || NetworkUtils.isNetworkAvailable(context)) {
                    // Each url's own name/value pairs are copied into Retrofit Header objects. A
                    // url without any gets an empty list.
                    List<Header> headers = new LinkedList<>();
                    if (imageUrlInfo.mHeaders != null && !imageUrlInfo.mHeaders.isEmpty()) {
                        for (BasicNameValuePair nameValuePair : imageUrlInfo.mHeaders) {
                            headers.add(new Header(nameValuePair.getName(), nameValuePair.getValue()));
                        }
                    }
                    doRetry = true;
                    isSuccess = RetrofitUtils.downloadFile(realMaxSize, url, dir, internalDir, name, publisher, md5, taskInfo, headers, messageHolder, sizeHolder);
                    long duration = System.currentTimeMillis() - startTime;
                    if (isSuccess) {                    	
                    	try {
	                    	File file = new File(dir, name);	                    	
	                    	// Only dir/name is measured. If no file is there, neither downloadSize
	                    	// nor sizeHolder changes.
	                    	if (file.isFile()) {
	                    		long fileLen = file.length();
	                    		if (fileLen > 0) {
	                    			try {
	                    				// A null downloadSize throws here. The catch just below
	                    				// swallows it, which also skips filling in sizeHolder.
	                    				downloadSize.addAndGet(fileLen);
	                    				// The file length replaces the size only when downloadFile
	                    				// reported none and the length fits in an int.
	                    				if (sizeHolder[0] <= 0 && fileLen < Integer.MAX_VALUE) {
	                    					sizeHolder[0] = (int)fileLen;
	                    				}
	                    			} catch (Exception ex) {
	                    				;
	                    			}
	                    		}
	                    	}
                    	} catch (Exception e) {
                    		
                    	}
                    	
                        AppLog.onImageSample(url, duration, sizeHolder[0], 200, messageHolder[0], null);
                        AppLog.onImageSuccess();
                        // With a context, about 30% of successes (nextInt values 0 to 2) go on to
                        // report the network type, and the rest return here. With no context,
                        // networkType stays 0, so the method returns at the next check.
                        if (context != null && !(new Random().nextInt(10) < 3)) {
                            return isSuccess;
                        }
                        int networkType = 0;
                        if (context != null) {
                            networkType = NetworkUtils.getNetworkType(context).getValue();
                        }
                        if (networkType == 0) {
                            return isSuccess;
                        }
                        AppLog.onImageSample(url, networkType, duration);
                        return isSuccess;
                    } else {
                        // A cancelled task returns false without a sample. Any other failure is
                        // sampled with status 1 and returns false, without trying further urls.
                        if (taskInfo != null && taskInfo.isCanceled()) {
                            return isSuccess;
                        }
                        AppLog.onImageSample(url, duration, sizeHolder[0], 1, messageHolder[0], null);
                        return isSuccess;
                    }
                } else {
                    return false;
                }
			} catch (Throwable throwable) {
				// Only throwables reach the retry decision below; every normal outcome has already
				// returned inside the try.
				error = throwable;
			}
            if (error != null) {
                long duration = System.currentTimeMillis() - startTime;
                // The status code from NetUtils.checkHttpRequestException and the text in
                // messageHolder go into the failure sample.
                int statusCode = NetUtils.checkHttpRequestException(error, messageHolder);
                AppLog.onImageSample(url, duration, sizeHolder[0], statusCode, messageHolder[0], error);
                //网络错误, 重试
                if (!(error instanceof SocketException || error instanceof IOException ||
                    error instanceof SocketTimeoutException ||
                    error instanceof HttpResponseException)) {
                    doRetry = false;
				}
                // Errors outside those four types, such as a RuntimeException, are rethrown and
                // end the loop. SocketException and SocketTimeoutException are themselves
                // IOException subclasses.
                if (!doRetry) {
					throw error;
				}
				// Without a context, a network error ends the loop with false instead of trying
				// the next url.
				if (context == null) {
					return false;
				}
				AppLog.onImageFailure();
				// Losing connectivity also ends the loop. Control moves on to the next url only
				// while still connected.
				if (!NetworkUtils.isNetworkAvailable(context)) {
					return false;
				}
				NetworkUtils.NetworkType type = NetworkUtils.getNetworkType(context);
				// A null or NONE network type is reported as 0.
				AppLog.onImageFailure(url, type != null && type != NetworkUtils.NetworkType.NONE ? type.getValue() : 0, statusCode);
				Logger.v(TAG, "failed to load image: " + url + " " + error);
			}
		}
		// Reached when every entry was null or had an empty url, or when the last url tried failed
		// with a retryable error.
		return false;
	}

}
