/*
 * Reports an update as needed whenever the download URL is non-empty, without any throttling or
 * version comparison.
 */
package com.bytedance.android.update.impl;

import com.bytedance.android.update.base.UpdateChecker;
import com.bytedance.android.update.model.BaseUpdateInfo;

public class DefaultUpdateChecker implements UpdateChecker {

    @Override
    public boolean checkUpdate(BaseUpdateInfo baseUpdateInfo) throws RuntimeException {
        boolean needUpdate = !baseUpdateInfo.getFileDownloadUrl().isEmpty();
        return needUpdate;
    }
}
