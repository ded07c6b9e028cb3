/*
 * Intercepts WebView resource requests whose host and path appear in a server-supplied block list.
 * Each intercepted request gets an empty text response, and each hit is reported to the monitor
 * log. UrlPathStore maps each host (with port when present) to a UrlPath, and the UrlPath turns
 * its path list into a character trie of Node objects for prefix lookup. A single instance,
 * created by init before any inst call, restores the list and timestamps from shared preferences
 * when it is built. tryCheckSettings refreshes the list from the network at most once per
 * interval, swaps in a whole new store and saves it back. WebView callers go through the static
 * tryHandleWebviewUri, which returns null for anything not intercepted.
 */
package com.ss.android.newmedia.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bytedance.article.common.monitor.MonitorToutiao;
import com.bytedance.article.common.network.model.SsServerModel;
import com.bytedance.article.common.utils.TTUtils;
import com.bytedance.article.dex.impl.GsonDependManager;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.common.utility.persistent.SharedPrefsEditorCompat;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.ExpandCallback;
import com.bytedance.retrofit2.RequestBuilder;
import com.bytedance.retrofit2.SsResponse;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.IMediaApi;
import com.ss.android.newmedia.MediaHttpContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 劫持拦截帮助类
 */
public class HiJackInterceptHelper implements WeakHandler.IHandler {

    /**
     * Event type used for every log line and counter sent by addMonitor.
     */
    private static final String LOG_TYPE = "ss_hijack_intercept";
    /**
     * Preferences file holding the saved list and the two timestamps.
     */
    public static final String SP_HIJACK_INFO = "hijack_info";
    public static final String ENCODING = "UTF-8";
    /**
     * MIME_TYPE and ENCODING describe the empty body returned for intercepted requests.
     */
    public static final String MIME_TYPE = "text/plain; charset=" + ENCODING;

    private static final String BASE_URL = "https://dm.newsapp.example";


    /**
     * Set once by init under the class lock; read by inst and by the static WebView entry point.
     */
    private static HiJackInterceptHelper mInstance = null;

    /**
     * Bound to the main looper, so the Runnables posted by addMonitor run on the main thread;
     * posted Runnables run directly and do not pass through handleMsg.
     */
    private WeakHandler mHandler = new WeakHandler(Looper.getMainLooper(), this);

    /**
     * Holds the application context weakly; once it is collected, getSharedPref returns null and
     * loading or saving is skipped.
     */
    private WeakReference<Context> mContextRef;

    /**
     * May be null, in which case interception stays enabled and the refresh interval keeps its
     * 12-hour default.
     */
    private IHijackIntercept mHijackIntercept;

    /**
     * Replaced whole by loadData or by a successful refresh; null until one of them installs a
     * store, and while null no URI is intercepted.
     */
    private UrlPathStore mUrlPathStore;

    /**
     * True while a refresh request is outstanding, so overlapping tryCheckSettings calls return at
     * once.
     */
    private AtomicBoolean mIsChecking = new AtomicBoolean(false);

    /**
     * Wall-clock millis of the last refresh attempt, stamped before the request goes out, so a
     * failed request still waits a full interval.
     */
    private long mLastTryCheckSettingsTime;

    /**
     * Millis of the last day-counted monitor report, used to count a user at most once per
     * calendar day.
     */
    private long mLastMonitorTime;

    /**
     * init
     */
    public static HiJackInterceptHelper init(Context context, IHijackIntercept hijackIntercept) {
        // Double-checked locking: only the first call constructs; later calls return the existing
        // instance and ignore their arguments.
        if (mInstance == null) {
            synchronized (HiJackInterceptHelper.class) {
                if (mInstance == null) {
                    mInstance = new HiJackInterceptHelper(context, hijackIntercept);
                }
            }
        }

        return mInstance;
    }

    /**
     * get instance
     */
    public static HiJackInterceptHelper inst() throws IllegalArgumentException {
        // Throws until init has run; tryHandleWebviewUri catches this, so before init every
        // request passes through untouched.
        if (mInstance == null) {
            throw new IllegalArgumentException("HiJackInterceptHelper is not init !!!");
        }

        return mInstance;
    }


