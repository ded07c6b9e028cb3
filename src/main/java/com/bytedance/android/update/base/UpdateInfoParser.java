/*
 * Turns the raw server response into update info; null means no update.
 */
package com.bytedance.android.update.base;

import com.bytedance.android.update.model.BaseUpdateInfo;

/**
 * 版本更新数据解析接口（需要第三方实现）
 */
public interface UpdateInfoParser {
    BaseUpdateInfo parse(String response) throws RuntimeException;
}
