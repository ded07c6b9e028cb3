/*
 * Builds the ongoing download-progress notification on the "update" channel, titled from the
 * plugin config. It sets the version's verbose name as the ticker when present, and the configured
 * drawable as the small icon when that id is positive.
 */
package com.bytedance.android.update.impl;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bytedance.android.update.BDUpdatePlugin;
import com.bytedance.android.update.base.DownloadAppDisplay;
import com.bytedance.android.update.model.BaseUpdateInfo;

public class DefaultDownloadAppDisplay extends DownloadAppDisplay {

    @Override
    public Notification createDownloadAppNotification(Context context, BaseUpdateInfo baseUpdateInfo, int progress) {
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context, "update");
        mBuilder.setContentTitle(BDUpdatePlugin.config().getNotificationTitle()).setWhen(System.currentTimeMillis()).setOngoing(true);

        if (baseUpdateInfo != null && !TextUtils.isEmpty(baseUpdateInfo.verboseName)) {
            mBuilder.setTicker(baseUpdateInfo.verboseName);
        }
        // At 0 no text or bar is set, so the first notification shows only the title. For example,
        // progress 42 shows "42%" and a bar filled 42 of 100.
        if (progress > 0) {
            mBuilder.setContentText(progress + "%");
            mBuilder.setProgress(100, progress, false);
        }
        if(BDUpdatePlugin.config().getNotificationDrawable() > 0) {
            mBuilder.setSmallIcon(BDUpdatePlugin.config().getNotificationDrawable());
        }
        return mBuilder.build();
    }
}
