package com.bytedance.article.common.monitor;

/**
 * Header fields a host may add to the monitor uploads. {@link StartCrashUpload} keeps a slot for
 * one but builds its header itself, so no member is asked of it yet.
 */
public interface IMonitorHeaderInfo {
}
