/*
 * Decides whether to offer an update and limits how often non-forced prompts appear. A non-empty
 * download URL is required. Unless forceUpdate is 1, a prompt is allowed only when the configured
 * active-check duration has passed since the last reminder, or when the offered version name
 * differs from the stored one. Each positive answer writes the version name and the current time
 * to the "bd_update" preferences, and the next call reads them back.
 */
package com.bytedance.android.update.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.android.update.BDUpdatePlugin;
import com.bytedance.android.update.base.UpdateChecker;
import com.bytedance.android.update.model.BaseUpdateInfo;

public class ActiveUpdateChecker implements UpdateChecker {

    public static final String REMIND_TIME = "update_remind_time";
    public static final String VERSION_NAME = "update_version";

    SharedPreferences spUtils;

    public ActiveUpdateChecker(Context context) {
        spUtils = context.getSharedPreferences("bd_update", Context.MODE_PRIVATE);
    }

    @Override
    public boolean checkUpdate(BaseUpdateInfo updateInfo) throws RuntimeException {
        boolean needUpdate = !updateInfo.getFileDownloadUrl().isEmpty();
        boolean forceUpdate = updateInfo.forceUpdate == 1;

        if (!forceUpdate) {
            String localVersion = spUtils.getString(VERSION_NAME, "");
            // This is 0 when nothing is stored yet, so the first check normally passes the time
            // test.
            long lastRemindTime = spUtils.getLong(REMIND_TIME, 0L);
            // Example: with a duration of 86400000 ms and a reminder 3600000 ms ago, the same
            // version name gives false, but a new version name gives true.
            boolean remindNeeded = System.currentTimeMillis() - lastRemindTime >= BDUpdatePlugin.config().getActiveCheckDuration() || !updateInfo.versionName.equals(localVersion);
            needUpdate = needUpdate && remindNeeded;
        }

        if (needUpdate) {
            spUtils.edit().putString(VERSION_NAME, updateInfo.versionName).commit();
            spUtils.edit().putLong(REMIND_TIME, System.currentTimeMillis()).commit();
        }

        return needUpdate;
    }
}
