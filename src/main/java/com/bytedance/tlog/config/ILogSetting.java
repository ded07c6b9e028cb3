package com.bytedance.tlog.config;

import com.bytedance.news.common.settings.api.annotation.AbSettingGetter;
import com.bytedance.news.common.settings.api.annotation.ISettings;
import com.bytedance.news.common.settings.api.annotation.Settings;
import com.bytedance.news.common.settings.api.annotation.TypeConverter;

/**
 * Server-driven TLog settings stored under "model_tlog_setting": the ALog switches
 * (force close, level, tag blacklist) and the log checker thresholds.
 */
@Settings(storageKey = "model_tlog_setting")
public interface ILogSetting extends ISettings {

    @AbSettingGetter(owner = "tlog", expiredDate = "", desc = "ALog开关、级别与TAG黑名单", key = "tt_detail_optimize_monitor_config")
    @TypeConverter(LogConfig.LogConfigConverter.class)
    LogConfig getLogConfig();

    @AbSettingGetter(owner = "tlog", expiredDate = "", desc = "日志检查开关与阈值", key = "tt_tlog_log_check_switch_config")
    @TypeConverter(LogCheckConfig.LogCheckConfigConverter.class)
    LogCheckConfig getLogCheckConfig();
}
