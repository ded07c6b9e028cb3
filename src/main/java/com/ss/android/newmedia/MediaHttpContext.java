package com.ss.android.newmedia;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.ttnet.utils.RetrofitUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The media module's HTTP services: one {@link IMediaApi} per server base URL, made through TTNet. */
public class MediaHttpContext {

    private static final Map<String, IMediaApi> sApis = new ConcurrentHashMap<>();

    /** The media API of the server at {@code baseUrl}; null when no base URL is given. */
    public static IMediaApi getMediaApi(String baseUrl) {
        if (StringUtils.isEmpty(baseUrl)) {
            return null;
        }
        IMediaApi api = sApis.get(baseUrl);
        if (api == null) {
            api = RetrofitUtils.createSsService(baseUrl, IMediaApi.class);
            sApis.put(baseUrl, api);
        }
        return api;
    }
}
