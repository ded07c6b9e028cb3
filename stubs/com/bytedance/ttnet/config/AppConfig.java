/*
 * Stand-in for TTNet's server config: fetched from the app's config servers
 * ("https://<server>/get_domains/v4/" with the common parameters) through the app's executeGet,
 * kept in the app's provider ("ttnet_config", "ttnet_config_time") and handed back to the app. A
 * host that fails 3 times in a row makes the config be fetched again.
 */
package com.bytedance.ttnet.config;

import android.content.Context;
import android.net.Uri;

import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.ttnet.ITTNetDepend;
import com.bytedance.ttnet.TTNetInit;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    public static final int ERRORS_BEFORE_REFRESH = 3;
    private static volatile AppConfig sInstance;
    private final Context mContext;
    private volatile JSONObject mConfig;
    private final Map<String, Integer> mErrors = new HashMap<>();

    private AppConfig(Context context) {
        mContext = context;
    }

    public static AppConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppConfig.class) {
                if (sInstance == null) {
                    sInstance = new AppConfig(context);
                }
            }
        }
        return sInstance;
    }

    /** The stored config first (from the provider), then a fresh one from the servers. */
    public boolean tryRefreshConfig() {
        ITTNetDepend depend = TTNetInit.getTTNetDepend();
        if (depend == null) {
            return false;
        }
        if (mConfig == null) {
            String stored = depend.getProviderString(mContext, "ttnet_config", null);
            if (stored != null) {
                try {
                    mConfig = new JSONObject(stored);
                    depend.onNetConfigUpdate(mConfig, true);
                } catch (Exception ignored) {
                }
            }
        }
        String[] servers = depend.getConfigServers();
        if (servers == null) {
            return false;
        }
        for (String server : servers) {
            try {
                String url = NetworkParams.addCommonParams("https://" + server + "/get_domains/v4/", false);
                String body = depend.executeGet(1024 * 1024, url);
                if (body == null) {
                    continue;
                }
                JSONObject resp = new JSONObject(body);
                if (!"success".equals(resp.optString("message"))) {
                    continue;
                }
                JSONObject data = resp.optJSONObject("data");
                mConfig = data != null ? data : new JSONObject();
                Map<String, Object> save = new HashMap<>();
                save.put("ttnet_config", mConfig.toString());
                save.put("ttnet_config_time", System.currentTimeMillis());
                depend.saveMapToProvider(mContext, save);
                depend.onAppConfigUpdated(mContext, mConfig);
                depend.onNetConfigUpdate(mConfig, false);
                return true;
            } catch (Exception e) {
                // next server
            }
        }
        return false;
    }

    public JSONObject getConfig() {
        return mConfig;
    }

    public boolean isChromiumOpen() {
        JSONObject c = mConfig;
        return c != null && c.optInt("chromium_open", 0) == 1;
    }

    /** Counts failures per host; the third in a row fetches the config again (in the background). */
    public void onRequestErr(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return;
        }
        boolean refresh;
        synchronized (mErrors) {
            int n = mErrors.getOrDefault(host, 0) + 1;
            refresh = n >= ERRORS_BEFORE_REFRESH;
            mErrors.put(host, refresh ? 0 : n);
        }
        if (refresh) {
            new Thread(this::tryRefreshConfig, "ttnet-config").start();
        }
    }

    /**
     * The URL to load in a page that is not the app's own WebView. The stand-in's config carries
     * no URL rules, so the URL is returned as it is.
     */
    public String filterUrlOnUIThread(String url) {
        return url;
    }

    public void onRequestOk(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host != null) {
            synchronized (mErrors) {
                mErrors.remove(host);
            }
        }
    }
}
