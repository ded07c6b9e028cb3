/* Stand-in for TTNet retrofit's Retrofit: a base URL (and converter factory) from which services
 * are made; create(Api.class) gives the service of com.bytedance.ttnet.utils.RetrofitUtils. */
package com.bytedance.retrofit2;

import com.bytedance.ttnet.utils.RetrofitUtils;

public final class Retrofit {
    private final String baseUrl;
    private final Converter.Factory converterFactory;

    public Retrofit(String baseUrl, Converter.Factory converterFactory) {
        this.baseUrl = baseUrl;
        this.converterFactory = converterFactory;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public Converter.Factory converterFactory() {
        return converterFactory;
    }

    public <T> T create(Class<T> service) {
        return RetrofitUtils.createSsService(baseUrl, service);
    }
}
