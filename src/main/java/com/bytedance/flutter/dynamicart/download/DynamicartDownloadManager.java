/*
 * Drives one plugin download from request to install. downloadWithDownloader builds a
 * DynamicDownloadModel whose notifier feeds events back into this class, hands it to the adapter's
 * IDynamicDownloader, and then records a PENDING state. Progress updates become DOWNLOADING
 * states. Success triggers an MD5 check of the saved file, which leads either to the DOWNLOADED
 * state, saved plugin info, package preparation and install, or to VERIFY_FAILED and deletion of
 * the file. A download failure records DOWNLOAD_FAILED, and each stage also sends a report event
 * through PluginReportManager.
 */
package com.bytedance.flutter.dynamicart.download;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.http.PluginDownloadBean;
import com.bytedance.flutter.dynamicart.log.DynamicartLogger;
import com.bytedance.flutter.dynamicart.manage.KernelAppInstaller;
import com.bytedance.flutter.dynamicart.manage.KernelAppManager;
import com.bytedance.flutter.dynamicart.reporter.PluginReportManager;
import com.bytedance.flutter.dynamicart.state.DynamicartState;
import com.bytedance.flutter.dynamicart.state.DynamicartStateManager;
import com.bytedance.flutter.dynamicart.util.NetworkUtils;
import com.bytedance.flutter.dynamicart.util.PathUtils;

import java.io.File;

/**
 * 处理插件下载流程
 */
public class DynamicartDownloadManager {
    private static final String LOG_TAG = "dynamicart-" + DynamicartDownloadManager.class.getSimpleName();

    /**
     * Volatile, so the double-checked lock in getInstance never publishes a half-built instance.
     */
    private static volatile DynamicartDownloadManager INSTANCE;

    private Application mContext;

