/*
 * Checks a downloaded APK against the update info, using its MD5 and its version code.
 * checkBeforeDownload allows an existing file to be reused only if its MD5 matches the expected
 * hex MD5, ignoring case. checkBeforeInstall rejects a missing file, an MD5 mismatch, or an APK
 * whose version code is lower than the installed app's.
 */
package com.bytedance.android.update.impl;

import android.content.Context;

import com.bytedance.android.update.base.FileChecker;
import com.bytedance.android.update.model.BaseUpdateInfo;
import com.bytedance.android.update.utils.ApkInfoUtil;
import com.bytedance.android.update.utils.FileMD5Util;

import java.io.File;

/**
 * 文件校验默认实现
 */
public class DefaultFileChecker implements FileChecker {

    /**
     * 下载前校验
     * @param context 上下文
     * @param filePath 已下载文件路径
     * @param baseUpdateInfo 更新信息
     * @return true 需要重新下载，false 不需要重新下载
     */
    @Override
    public boolean checkBeforeDownload(Context context, String filePath, BaseUpdateInfo baseUpdateInfo) throws RuntimeException {
        File file = new File(filePath);
        boolean needDownload = true;

        if (file.exists()) {
            String md5Local = FileMD5Util.getFileMD5ToString(file);
            // A null expected MD5 or a null local hash counts as a mismatch, so the file is
            // downloaded again.
            if (baseUpdateInfo.getHexMD5() != null && md5Local != null && md5Local.equalsIgnoreCase(baseUpdateInfo.getHexMD5())) {
                needDownload = false;
            }
        }
        return needDownload;
    }

    /**
     * 开始安装前校验
     * @param context 上下文
     * @param filePath 已下载文件路径
     * @param baseUpdateInfo 更新信息
     * @return true 校验通过可以继续安装，false 不可安装
     */
    @Override
    public boolean checkBeforeInstall(Context context, String filePath, BaseUpdateInfo baseUpdateInfo) throws RuntimeException {
        File file = new File(filePath);
        boolean installApkFlag = file.exists();

        if (file.exists()) {
            String expectedMD5 = baseUpdateInfo.getHexMD5();
            // Unlike the pre-download check, a null or empty expected MD5 skips the hash
            // comparison entirely here.
            if (expectedMD5 != null && !expectedMD5.isEmpty()) {
                String md5Local = FileMD5Util.getFileMD5ToString(file);
                if (md5Local == null || !md5Local.equalsIgnoreCase(expectedMD5)) {
                    return false;
                }
            }

            int apkVersionCode = ApkInfoUtil.getApkVersionCode(context, file.getAbsolutePath());
            int appVersionCode = ApkInfoUtil.getAppVersionCode(context);

            // An equal version code still passes, so reinstalling the same version is allowed. For
            // example, APK 120 against installed 121 is refused.
            if (apkVersionCode < appVersionCode) {
                installApkFlag = false;
            }
        }
        return installApkFlag;
    }
}
