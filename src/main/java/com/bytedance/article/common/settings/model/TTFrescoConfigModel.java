package com.bytedance.article.common.settings.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped Fresco settings; each field binds to the key in its SerializedName.
 */
public class TTFrescoConfigModel {

    /**
     * executor type for tt fresco
     */
    public static final int FRESCO_EXECUTOR = 1;

    /**
     * Second value accepted for executorSupplierType, alongside FRESCO_EXECUTOR.
     */
    public static final int TT_FRESCO_EXECUTOR_SUPPLIER = 2;

    /**
     * Whether use producer monitor
     */
    @SerializedName("producer_monitor_enable")
    public boolean enableProducerMonitor;

    /**
     * current executor supplier type.
     */
    @SerializedName("executor_supplier_type")
    public int executorSupplierType;

    /**
     * Max size for main disk cache when device storage space is OK
     */
    @SerializedName("main_disk_cache_size")
    public int mainDiskCacheSize;

    /**
     * Max size for small disk cache
     */
    @SerializedName("small_disk_cache_size")
    public int smallDiskCacheSize;

    /**
     * Max size for main disk cache when device storage space is LOW
     */
    @SerializedName("disk_cache_size_low")
    public int diskCacheSizeOnLow;

    /**
     * Max size for main disk cache when device storage space is VERY_LOW
     */
    @SerializedName("disk_cache_size_very_low")
    public int diskCacheSizeOnVeryLow;

    /**
     * Whether enable heif.
     */
    @SerializedName("tt_enable_heif")
    public boolean enableHeif;

}