    public static DynamicartDownloadManager getInstance() {
        if (INSTANCE == null) {
            synchronized (DynamicartDownloadManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DynamicartDownloadManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Reads the application from the adapter, so getInstance must not run before Dynamicart.init
     * has set the adapter.
     */
    private DynamicartDownloadManager() {
        mContext = Dynamicart.getAdapter().getApplication();
    }

    /**
     * 开始下载
     *
     * @param pluginDownloadBean 插件下载实体
     */
    public void downloadWithDownloader(@NonNull PluginDownloadBean pluginDownloadBean) {
        // A new notifier is made for each call and closes over pluginDownloadBean, so every
        // download keeps its own start time and state updates.
        final IDynamicDownloadNotifier downloadNotifier = new IDynamicDownloadNotifier() {
            private long startTime;

            @Override
            public void onStart() {
                // Recorded here and subtracted in onSuccessed to give the download duration that
                // goes into the success report.
                startTime = System.currentTimeMillis();
                DynamicartLogger.d(LOG_TAG, "download start : " + pluginDownloadBean.mPluginName + " : " + pluginDownloadBean.mVersionCode);
                // The start report uses event code 10000 with -1 as both duration and network
                // type, and no exception.
                PluginReportManager.getInstance().reportEvent(
                        10000,
                        pluginDownloadBean.mPluginName,
                        pluginDownloadBean.mVersionCode,
                        -1L,
                        -1,
                        null,
                        System.currentTimeMillis()
                );
            }

            @Override
            public void onProgress(@NonNull DynamicDownloadInfo downloadInfo) {
                updateDownloadProgressState(downloadInfo, pluginDownloadBean);
            }

            @Override
            public void onSuccessed(@NonNull DynamicDownloadInfo downloadInfo) {
                DynamicartLogger.d(LOG_TAG, "download onSuccessed : " + pluginDownloadBean.mPluginName + " : " + pluginDownloadBean.mVersionCode);
                // For example, a start at 1000 ms and a success at 4500 ms give a downloadTime of
                // 3500.
                long downloadTime = System.currentTimeMillis() - startTime;
                doDownloadSucceed(downloadInfo, pluginDownloadBean, downloadTime);
            }

            @Override
            public void onFailed(@NonNull DynamicDownloadInfo downloadInfo) {
                DynamicartLogger.d(LOG_TAG, "download onFailed : " + pluginDownloadBean.mPluginName + " : " + pluginDownloadBean.mVersionCode, downloadInfo.errorException);
                // State and report are handled first; then the test log is written and the
                // adapter's error notifier is told the plugin name and version.
                doDownloadFailed(pluginDownloadBean, downloadInfo.errorException, downloadInfo.errorCode);
                DynamicartLogger.testLog("下载失败：" + pluginDownloadBean.toString());
                Dynamicart.getAdapter().getErrorInfoNotifier().onErrorInfo("下载失败：" + pluginDownloadBean.mPluginName + "|" + pluginDownloadBean.mVersionCode);
            }
        };
        // File name and directory come from PathUtils with the same arguments that
        // doDownloadSucceed uses later to find the file, so the two calls must keep matching.
        DynamicDownloadModel downloadModel = new DynamicDownloadModel(
                pluginDownloadBean.mUrl,
                PathUtils.getPackageFileName(pluginDownloadBean.mPluginName, pluginDownloadBean.mVersionCode),
                PathUtils.getDownloadDirPath(),
                pluginDownloadBean.isWifiOnly,
                pluginDownloadBean.mBackupUrlList,
                downloadNotifier);
        // The request goes to whatever downloader the adapter supplies; the PENDING state is
        // written only after this call returns.
        Dynamicart.getAdapter().getDynamicDownloader().downloadKernalApp(downloadModel);
        DynamicartState state = DynamicartState.fromPluginDownloadBean(pluginDownloadBean, com.bytedance.flutter.dynamicart.constant.DynamicartStatusCode.PENDING);
        DynamicartStateManager.getInstance().modifyState(state);
    }

    /**
     * 更新下载进度
     *
     * @param downloadInfo
     * @param pluginDownloadBean
     */
    private void updateDownloadProgressState(@NonNull DynamicDownloadInfo downloadInfo, @NonNull PluginDownloadBean pluginDownloadBean) {
        // Progress with totalBytes of 0 is dropped, so no DOWNLOADING state appears until the size
        // is known; for example, 0 of 0 is skipped and 512 of 2048 is published.
        if (downloadInfo.totalBytes != 0) {
            DynamicartState state = DynamicartState.fromPluginDownloadBean(pluginDownloadBean, com.bytedance.flutter.dynamicart.constant.DynamicartStatusCode.DOWNLOADING);
            state.setTotalBytesToDownload(downloadInfo.totalBytes);
            state.setBytesDownloaded(downloadInfo.curBytes);
            DynamicartStateManager.getInstance().modifyState(state);
        }
    }

    /**
     * 下载成功后的通知
     *
     * @param downloadInfo       下载后的文件信息
     * @param pluginDownloadBean
     */
    private void doDownloadSucceed(@NonNull DynamicDownloadInfo downloadInfo, @NonNull PluginDownloadBean pluginDownloadBean, long downloadTime) {
        //拿到已经下载成功的插件，校验MD5值
        File fileToCheck = new File(PathUtils.getDownloadDirPath(), PathUtils.getPackageFileName(pluginDownloadBean.mPluginName, pluginDownloadBean.mVersionCode));
        // The file is located again from the plugin name and version rather than from
        // downloadInfo, so it must sit where the model told the downloader to save it.
        String md5 = DigestUtils.md5Hex(fileToCheck);
        // An empty hash fails the check, and the comparison is exact string equality, so a case
        // difference between the computed hex and mMd5 also fails.
        boolean checkMd5 = (!TextUtils.isEmpty(md5)) && md5.equals(pluginDownloadBean.mMd5);
        if (checkMd5) {
            //上报下载成功
            PluginReportManager.getInstance().reportEvent(
                    11000,
                    pluginDownloadBean.mPluginName,
                    pluginDownloadBean.mVersionCode,
                    downloadTime,
                    NetworkUtils.getNetworkType(mContext),
                    null,
                    System.currentTimeMillis()
            );
            // Steps run in this order after the success report: the state, the saved info with the
            // hash, package preparation from the verified file, then install.
            updateDownloadSucceedState(downloadInfo, pluginDownloadBean);
            //保存md5，以及插件下载的具体信息
            KernelAppManager.getInstance().savePluginInfo(md5, pluginDownloadBean);
            //准备安装包
            KernelAppInstaller.prepareInstallPackage(pluginDownloadBean.mPluginName, fileToCheck);
            //安装
            KernelAppManager.getInstance().install();
        } else {
            //MD5校验失败
            RuntimeException runtimeException = new RuntimeException("Check md5 failed. " + md5 + " != " + pluginDownloadBean.mMd5);
            // Gives the reported exception the stack of the thread that found the mismatch.
            runtimeException.setStackTrace(Thread.currentThread().getStackTrace());
            // VERIFY_FAILED is published and reported before the file is deleted, and nothing is
            // installed on this path.
            updateVerifyFailedState(pluginDownloadBean);
            //上报MD5校验失败
            PluginReportManager.getInstance().reportEvent(
                    12001,
                    pluginDownloadBean.mPluginName,
                    pluginDownloadBean.mVersionCode,
                    -1L,
                    NetworkUtils.getNetworkType(mContext),
                    runtimeException,
                    System.currentTimeMillis()
            );
            //MD5校验失败，删除下载的插件
            fileToCheck.delete();
            DynamicartLogger.testLog("MD5校验失败：" + pluginDownloadBean.toString());
            Dynamicart.getAdapter().getErrorInfoNotifier().onErrorInfo("MD5失败：" + pluginDownloadBean.mPluginName + "|" + pluginDownloadBean.mVersionCode);
        }
    }

    /**
     * 下载成功回调状态
     *
     * @param downloadInfo       下载后的大小信息
     * @param pluginDownloadBean 下载的插件
     */
    private void updateDownloadSucceedState(@NonNull DynamicDownloadInfo downloadInfo, @NonNull PluginDownloadBean pluginDownloadBean) {
        // Copies the final byte counts from the downloader into the DOWNLOADED state.
        DynamicartState state = DynamicartState.fromPluginDownloadBean(pluginDownloadBean, com.bytedance.flutter.dynamicart.constant.DynamicartStatusCode.DOWNLOADED);
        state.setTotalBytesToDownload(downloadInfo.totalBytes);
        state.setBytesDownloaded(downloadInfo.curBytes);
        DynamicartStateManager.getInstance().modifyState(state);
    }

    /**
     * 下载失败回调状态
     *
     * @param pluginDownloadBean 下载的插件
     * @param exception          回调的异常信息
     */
    private void updateDownloadFailedState(@NonNull PluginDownloadBean pluginDownloadBean, @Nullable Exception exception) {
        DynamicartState state = DynamicartState.fromPluginDownloadBean(pluginDownloadBean, com.bytedance.flutter.dynamicart.constant.DynamicartStatusCode.DOWNLOAD_FAILED);
        // Every download failure gets state error code -100, whatever the downloader's code is;
        // the downloader's code reaches only the report, through getErrorCode.
        state.setErrorCode(-100);
        state.setException(exception);
        DynamicartStateManager.getInstance().modifyState(state);
    }

    /**
     * MD5校验失败回调状态
     *
     * @param pluginDownloadBean 下载的插件
     */
    private void updateVerifyFailedState(@NonNull PluginDownloadBean pluginDownloadBean) {
        // No byte counts, error code or exception are set on this state.
        DynamicartState state = DynamicartState.fromPluginDownloadBean(pluginDownloadBean, com.bytedance.flutter.dynamicart.constant.DynamicartStatusCode.VERIFY_FAILED);
        DynamicartStateManager.getInstance().modifyState(state);
    }

    /**
     * 下载失败的处理
     *
     * @param pluginDownloadBean 下载的插件
     * @param exception          异常信息
     * @param errorCode          错误码
     */
    private void doDownloadFailed(@NonNull PluginDownloadBean pluginDownloadBean, @Nullable Exception exception, int errorCode) {
        // The report carries the downloader's code offset by getErrorCode and the network type at
        // the time of failure.
        updateDownloadFailedState(pluginDownloadBean, exception);
        //上报下载失败，传入对应的errorcode
        PluginReportManager.getInstance().reportEvent(
                getErrorCode(errorCode),
                pluginDownloadBean.mPluginName,
                pluginDownloadBean.mVersionCode,
                -1L,
                NetworkUtils.getNetworkType(mContext),
                exception,
                System.currentTimeMillis()
        );
    }

    /**
     * 获取下载错误码处理
     *
     * @param errorCode 错误码
     * @return 修改后的错误码
     */
    private int getErrorCode(int errorCode) {
        // Maps a downloader code into the report range that starts at 12000: 0 gives 12000, and a
        // code of 5 gives 12005.
        if (errorCode == 0) {
            return 12000;
        } else {
            return 12000 + errorCode;
        }
    }
}
