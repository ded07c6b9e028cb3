/*
 * Builds the Fresco settings used when none are configured: producer monitoring off, the
 * FRESCO_EXECUTOR supplier type (1), main and small disk caches both at 128, the main cache
 * dropping to 64 and 32 when storage is low or very low, and HEIF enabled.
 */
package com.bytedance.article.common.settings.model;

import com.bytedance.news.common.settings.api.annotation.IDefaultValueProvider;

public class DefaultFrescoConfigModel implements IDefaultValueProvider<TTFrescoConfigModel> {

    @Override
    public TTFrescoConfigModel create() {
        TTFrescoConfigModel model = new TTFrescoConfigModel();
        model.enableProducerMonitor = false;
        model.executorSupplierType = TTFrescoConfigModel.FRESCO_EXECUTOR;
        model.mainDiskCacheSize = 128;
        model.smallDiskCacheSize = 128;
        model.diskCacheSizeOnLow = 64;
        model.diskCacheSizeOnVeryLow = 32;
        model.enableHeif = true;
        return model;
    }
}
