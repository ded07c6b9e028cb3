/*
 * Turns image-loading measurements into monitor events and fans image trace callbacks out to
 * registered listeners. The single instance comes from getInstance. Third-party code receives
 * imageTraceListener, and each call it gets is forwarded to a copy of the current listener list.
 * reportDetailData validates string inputs for a detail-page image before sending them. reportData
 * takes an ImageTraceBusinessData, clamps and derives its fields in formatData, then
 * realReportData sends them through MonitorUtils.monitorEvent under one service name.
 */
package com.ss.android.image.event;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.facebook.net.TTCallerContext;
import com.zaltano.statistics.ImageTraceListener;
import com.ss.android.image.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageTraceManager {

    private static final String IMAGE_BUSINESS_DATA_SERVICE = "image_business_data_module";
    private static final String DETAIL_IMAGE_LOAD_TIME = "detail_img_load_time";
    private static final String IMAGE_LOAD_COST_TIME = "image_load_cost_time";
    private static final String IMAGE_RESUME_COST_TIME = "image_resume_cost_time";
    private static final String IMAGE_FILE_SIZE = "image_file_size";
    private static final String IMAGE_URL = "image_url";
    private static final String DETAIL_IMAGE_INDEX = "detail_img_index";
    private static final String DETAIL_IMAGE_STATUS = "detail_img_status";
    private static final String IMAGE_CATEGORY = "image_category";
    private static final String IMAGE_CARD_TYPE = "image_card_type";
    private static final String IMAGE_TYPE = "image_type";
    private static final String IMAGE_SOURCE = "image_source";
    private static final String IMAGE_SHOW_IN_SCREEN = "image_show_in_screen";
    private static final String IMAGE_SHOW_IN_SCREEN_WITH_LIMIT_1S = "image_show_in_screen_with_limit_1S";
    private static final String IMAGE_SHOW_IN_SCREEN_WITH_LIMIT_3S = "image_show_in_screen_with_limit_3S";
    private static final String IMAGE_SHOW_IN_SCREEN_WITH_LIMIT_5S = "image_show_in_screen_with_limit_5S";
    private static final String TAG = "ImageTraceManager";

    /**
     * Upper bound for every reported duration: one minute, that is 60000 ms. Larger values are
     * clamped down to it.
     */
    static public final long LIMIT_MAXTIME_THREADSOLD = 1 * 60 * 1000;
    static public final long LIMIT_TIME_THREADSOLD = 300;
    /**
     * Thresholds used by formatData to set the within-1s, within-3s and within-5s on-screen flags.
     */
    static public final long LIMIT_TIME_1S = 1000;
    static public final long LIMIT_TIME_3S = 3000;
    static public final long LIMIT_TIME_5S = 5000;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile ImageTraceManager instance;

    //暴露给三方库的调用
    private ImageTraceListener imageTraceListener = new ImageTraceListener() {
        @Override
        public void onImageLoaded(boolean success, String uri, JSONObject extra) {
            // Skips the copy when no listener is registered. Otherwise it iterates a snapshot, so
            // callbacks run outside mLock and may add or remove listeners without disturbing the
            // loop.
            if (!imageTraceListeners.isEmpty()) {
                for (ImageTraceListener traceListener : snapshotListeners()) {
                    traceListener.onImageLoaded(success, uri, extra);
                }
            }
        }

        @Override
        public void imageNetCallBack(long startTime, long endTime, String uri, HttpRequestInfo info, Throwable throwable, JSONObject extra) {
            if (!imageTraceListeners.isEmpty()) {
                // Network callbacks use the same snapshot fan-out, and each listener gets the
                // timings, request info, throwable and extra data unchanged.
                for (ImageTraceListener traceListener : snapshotListeners()) {
                    traceListener.imageNetCallBack(startTime, endTime, uri, info, throwable, extra);
                }
            }
        }
    };

    public ImageTraceListener getImageTraceListener() {
        return imageTraceListener;
    }

    /**
     * Every add, remove and copy of this list happens under mLock.
     */
    private ArrayList<ImageTraceListener> imageTraceListeners = new ArrayList<>(4);
    private Object mLock = new Object();

    public void addImageTraceListener(ImageTraceListener traceListener) {
        synchronized (mLock){
            imageTraceListeners.add(traceListener);
        }
    }

    public void removeImageTraceListener(ImageTraceListener traceListener) {
        synchronized (mLock){
            imageTraceListeners.remove(traceListener);
        }
    }

    /**
     * Copies the list under the lock so the caller can iterate over it without holding mLock.
     */
    private ArrayList<ImageTraceListener> snapshotListeners() {
        synchronized (mLock) {
            return new ArrayList<>(imageTraceListeners);
        }
    }

    private ImageTraceManager() {
    }

    public static ImageTraceManager getInstance() {
        if (instance == null) {
            synchronized (ImageTraceManager.class) {
                if (instance == null) {
                    instance = new ImageTraceManager();
                }
            }
        }
        return instance;
    }

    //详情页图片加载
    public void reportDetailData(String order, String time, String status) {
        // An empty order, time or status drops the report silently.
        if (StringUtils.isEmpty(order) || StringUtils.isEmpty(time)|| StringUtils.isEmpty(status)) {
            return;
        }
        // order and time must parse as decimal numbers; otherwise parseInt or parseLong throws
        // NumberFormatException to the caller. Only indexes 0 to 14 are reported.
        int index = Integer.parseInt(order);
        if (index < 0 || index >= 15) {
            return;
        }
        // The time is clamped to 0 to 60000 ms, so 75000 is sent as 60000 and -5 is sent as 0.
        long timeArg = Long.parseLong(time);
        if (timeArg < 0) {
            timeArg = 0;
        } else if (timeArg > LIMIT_MAXTIME_THREADSOLD) {
            timeArg = LIMIT_MAXTIME_THREADSOLD;
        }
        realReportDetailDate(index, timeArg, status);
    }

    private void realReportDetailDate(int index, long timeArg, String status) {
        // The load time goes into metrics and the index and status go into categories. This event
        // passes null service info, unlike realReportData.
        JSONObject metricInfo = new JSONObject();
        JSONObject categoryInfo = new JSONObject();
        try {
            metricInfo.put(DETAIL_IMAGE_LOAD_TIME, timeArg);
            categoryInfo.put(DETAIL_IMAGE_INDEX, index);

            categoryInfo.put(DETAIL_IMAGE_STATUS, status);
            MonitorUtils.monitorEvent(IMAGE_BUSINESS_DATA_SERVICE, categoryInfo, metricInfo, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 入口：上报图片服务数据
     */
    public void reportData(ImageTraceBusinessData businessData) {
        // At least one URL is required, because formatData may fall back to urls.get(0) when
        // imgUrl is empty.
        if (businessData == null || businessData.urls == null || businessData.urls.isEmpty()) {
            return;
        }
        // hasReport is set before formatting, so later calls with the same object return early
        // instead of reporting it again.
        if (businessData.hasReport) {
            return;
        }
        businessData.hasReport = true;
        formatData(businessData);

        realReportData(businessData);
    }

    /**
     * Changes businessData in place. It clamps both durations to 0 to 60000 ms, fills an empty
     * imgUrl with the first URL, and sets on-screen flags from resumeCostTime; the flags are
     * computed after clamping.
     */
    private void formatData(ImageTraceBusinessData businessData) {
        if (businessData.networkCostTime < 0) {
            businessData.networkCostTime = 0;
        } else if (businessData.networkCostTime > LIMIT_MAXTIME_THREADSOLD) {
            businessData.networkCostTime = LIMIT_MAXTIME_THREADSOLD;
        }

        if (businessData.resumeCostTime < 0) {
            businessData.resumeCostTime = 0;
        } else if (businessData.resumeCostTime > LIMIT_MAXTIME_THREADSOLD) {
            businessData.resumeCostTime = LIMIT_MAXTIME_THREADSOLD;
        }

        if (StringUtils.isEmpty(businessData.imgUrl)) {
            businessData.imgUrl = businessData.urls.get(0);
        }
        // Flags are only ever set here, never cleared, and only for an on-screen image with a
        // positive resume time. For example, 800 sets all three flags; 2500 sets 3s and 5s; 5000
        // sets only 5s; 6000 or 0 sets none.
        if (businessData.showInScreen) {
            if (businessData.resumeCostTime > 0) {
                if (businessData.resumeCostTime <= LIMIT_TIME_1S) {
                    businessData.showInScreenLimit1s = true;
                    businessData.showInScreenLimit3s = true;
                    businessData.showInScreenLimit5s = true;
                } else if (businessData.resumeCostTime <= LIMIT_TIME_3S) {
                    businessData.showInScreenLimit3s = true;
                    businessData.showInScreenLimit5s = true;
                } else if (businessData.resumeCostTime <= LIMIT_TIME_5S) {
                    businessData.showInScreenLimit5s = true;
                }
            }
        }
    }

    /**
     * Durations and file size go into metrics; classification and flags go into categories; the
     * loaded URL goes into service info. The outer class reads the private category, cardType and
     * source fields directly.
     */
    private void realReportData(ImageTraceBusinessData businessData) {
        JSONObject metricInfo = new JSONObject();
        JSONObject serviceInfo = new JSONObject();
        JSONObject categoryInfo = new JSONObject();

        try {
            metricInfo.put(IMAGE_LOAD_COST_TIME, businessData.networkCostTime);
            metricInfo.put(IMAGE_RESUME_COST_TIME, businessData.resumeCostTime);
            // fileSize is a String, so this metric carries whatever text the business data holds.
            metricInfo.put(IMAGE_FILE_SIZE, businessData.fileSize);
            categoryInfo.put(IMAGE_CATEGORY, businessData.category);
            categoryInfo.put(IMAGE_CARD_TYPE, businessData.cardType);
            categoryInfo.put(IMAGE_SOURCE, businessData.source);
            categoryInfo.put(IMAGE_SHOW_IN_SCREEN, businessData.showInScreen);
            categoryInfo.put(IMAGE_TYPE, businessData.imageType);
            categoryInfo.put(IMAGE_SHOW_IN_SCREEN_WITH_LIMIT_1S, businessData.showInScreenLimit1s);
            categoryInfo.put(IMAGE_SHOW_IN_SCREEN_WITH_LIMIT_3S, businessData.showInScreenLimit3s);
            categoryInfo.put(IMAGE_SHOW_IN_SCREEN_WITH_LIMIT_5S, businessData.showInScreenLimit5s);
            serviceInfo.put(IMAGE_URL, businessData.imgUrl);

            MonitorUtils.monitorEvent(IMAGE_BUSINESS_DATA_SERVICE, categoryInfo, metricInfo, serviceInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求实体
     */
    public static class ImageRequestData {
        public String requestId;//该网络请求唯一id
        public List<String> urls;//url列表
        public long submitTime;//提交时间

        /**
         * Keeps the caller context private; the three getters below read their values from its
         * extra map.
         */
        public ImageRequestData(String requestId, List<String> urls, long submitTime, TTCallerContext callerContext) {
            this.requestId = requestId;
            this.urls = urls;
            this.submitTime = submitTime;
            this.callerContext = callerContext;
        }

        private TTCallerContext callerContext;

        /**
         * True only when the extra map holds is_request_network equal to true, ignoring case. A
         * missing context or map gives false.
         */
        public boolean isNetworkDownload() {
            return callerContext != null && callerContext.getExtraMap() != null
                    && "true".equalsIgnoreCase(callerContext.getExtraMap().get("is_request_network"));
        }

        /**
         * Returns unknown only when the caller context or its map is missing; otherwise it returns
         * the map's image_type entry as it is.
         */
        public String getImageType() {
            return callerContext != null && callerContext.getExtraMap() != null ? callerContext.getExtraMap().get("image_type") : "unknown";
        }

        /**
         * Returns "0" only when the caller context or its map is missing; otherwise it returns the
         * map's file_size entry as it is.
         */
        public String getFileSize() {
            return callerContext != null && callerContext.getExtraMap() != null ? callerContext.getExtraMap().get("file_size") : "0";
        }
    }

    /**
     * 数据实体
     */
    public static class ImageTraceBusinessData implements Serializable {
        private static final long serialVersionUID = -6027923654002990159L;
        public long attachTime = 0;//控件依附时间
        public long detachTime = 0;//控件从视窗移除时间
        public List<String> urls;//url列表
        public String imgUrl;//已载入url
        public long networkCostTime;//网络耗时(加载耗时)
        public long resumeCostTime;//总耗时(加载+解码耗时)
        private String category;//统计feed、详情...
        private int cardType;//卡片类型
        private String source;//请求来源
        public String fileSize;//文件大小
        public String imageType;//文件类型
        public boolean hasReport;//是否已统计过
        /**
         * Volatile guarantees that flag writes made on one thread are visible to the thread that
         * later reads them for reporting.
         */
        public volatile boolean showInScreen;//是否显示在屏幕中
        public volatile boolean showInScreenLimit1s;//是否1s内显示在屏幕中
        public volatile boolean showInScreenLimit3s;//是否3s内显示在屏幕中
        public volatile boolean showInScreenLimit5s;//是否5s内显示在屏幕中

        @Override
        public String toString() {
            return "ImageTraceBusinessData category:" + category + " cardType:" + cardType
                    + " source:" + source + " networdCostTime:" + networkCostTime + " resumeCostTime:" + resumeCostTime
                    + " imgUrl:" + imgUrl + " fileSize:" + fileSize + " imageType:" + imageType
                    + " showInScreen:" + showInScreen + " showIn1s:" + showInScreenLimit1s + " showIn3s:" + showInScreenLimit3s
                    + " showIn5s:" + showInScreenLimit5s;
        }

        /**
         * Copies only the non-empty URLs from urlList, keeping their order; urlList itself must
         * not be null. If every URL is empty, urls stays empty and reportData ignores this object.
         */
        public ImageTraceBusinessData(String category, int cardType, String source, List<Image.UrlItem> urlList) {
            this.category = category;
            this.cardType = cardType;
            this.source = source;
            this.urls = new ArrayList<>();
            for (Image.UrlItem item : urlList) {
                if (!StringUtils.isEmpty(item.url)) {
                    urls.add(item.url);
                }
            }
        }
    }
}
