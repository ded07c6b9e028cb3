/*
 * Decides from parsed update info whether an update is needed.
 */
package com.bytedance.android.update.base;

import com.bytedance.android.update.model.BaseUpdateInfo;

public interface UpdateChecker {
    boolean checkUpdate(BaseUpdateInfo baseUpdateInfo) throws RuntimeException;
}
