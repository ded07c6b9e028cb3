/*
 * Receives one no-argument call per tracked event of version checking, the user's choice,
 * downloading and installing.
 */
package com.bytedance.android.update.base;

/**
 * 服务端埋点
 */


public interface EventTrackingCallback {

    void onCheckVersionAvailableUpdateEvent();

    void onCheckVersionNoNeedUpdateEvent();

    void onCheckVersionErrorEvent();

    void onCheckVersionUserCancelEvent();

    void onCheckVersionUserDownloadEvent();

    void onCheckVersionUserIgnoreEvent();

    void onCompleteDownloadEvent();

    void onDownloadErrorEvent();

    void onUnableInstallEvent();
}
