/*
 * Groups helpers for an article app: a cached screen size, a night-mode color filter, loading URLs
 * into a WebView with an optional Referer header, and mapping network exceptions to numeric error
 * codes and then to string resources. It also launches gallery or camera pickers behind runtime
 * permission requests, resolves picked image URIs to file paths, and runs layout and color checks.
 * The only shared mutable state is the cached display size, filled by the first getEquipmentWidth
 * or getEquipmentHeight call. checkApiException and getApiErrorStringRes are meant to be chained,
 * with the first one's code used as the key for the second.
 */
package com.bytedance.article.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.bytedance.common.util.HoneyCombMR2V13Compat;
import com.bytedance.common.util.JellyBeanV16Compat;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.UIUtils;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.ttnet.config.AppConfig;
import com.ss.android.common.AppConsts;
import com.ss.android.common.R;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.app.permission.PermissionsResultAction;
import com.ss.android.common.util.LoadUrlUtils;
import com.ss.android.common.util.UriParser;
import com.ss.android.newmedia.webview.SSWebView;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;

public class TTUtils {

    private static final String TAG = "TTUtils";
    /**
     * Exclusive upper bound on the Euclidean RGB distance that isColorSimilar still counts as
     * similar.
     */
    private static final double COLOR_MAX = 120;
    /**
     * Set once by initDeviceData; after that the cached sizes are not refreshed, so later
     * rotations or display changes are not reflected.
     */
    private static boolean deviceDataInited = false;
    private static int displayMetricsHeightPixels;
    private static int displayMetricsWidthPixels;
    static final float CF_bright = 0.0f;
    static final float CF_contr = 0.5f;
    /**
     * Color matrix that multiplies R, G and B by 0.5 with no offset and keeps alpha unchanged,
     * halving the brightness of every pixel; for example (200, 100, 50) becomes (100, 50, 25). One
     * shared instance is returned by getNightColorFilter.
     */
    protected static
    final ColorFilter mNightColorFilter = new ColorMatrixColorFilter(new float[]{
            CF_contr, CF_bright, CF_bright, 0, 0,
            CF_bright, CF_contr, CF_bright, 0, 0,
            CF_bright, CF_bright, CF_contr, 0, 0,
            CF_bright, CF_bright, CF_bright, 1, 0});

    /**
     * Reads the default display's metrics, stores them as if the device were in its natural
     * orientation, and then marks the cache as filled.
     */
    public static void initDeviceData(Context context){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int mOrientation = windowManager.getDefaultDisplay().getOrientation();
        // Metrics follow the current rotation, so at 90 or 270 degrees the axes are swapped back:
        // a landscape reading of 1920x1080 is stored as width 1080 and height 1920.
        if (mOrientation == Surface.ROTATION_90 ||
                mOrientation == Surface.ROTATION_270) {
            displayMetricsWidthPixels = displayMetrics.heightPixels;
            displayMetricsHeightPixels = displayMetrics.widthPixels;
        }else{
            displayMetricsWidthPixels = displayMetrics.widthPixels;
            displayMetricsHeightPixels = displayMetrics.heightPixels;
        }
        deviceDataInited = true;
    }

    /**
     * Fills the cache on first use, which is the only time the context is read. getEquipmentHeight
     * works the same way.
     */
    public static int getEquipmentWidth(Context context){
        if(!deviceDataInited){
            initDeviceData(context);
        }
        return displayMetricsWidthPixels;
    }

    public static int getEquipmentHeight(Context context){
        if(!deviceDataInited){
            initDeviceData(context);
        }
        return displayMetricsHeightPixels;
    }

    public static ColorFilter getNightColorFilter() {
        return mNightColorFilter;
    }

