package com.bytedance.article.common.settings.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped animated WebP settings; each field binds to the key in its SerializedName.
 */
public class AwebpConfigModel {

    /**
     * whether enable awebp
     */
    @SerializedName("tt_awebp_enable")
    public boolean enableAwebp;

    /**
     * Size limit for native awebp conversion
     */
    @SerializedName("tt_awebp_native_convert_size_limit")
    public long awebpNativeConvertSizeLimit;
}
