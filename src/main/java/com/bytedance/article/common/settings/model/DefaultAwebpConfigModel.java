/*
 * Supplies the awebp settings used when no value is configured: awebp stays disabled and the
 * native convert size limit is 0.
 */
package com.bytedance.article.common.settings.model;

import com.bytedance.news.common.settings.api.annotation.IDefaultValueProvider;

public class DefaultAwebpConfigModel implements IDefaultValueProvider<AwebpConfigModel> {
    @Override
    public AwebpConfigModel create() {
        AwebpConfigModel model = new AwebpConfigModel();
        //如果用户没有客户端配置，awebp default false
        model.enableAwebp = false;
        model.awebpNativeConvertSizeLimit = 0;
        return model;
    }
}
