/*
 * Declares the three image settings and, through annotations, the setting key, default provider
 * and converter for each. ImageSettings$$Impl implements these getters with the same keys, parsing
 * the awebp and fresco configs with Gson and the retry strategy with RetrySettingConverter.
 */
package com.bytedance.article.common.settings;

import com.bytedance.article.common.settings.model.AwebpConfigModel;
import com.bytedance.article.common.settings.model.DefaultAwebpConfigModel;
import com.bytedance.article.common.settings.model.DefaultFrescoConfigModel;
import com.bytedance.article.common.settings.model.TTFrescoConfigModel;
import com.bytedance.news.common.settings.api.annotation.AbSettingGetter;
import com.bytedance.news.common.settings.api.annotation.DefaultValueProvider;
import com.bytedance.news.common.settings.api.annotation.ISettings;
import com.bytedance.news.common.settings.api.annotation.Settings;
import com.bytedance.news.common.settings.api.annotation.TypeConverter;
import com.bytedance.news.common.settings.converter.GsonConverter;
import com.ss.android.image.retry.DefaultRetrySettingModel;
import com.ss.android.image.retry.RetrySettingConverter;
import com.ss.android.image.retry.RetrySettingModel;

/**
 * The storageKey becomes the prefix of the MetaInfo key that updateSettings in the implementation
 * builds from it and the interface's full name.
 */
@Settings(storageKey = "module_image_settings")
public interface ImageSettings extends ISettings {

    @AbSettingGetter(owner = "alexmorgan", expiredDate = "", desc =  "fresco配置相关控制", key = "tt_fresco_config")
    @DefaultValueProvider(DefaultFrescoConfigModel.class)
    @TypeConverter(GsonConverter.class)
    TTFrescoConfigModel getTTFrescoConfig();

    @AbSettingGetter(owner = "alexmorgan", expiredDate = "", desc =  "动图awebp相关控制", key = "tt_awebp_config")
    @DefaultValueProvider(DefaultAwebpConfigModel.class)
    @TypeConverter(GsonConverter.class)
    AwebpConfigModel getAwebpConfig();

    /**
     * The only setting with a custom converter. In the implementation its conversion has no
     * fallback to the default on failure, unlike the two Gson-backed settings.
     */
    @AbSettingGetter(owner = "jordanlee", expiredDate = "", desc =  "图片请求失败重试策略", key = "tt_image_retry_strategy")
    @DefaultValueProvider(DefaultRetrySettingModel.class)
    @TypeConverter(RetrySettingConverter.class)
    RetrySettingModel getRetrySettingModel();

}