    /**
     * try handle web resource uri
     *
     * @return if handled, return a valid WebResourceResponse, else return null
     */
    public static WebResourceResponse tryHandleWebviewUri(WebView webView, Uri uri) {
        // Any exception, including the uninitialised-instance one, is caught and yields null, so
        // the WebView loads the resource normally.
        try {
            if (webView == null || uri == null) {
                return null;
            }

            if (inst().mHijackIntercept != null) {
                if (!inst().mHijackIntercept.isHijackInterceptEnable()) {
                    return null;
                }
            }

            String scheme = uri.getScheme();
            String url = scheme + "://";
            if (!TTUtils.isHttpUrl(url)) {
                return null;
            }

            // On a match the WebView receives an empty body in place of the real resource, which
            // blocks the request.
            if (inst().handleUri(webView, uri)) {
                InputStream inputStream = new ByteArrayInputStream("".getBytes());
                WebResourceResponse response = new WebResourceResponse(MIME_TYPE, ENCODING, inputStream);
                return response;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false while no store is installed.
     */
    private boolean handleUri(WebView webView, Uri uri) {
        boolean ret = false;

        if (mUrlPathStore != null) {
            if (uri != null) {
                ret = mUrlPathStore.handleUri(webView, uri);
            }
        }

        return ret;
    }

    /**
     * try check settings
     */
    public void tryCheckSettings() {
        // The cheap exits come first: an outstanding request, no network, or interception switched
        // off.
        if (mIsChecking.get()) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(mContextRef.get())) {
            return;
        }

        try {
            if (mHijackIntercept != null) {
                if (!mHijackIntercept.isHijackInterceptEnable()) {
                    return;
                }
            }

            // Interval in seconds; the default 43200 is 12 hours. Example: after an attempt at t
            // ms, a call at t + 43,199,999 ms returns, and one at t + 43,200,000 ms proceeds.
            long intervalSecond = 43200L;

            if (mHijackIntercept != null) {
                intervalSecond = mHijackIntercept.getHijackInterceptRefreshInterval();
            }

            long now = System.currentTimeMillis();
            if (now - mLastTryCheckSettingsTime < intervalSecond * 1000L) {
                return;
            }

            mLastTryCheckSettingsTime = now;

            IMediaApi mediaApi = MediaHttpContext.getMediaApi(BASE_URL);
            if (mediaApi != null) {
                // The flag is set only once an API object exists, so a null API leaves it clear
                // for the next call.
                mIsChecking.getAndSet(true);
                mediaApi.getHijackUrlPathStore(-1).enqueue(new ExpandCallback<SsServerModel<List<UrlPath>>>() {
                    @Override
                    public void onAsyncPreRequest(RequestBuilder builder) {
                    }

                    @Override
                    public void onAsyncResponse(Call<SsServerModel<List<UrlPath>>> call,
                                              SsResponse<SsServerModel<List<UrlPath>>> response) {

                        // The flag is cleared first, so a bad body or an exception below cannot
                        // leave refreshes blocked.
                        mIsChecking.getAndSet(false);

                        if (response == null) {
                            return;
                        }

                        try {
                            SsServerModel<List<UrlPath>> res = response.body();

                            // Only a body whose message is "success" replaces the list; a null
                            // body throws here and is caught, keeping the old store.
                            if (!"success".equals(res.mMessage)) {
                                return;
                            }

                            // The new store is fully built, tries included, before it is assigned;
                            // the old store stays in use until then.
                            UrlPathStore urlPathStore = new UrlPathStore();
                            urlPathStore.initFromUrlPaths(res.mData);

                            synchronized (HiJackInterceptHelper.class) {
                                mUrlPathStore = urlPathStore;

                                if (Logger.debug()) {
                                    Logger.d("HiJackInterceptHelper", "tryCheckSettings = " + urlPathStore.toString());
                                }
                            }

                            // Persists the new list together with both timestamps.
                            saveData();
                        } catch (Throwable td) {
                            td.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(Call<SsServerModel<List<UrlPath>>> call,
                                              SsResponse<SsServerModel<List<UrlPath>>> response) {

                        // Here the flag is only cleared; the list itself is handled in
                        // onAsyncResponse.
                        mIsChecking.getAndSet(false);
                    }

                    @Override
                    public void onFailure(Call<SsServerModel<List<UrlPath>>> call, Throwable throwable) {
                        mIsChecking.getAndSet(false);
                    }
                });
            }

        } catch (Throwable e) {
            // a request that never went out must not block the next check
            mIsChecking.getAndSet(false);
            e.printStackTrace();
        }
    }

    /**
     * Required by WeakHandler.IHandler; no messages are sent to mHandler.
     */
    @Override
    public void handleMsg(Message msg) {
    }


    private SharedPreferences getSharedPref() {
        Context context = mContextRef.get();

        if (context == null) {
            return null;
        }

        // Mode 0 is private; 4 is Context.MODE_MULTI_PROCESS, used from API 11 on.
        int mode = Build.VERSION.SDK_INT < 11 ? 0 : 4;
        return context.getSharedPreferences(SP_HIJACK_INFO, mode);
    }


    /**
     * Throws on a null context; otherwise it loads the saved state synchronously, so preferences
     * are read on the calling thread.
     */
    private HiJackInterceptHelper(Context context, IHijackIntercept hijackIntercept) {
        if (context == null) {
            throw new IllegalArgumentException("context is null !!!");
        }

        // The application context is held rather than the given one, so an Activity passed in is
        // not kept.
        mContextRef = new WeakReference<>(context.getApplicationContext());
        mHijackIntercept = hijackIntercept;

        loadData();
    }


    /**
     * Restores the list and, only when a list was saved, the two timestamps; with nothing saved
     * the store stays null and the times stay zero, so the first tryCheckSettings refreshes at
     * once.
     */
    private void loadData() {
        SharedPreferences sp = getSharedPref();
        if (sp == null) {
            return;
        }

        try {
            String key = "url_path_store";
            String data = sp.getString(key, "");

            long tryCheckTime = sp.getLong("last_try_check_settings_time", 0);
            long monitorTime = sp.getLong("last_monitor_time", 0);

            if (!StringUtils.isEmpty(data)) {
                if (Logger.debug()) {
                    Logger.d("HiJackInterceptHelper", "loadData = " + data);
                }

                UrlPathStore urlPathStore = new UrlPathStore();

                try {
                    // mRoot is transient, so Gson fills only host and paths; initFromUrlPaths
                    // builds each trie afterwards.
                    Type type = new TypeToken<ArrayList<UrlPath>>() {
                    }.getType();
                    ArrayList<UrlPath> urlPathList = GsonDependManager.inst().fromJson(data, type);
                    urlPathStore.initFromUrlPaths(urlPathList);
                } catch (Exception e) {
                    // If parsing fails, the store is still installed with a null map, so nothing
                    // is intercepted until the next refresh.
                    e.printStackTrace();
                }

                // Set together under the class lock, the same lock the refresh callback uses for
                // its store swap.
                synchronized (HiJackInterceptHelper.class) {
                    mLastTryCheckSettingsTime = tryCheckTime;
                    mLastMonitorTime = monitorTime;
                    mUrlPathStore = urlPathStore;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the list as a JSON array of host/paths objects, the shape loadData parses, plus both
     * timestamps.
     */
    private void saveData() {
        if (mUrlPathStore == null) {
            return;
        }

        try {
            JSONArray jsonData = mUrlPathStore.toJson();
            if (jsonData == null) {
                return;
            }

            SharedPreferences sp = getSharedPref();
            if (sp == null) {
                return;
            }

            SharedPreferences.Editor editor = sp.edit();
            String key = "url_path_store";
            String data = jsonData.toString();
            if (Logger.debug()) {
                Logger.d("HiJackInterceptHelper", "saveData = " + data);
            }

            editor.putString(key, data);

            editor.putLong("last_try_check_settings_time", mLastTryCheckSettingsTime);
            editor.putLong("last_monitor_time", mLastMonitorTime);

            SharedPrefsEditorCompat.apply(editor);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Records one intercept; the report is built on the main thread through mHandler, where
     * WebView's getUrl and getOriginalUrl are also called.
     */
    private void addMonitor(final WebView webView, final UrlPath urlPath, final Uri uri, final String holdPath) {
        if (urlPath == null || uri == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("host", urlPath.mHost);

                    // holdPath is the matched path prefix; it is null when the whole host is
                    // blocked, and then no "path" key is sent.
                    if (!StringUtils.isEmpty(holdPath)) {
                        jsonData.put("path", holdPath);
                    }

                    jsonData.put("url", uri.toString());

                    if (webView != null) {
                        String webUrl = webView.getUrl();
                        String webOriginUrl = webView.getOriginalUrl();
                        jsonData.put("web_url", webView.getUrl());
                        // The original URL is sent only when it differs from the current one.
                        if (webOriginUrl != null && !webOriginUrl.equals(webUrl)) {
                            jsonData.put("web_origin_url", webView.getOriginalUrl());
                        }
                    }

                    if (Logger.debug()) {
                        Logger.d("HiJackInterceptHelper", "monitor = " + jsonData.toString());
                    }

                    MonitorToutiao.monitorLogSend(LOG_TYPE, jsonData);

                    // The first report of a calendar day sends user_count and stamps
                    // mLastMonitorTime, so later reports that day skip it; total_count rises on
                    // every report. The stamp reaches preferences only on the next saveData.
                    if (!DateUtils.isToday(mLastMonitorTime)) {
                        MonitorToutiao.monitorOnCount(LOG_TYPE, "user_count", 1.0F);
                        mLastMonitorTime = System.currentTimeMillis();
                    }

                    MonitorToutiao.monitorOnCount(LOG_TYPE, "total_count", 1.0F);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 劫持拦截开关的Interface
     */
    public interface IHijackIntercept {
        /**
         * 是否可用
         * @return 是否可用
         */
        boolean isHijackInterceptEnable();

        /**
         * 更新间隔，单位:秒
         * @return 间隔
         */
        long getHijackInterceptRefreshInterval();
    }

    /**
     * url path store
     */
    public static class UrlPathStore {
        /**
         * Keyed by each entry's host string as received; lookups use "host" or "host:port", so an
         * entry must include the port to match URLs that name one.
         */
        Map<String, UrlPath> mUrlPathMap;

        /**
         * handle uri
         *
         * @param uri uri
         * @return 是否可以处理
         */
        public boolean handleUri(WebView webView, Uri uri) {
            if (mUrlPathMap == null) {
                return false;
            }

            if (uri == null) {
                return false;
            }

            try {
                String host = uri.getHost();
                int port = uri.getPort();
                String key = host + (port > 0 ? ":" + port : "");

                UrlPath urlPath = mUrlPathMap.get(key);
                if (urlPath != null) {
                    return urlPath.handleUri(webView, uri);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * init from data
         *
         * @param urlPathList list
         */
        public void initFromUrlPaths(List<UrlPath> urlPathList) {
            // A null list leaves the current map in place, so a new store stays empty.
            if (urlPathList == null) {
                return;
            }

            // A later entry with the same host replaces an earlier one; each trie is built before
            // the map is published.
            Map<String, UrlPath> urlPathMap = new HashMap<>();

            for (UrlPath urlPath : urlPathList) {
                urlPath.initNodeRoot();
                urlPathMap.put(urlPath.mHost, urlPath);
            }

            synchronized (UrlPathStore.class) {
                mUrlPathMap = urlPathMap;
            }
        }

        /**
         * get json data
         */
        public JSONArray toJson() {
            // An empty store serialises to an empty array, not null.
            JSONArray jsonArray = new JSONArray();

            if (mUrlPathMap == null) {
                return jsonArray;
            }

            for(Map.Entry<String, UrlPath> entry : mUrlPathMap.entrySet()) {
                if (entry == null) {
                    continue;
                }

                try {
                    UrlPath urlPath = entry.getValue();
                    if (urlPath != null) {
                        jsonArray.put(urlPath.toJson());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonArray;
        }

        @Override
        public String toString() {
            return "UrlPathStore{" +
                    "mUrlPathMap=" + mUrlPathMap +
                    '}';
        }
    }


    /**
     * 路径
     */
    public static class UrlPath {

        /**
         * The JSON keys "host" and "paths" are shared by Gson parsing and by toJson, so saved data
         * parses back the same way.
         */
        @SerializedName("host")
        String mHost;

        @SerializedName("paths")
        List<String> mPaths;


        /**
         * Not serialised; it must be built by initNodeRoot before path matching works, and
         * handleUri returns false while it is null.
         */
        transient Node mRoot;

        /**
         * handle uri
         *
         * @param uri uri
         * @return 是否可以处理
         */
        public boolean handleUri(WebView webView, Uri uri) {
            if (uri == null) {
                return false;
            }

            if (Logger.debug()) {
                Logger.d("HiJackInterceptHelper", "UrlPath handleUrl = " + uri.toString());
            }

            // A null or empty path list blocks every request to the host and reports with no path.
            if (mPaths == null || mPaths.size() <= 0) {
                inst().addMonitor(webView, this, uri, null);
                return true;
            }

            if (mRoot == null) {
                return false;
            }

            // The one-element array lets searchPrefix hand back the matched prefix.
            String[] holdPath = new String[1];
            // Example: with paths "/ad" and "/ad/x", request path "/ad/x/1" matches at "/ad", the
            // shortest saved prefix, and "/ad" is reported; "/a" ends before reaching an end node
            // and is not blocked. A null path throws, and the store's catch turns that into false.
            if (Node.searchPrefix(mRoot, uri.getPath(), holdPath)) {
                inst().addMonitor(webView, this, uri, holdPath[0]);
                return true;
            }

            return false;
        }

        /**
         * init node root
         */
        public void initNodeRoot() {
            // A trie that is already built is kept, so a second call is a no-op even if mPaths
            // changed.
            if (mRoot != null) {
                return;
            }

            // The root's own character is never compared; matching starts at its children.
            Node root = new Node(' ');
            if (mPaths != null) {
                for (String path : mPaths) {
                    // insert skips paths that are already present.
                    Node.insert(root, path);
                }
            }

            synchronized (UrlPath.class) {
                mRoot = root;
            }
        }

        /**
         * convert to JsonObject;
         */
        public JSONObject toJson() throws JSONException {
            // An empty host or null paths are left out, so they come back as null when loadData
            // parses the saved list.
            JSONObject jsonObject = new JSONObject();
            if (!StringUtils.isEmpty(mHost)) {
                jsonObject.put("host", mHost);
            }

            if (mPaths != null) {
                JSONArray jsonArray = new JSONArray();
                for (String path : mPaths) {
                    jsonArray.put(path);
                }

                jsonObject.put("paths", jsonArray);
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            return "UrlPath{" +
                    "mHost='" + mHost + '\'' +
                    ", mPaths=" + mPaths +
                    '}';
        }
    }

    /**
     * 前缀树节点
     */
    static class Node {
        /**
         * Children are scanned linearly by subNode, so each step costs time in proportion to the
         * number of distinct next characters.
         */
        LinkedList<Node> childList;
        char content;
        // isEnd 表示c[n]是[开头，c[1...n]]这样一个字符串的结尾
        boolean isEnd;
        /**
         * Number of distinct inserted strings whose path passes through this node.
         */
        int count;

        public Node(char c) {
            childList = new LinkedList<>();
            isEnd = false;
            content = c;
            count = 0;
        }

        /**
         * Returns the first child holding that character, or null.
         */
        public Node subNode(char c) {
            if (childList != null) {
                for (Node eachChild : childList) {
                    if (eachChild.content == c) {
                        return eachChild;
                    }
                }
            }
            return null;
        }

        public static void insert(Node root, String str) {
            // The duplicate check keeps count from being raised twice for the same string.
            if (search(root, str)) {
                return;
            }

            Node current = root;
            // Walks the string, creating missing children, then marks the last node as the end of
            // a stored string.
            for (int i = 0; i < str.length(); i++) {
                if (current.subNode(str.charAt(i)) != null) {
                    current = current.subNode(str.charAt(i));
                } else {
                    current.childList.add(new Node(str.charAt(i)));
                    current = current.subNode(str.charAt(i));
                }
                current.count++;
            }
            current.isEnd = true;
        }

        /**
         * True only for an exact stored string, not for a prefix of one.
         */
        public static boolean search(Node root, String str) {
            Node current = root;
            for (int i = 0; i < str.length(); i++) {
                if (current.subNode(str.charAt(i)) == null) {
                    return false;
                } else {
                    current = current.subNode(str.charAt(i));
                }
            }

            if (current.isEnd == true) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns true as soon as the walk reaches an end node, that is when some stored string is
         * a prefix of str or equal to it; that shortest match goes into prefix[0]. Running out of
         * str, or meeting a character with no child, returns false.
         */
        public static boolean searchPrefix(Node root, String str, String[] prefix) {
            StringBuilder holdPathBuilder = new StringBuilder();
            Node current = root;
            for (int i = 0; i < str.length(); i++) {
                current = current.subNode(str.charAt(i));
                if (current == null) {
                    return false;
                }

                holdPathBuilder = holdPathBuilder.append(current.content);

                if (current.isEnd) {
                    // 已经找到前缀
                    if (prefix != null && prefix.length > 0) {
                        prefix[0] = holdPathBuilder.toString();
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
