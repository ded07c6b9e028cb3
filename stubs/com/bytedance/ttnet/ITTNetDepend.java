/* Stand-in for TTNet's app dependency: what TTNet asks of the app. */
package com.bytedance.ttnet;

import android.content.Context;
import android.location.Address;

import org.json.JSONObject;

import java.util.Map;

public interface ITTNetDepend {
    Context getContext();

    void onNetConfigUpdate(JSONObject config, boolean localData);

    boolean isCronetPluginInstalled();

    void onColdStartFinish();

    boolean isPrivateApiAccessEnabled();

    void mobOnEvent(Context context, String eventName, String label, JSONObject extraJson);

    void onAppConfigUpdated(Context context, JSONObject config);

    Address getLocationAdress(Context context);

    String executeGet(int maxLength, String url) throws Exception;

    int checkHttpRequestException(Throwable ex, String[] remoteIpPointer);

    void monitorLogSend(String serviceName, JSONObject json);

    String getProviderString(Context context, String key, String defaultVal);

    int getProviderInt(Context context, String key, int defaultVal);

    void saveMapToProvider(Context context, Map<String, ?> map);

    String[] getConfigServers();

    String getHostSuffix();

    String getApiIHostPrefix();

    String getCdnHostSuffix();

    Map<String, String> getHostReverseMap();

    String getShareCookieMainDomain();
}