    public static boolean isHttpUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        } else {
            return url.startsWith("http://") || url.startsWith("https://");
        }
    }

    /**
     * Sends the app's default Referer when the URL is http or https.
     */
    public static void loadWebViewUrl(String url, WebView webView) {
        loadWebViewUrl(url, webView, null, true);
    }

    /**
     * A Referer is only sent for http and https URLs. For those, a missing referer is replaced by
     * AppConsts.http_refer when defaultRefer is true; any other scheme has its referer dropped.
     * The header map may end up empty, which the three-argument overload treats as no headers.
     */
    public static void loadWebViewUrl(String url, WebView webView, String referer,
            boolean defaultRefer) {
        if (webView == null || StringUtils.isEmpty(url)) {
            return;
        }
        boolean http = isHttpUrl(url);
        if (http) {
            if (defaultRefer && StringUtils.isEmpty(referer)) {
                // 设置一个默认引用
                referer = AppConsts.http_refer;
            }
        } else {
            referer = null;
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        if (!StringUtils.isEmpty(referer)) {
            // 设置引用
            headers.put("Referer", referer);
        }
        loadWebViewUrl(url, webView, headers);
    }

    /**
     * A null WebView or an empty URL makes this a silent no-op.
     */
    public static void loadWebViewUrl(String url, WebView webView, HashMap<String, String> headers) {
        if (webView == null || StringUtils.isEmpty(url)) {
            return;
        }
        boolean http = isHttpUrl(url);
        Context context = webView.getContext();
        // step.1
        if (!(webView instanceof SSWebView)) {
            // 如果不是SSWebView,给它过滤一下
            // 这里只针对Http Url进行过滤
            if (http && context != null) {
                // Only plain WebViews get their http URLs passed through the app's URL filter;
                // SSWebView instances load the URL unchanged here.
                url = AppConfig.getInstance(context).filterUrlOnUIThread(url);
            }
        }
        // step.2
        if (headers == null || headers.isEmpty()) {
            // With no headers the load goes through LoadUrlUtils; otherwise the WebView's own
            // loadUrl is called with the header map.
            LoadUrlUtils.loadUrl(webView, url);
        } else {
            webView.loadUrl(url, headers);
        }
    }


    /**
     * Maps a failure to the numeric code that getApiErrorStringRes turns into a message, logging
     * the less common cases.
     */
    public static int checkApiException(Context context, Throwable info) {
        final int err;

        // Branch order matters: SocketException and SSLPeerUnverifiedException are IOException
        // subtypes, so they must be tested before the general IOException branch or they would be
        // reported as 15.
        if (info instanceof ConnectTimeoutException) {
            err = 13; // connect timeout
        } else if (info instanceof SocketTimeoutException) {
            err = 14; // network timeout
        } else if (info instanceof SocketException) {
            Logger.v(TAG, "api socket exception: " + info);
            err = 15; // network error
        } else if (info instanceof SSLPeerUnverifiedException) {
            err = 21; // ssl
            Logger.v(TAG, "api ssl exception: " + info);
        } else if (info instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) info).getStatusCode();
            // Only status 503 gets its own code; every other status from HttpResponseException
            // maps to 16.
            if(statusCode == 503) {
                err = 19; // service unavailable
            } else {
                err = 16; // server error
            }
            Logger.w(TAG, "server error: " + info);
        } else if (info instanceof IOException) {
            Logger.v(TAG, "api io exception: " + info);
            // Any other IOException gets the same code as a socket error.
            err = 15;
        } else {
            err = 18; // unknown
            Logger.w(TAG, "api exception: " + info);
        }

        // A network error (15) or timeout (14) becomes 12 when the device has no network at all,
        // so a socket timeout while offline returns 12. With a null context no check is made.
        if (context != null && (err == 15 || err == 14)) {
            // network exception and no network available

            if (!NetworkUtils.isNetworkAvailable(context)) {
                return 12; // 网络未连接
            }
        }

        return err;
    }

    /**
     * Turns an error code into a string resource id. Codes without a case, including 18 and 21
     * from checkApiException, fall through to the unknown-error string.
     */
    public static int getApiErrorStringRes(int err) {
        switch (err) {
            case 12:
                return R.string.ss_error_no_connections;

            case 13:
                return R.string.ss_error_connect_timeout;

            case 15:
                return R.string.ss_error_network_error;

            case 14:
                return R.string.ss_error_network_timeout;

            case 17:
                return R.string.ss_error_api_error;

            case 16:
                return R.string.ss_error_server_error;

            case 19:
                return R.string.ss_error_service_unavailable;

            default:
                return R.string.ss_error_unknown;
        }
    }

    /**
     * Asks for the storage write permission, then opens a system picker for any image type. The
     * result arrives, with the given request code, in onActivityResult of the fragment if one is
     * given, otherwise of the activity.
     */
    public static void startGalleryActivity(final Activity context,
                                            final Fragment fragment,
                                            final int requestCode) {
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(context,
                permissions, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        String sdState = Environment.getExternalStorageState();
                        // Without mounted external storage a toast is shown and no picker is
                        // started.
                        if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
                            UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.photo_error_no_sdcard);
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        try {
                            // Starting through the fragment routes the result to the fragment
                            // rather than to its host activity.
                            if (fragment != null) {
                                fragment.startActivityForResult(intent, requestCode);
                            } else {
                                context.startActivityForResult(intent, requestCode);
                            }
                        } catch (Exception e) {
                            // Reached when no app can handle the intent or the launch throws for
                            // another reason.
                            UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.photo_error_no_gallery);
                        }
                    }

                    // Denial is ignored: nothing is shown and no activity is started.
                    @Override
                    public void onDenied(String permission) {
                    }
                });
    }

    /**
     * Requests the camera and storage permissions, then starts the system camera with its output
     * set to dirPath/fileName. The caller reads that file when the result with requestCode
     * arrives.
     */
    public static void startCameraActivity(final Activity context,
                                           final Fragment fragment,
                                           final int requestCode,
                                           final String dirPath,
                                           final String fileName) {
        String permissions[] = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(context,
                permissions, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        String sdState = Environment.getExternalStorageState();
                        if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
                            UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.photo_error_no_sdcard);
                            return;
                        }
                        Intent intent = new Intent();
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Creates the target directory, including any parent directories, when it
                        // does not exist yet.
                        File captureFileDir = new File(dirPath);
                        if (!captureFileDir.exists())
                            captureFileDir.mkdirs();
                        File captureFile = new File(captureFileDir, fileName);
                        // The output URI comes from UriParser, built from the application context
                        // and the target file.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, UriParser.getFileUri(context.getApplicationContext(), captureFile));
                        try {
                            if (fragment != null) {
                                fragment.startActivityForResult(intent, requestCode);
                            } else {
                                context.startActivityForResult(intent, requestCode);
                            }
                        } catch (Exception e) {
                            UIUtils.displayToastWithIcon(context, R.drawable.close_popup_textpage, R.string.photo_error_no_camera);
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                    }
                });
    }

    /**
     * Returns the path for file URIs or URIs with no scheme, the full string for http URIs, and a
     * media store lookup result for content URIs. Null input or any other scheme, https included,
     * gives null.
     */
    public static String convertUriToPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (StringUtils.isEmpty(scheme) || "file".equals(scheme)) {
            return uri.getPath();
        } else if ("http".equals(scheme)) {
            return uri.toString();
        } else if ("content".equals(scheme)) {
            // The first attempt queries the URI itself for the DATA column. A null cursor or any
            // query error is swallowed by the catch, leaving imagePath empty.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            String imagePath = "";
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor.moveToFirst()) {
                    int columnIndex = 0;
                    imagePath = cursor.getString(columnIndex);
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Fallback for content URIs whose direct query gave nothing: the image is looked up by
            // id in the external images table.
            if (StringUtils.isEmpty(imagePath)) {
                //android 4.4
                cursor = null;
                try {
                    ContentResolver resolver = context.getContentResolver();
                    String segment = uri.getLastPathSegment();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !StringUtils.isEmpty(segment) &&
                            segment.contains(":")) {
                        // On KITKAT and later, a segment such as image:42 is reduced to 42, the
                        // part after the first colon, which is then used as the _ID.
                        segment = segment.split(":")[1];
                    }
                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn,
                            MediaStore.Images.Media._ID + "= ?", new String[]{segment}, null);
                    if (cursor.moveToFirst()) {
                        int columnIndex = 0;
                        imagePath = cursor.getString(columnIndex);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // For content URIs the result is an empty string, not null, when both lookups fail.
            return imagePath;
        }

        return null;
    }

    /**
     * Guesses whether notifications use the material look by comparing the app's
     * notification_title color resource with the text color of the NotificationTitle style. Only
     * API levels above 20 are checked. Anything older, a null context or any throwable gives
     * false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMaterialNotification(Context context) {
        if (Build.VERSION.SDK_INT > 20) {
            TypedArray appearance = null;
            try {
                if (context != null) {
                    int staticColor = context.getResources().getColor(R.color.notification_title);

                    appearance = context.obtainStyledAttributes(
                            R.style.NotificationTitle, new int[]{
                                    android.R.attr.textColor, android.R.attr.textSize}
                    );

                    // Index 0 is textColor, the first requested attribute; transparent is the
                    // fallback when it is not set.
                    int dynamicColor = appearance.getColor(
                            0, Color.TRANSPARENT);

                    if (isColorSimilar(staticColor, dynamicColor)) {
                        Logger.d(TAG, "similar color:" + staticColor + " " + dynamicColor);
                        // it's probably material design
                        return true;
                    }
                }
            } catch (Throwable t) {
                // no action
            } finally {
                // Once obtained, the TypedArray is recycled on every path, including the early
                // return.
                if (appearance != null)
                    try {
                        appearance.recycle();
                    } catch (Throwable e) {
                        // no action
                    }
            }
        }
        return false;
    }

    public static void setViewBackground(View v, Drawable bg) {
        JellyBeanV16Compat.setViewBackground(v, bg);
    }

    /**
     * True when the adapter holds more items than there are attached child views, for example 10
     * items with 4 children shown, or when the children together are wider than the list. Null
     * arguments give false.
     */
    public static boolean isRecycleViewCanScroll(RecyclerView recyclerView, RecyclerView.Adapter adapter){
        if(recyclerView == null ||adapter == null){
            return false;
        }
        return adapter.getItemCount() > recyclerView.getChildCount() || isChildWidthCountLTParentWidth(recyclerView);
    }

    /**
     * Sums the current widths of all direct children and returns true only when the sum is greater
     * than the parent's width. For example, three 400-pixel children in a 1080-pixel parent give
     * 1200 > 1080, so true. A null or empty group gives false.
     */
    public static boolean isChildWidthCountLTParentWidth(ViewGroup viewGroup){
        if (viewGroup == null || viewGroup.getChildCount() == 0) {
            return  false;
        }
        int childCount = viewGroup.getChildCount();
        int parentWidth = viewGroup.getWidth();
        int childWidthCount = 0;
        for (int i=0;i<childCount;i++){
            View view = viewGroup.getChildAt(i);
            childWidthCount+=view.getWidth();
        }
        return childWidthCount>parentWidth;
    }

    /**
     * Reads the display size through the compat helper, then applies the same resource thresholds
     * as the other overload.
     */
    public static boolean isLargeScreenPad(Display display, Context context) {
        Point displaySize = new Point();
        HoneyCombMR2V13Compat.getDisplaySize(display, displaySize);
        return isLargeScreenPad(context, displaySize.x, displaySize.y);
    }

    /**
     * Both dimensions must reach their minimum from dimension resources, in pixels. Width and
     * height are compared as passed, so the result depends on which axis the caller treats as
     * width.
     */
    public static boolean isLargeScreenPad(Context context, int displayWidth, int displayHeight) {
        Resources resources = context.getResources();
        int largePadMinWidth = resources.getDimensionPixelSize(R.dimen.large_pad_min_width);
        int largePadMinHeight = resources.getDimensionPixelSize(R.dimen.large_pad_min_height);

        return displayWidth >= largePadMinWidth && displayHeight >= largePadMinHeight;
    }

    /**
     * Two colors count as similar when their RGB distance is below COLOR_MAX; identical ints
     * return true right away.
     */
    public static boolean isColorSimilar(int color1, int color2) {
        if (color1 == color2) {
            return true;
        }

        // Alpha is forced to fully opaque before the channels are read.
        color1 |= 0xFF000000;
        color2 |= 0xFF000000;
        int r = Color.red(color1) - Color.red(color2);
        int g = Color.green(color1) - Color.green(color2);
        int b = Color.blue(color1) - Color.blue(color2);

        // Euclidean distance across the three channels. White against (200, 200, 200) differs by
        // 55 per channel, which gives about 95.3, below 120.
        double value = Math.sqrt(r * r + g * g + b * b);

        Logger.d(TAG, "value:" + value);

        return value < COLOR_MAX;
    }
}
