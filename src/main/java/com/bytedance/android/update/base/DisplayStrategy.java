package com.bytedance.android.update.base;

/**
 * 通知展示策略
 */

public interface DisplayStrategy {

    /**
     *
     * @return true 展示更新提醒框
     */
    boolean isDisplayUpdate();

    /**
     *
     * @return true 展示下载通知
     */
    boolean isDisplayDownload();

    /**
     *
     * @return true 展示安装通知
     */
    boolean isDisplayInstall();
}
