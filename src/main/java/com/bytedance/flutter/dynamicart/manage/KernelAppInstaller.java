/*
 * Installs downloaded plugin zips on a background executor. prepareInstallPackage deletes older
 * pending files that share the plugin's name prefix, then moves the new zip into the
 * pending-install directory. installDownloaded later runs InstallTask, which passes each .zip
 * there not yet tried in this process to installOne. installOne parses the zip into a KernelApp
 * and runs the verifier's client-version, app-version and dependency checks in that order. It then
 * asks KernelAppManager whether to install, copies the zip to its installed path, and reports each
 * outcome through the state manager, plugin report events and the error notifier.
 */
package com.bytedance.flutter.dynamicart.manage;

import android.os.AsyncTask;

import com.bytedance.common.utility.io.IOUtils;
import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.log.DynamicartLogger;
import com.bytedance.flutter.dynamicart.reporter.PluginReportManager;
import com.bytedance.flutter.dynamicart.state.DynamicartState;
import com.bytedance.flutter.dynamicart.state.DynamicartStateManager;
import com.bytedance.flutter.dynamicart.util.PathUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class KernelAppInstaller {

    public static void installDownloaded(Runnable callback) {
        // The task runs on the adapter's executor, and the callback runs in onPostExecute after
        // the scan.
        new InstallTask(callback).executeOnExecutor(Dynamicart.getAdapter().getExecutor());
    }

    /**
     * The deletion and the move happen on the executor, so they finish after this method returns,
     * and the move's result is discarded.
     */
    public static void prepareInstallPackage(final String pluginName, final File file) {
        Dynamicart.getAdapter().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File[] files = new File(PathUtils.getPendingInstallDirPath()).listFiles();
                if (files == null) {
                    return;
                }
                for (File f : files) {
                    // Removes earlier pending packages of the same plugin, e.g. "foo_3.zip" when
                    // pluginName is "foo", before the new file arrives.
                    if (f != null && f.getName().startsWith(pluginName + "_")) {
                        f.delete();
                    }
                }
                movePlugin2PendingInstallDir(file);
            }
        });
    }

    private static boolean movePlugin2PendingInstallDir(File file) {
        // renameTo reports failure by returning false rather than throwing.
        return file.renameTo(new File(PathUtils.getPendingInstallDirPath(), file.getName()));
    }

    /**
     * An unparsable zip is deleted, as is one that reaches installation, whether it succeeds or
     * fails, and one that comes back VERIFY_FAILED from isNeedInstall. A zip that fails one of the
     * three checks, or that isNeedInstall declines in any other state, stays in the pending
     * directory.
     */
    private static void installOne(File zip) {
        long startTime = System.currentTimeMillis();
        KernelApp kernelApp = KernelApp.fromFile(zip);
        if (kernelApp == null) {
            IOUtils.deleteFile(zip.getAbsolutePath());
            return;
        }
        // Sent right after parsing, before any check, for each package that parses.
        PluginReportManager.getInstance().notifyPluginEvent(20000, kernelApp.pluginName, kernelApp.pluginVersion, System.currentTimeMillis());
        if (!checkClientVersion(kernelApp)) {
            notifyAppVerifyFailed(kernelApp);
            RuntimeException exception = new RuntimeException("宿主版本：" + Dynamicart.getAdapter().getUpdateVersionCode() + "，插件信息：" + kernelApp.toString());
            exception.setStackTrace(Thread.currentThread().getStackTrace());
            PluginReportManager.getInstance().notifyPluginErrorEvent(22001, kernelApp.pluginName, kernelApp.pluginVersion, exception, System.currentTimeMillis());
            DynamicartLogger.testLog("宿主版本号不满足saveu配置：" + kernelApp.toString());
            Dynamicart.getAdapter().getErrorInfoNotifier().onErrorInfo("宿主版本号不满足saveu配置：" + kernelApp.pluginName + "|" + kernelApp.pluginVersion);
            return;
        }
        // The checks run in order and stop at the first failure. Each check sets state to
        // VERIFY_FAILED before notifyAppVerifyFailed builds its state from the app.
        if (!checkKernelAppVersion(kernelApp)) {
            notifyAppVerifyFailed(kernelApp);
            RuntimeException exception = new RuntimeException("宿主版本：" + Dynamicart.getAdapter().getUpdateVersionCode() + "，插件信息：" + kernelApp.toString());
            exception.setStackTrace(Thread.currentThread().getStackTrace());
            PluginReportManager.getInstance().notifyPluginErrorEvent(22002, kernelApp.pluginName, kernelApp.pluginVersion, exception, System.currentTimeMillis());
            DynamicartLogger.testLog("插件版本号不满足宿主配置：" + kernelApp.toString());
            Dynamicart.getAdapter().getErrorInfoNotifier().onErrorInfo("插件版本号不满足宿主配置：" + kernelApp.pluginName + "|" + kernelApp.pluginVersion);
            return;
        }
        // Unlike the two checks above, this failure only sends a report event; it writes no test
        // log and sends no error info.
        if (!checkKernelAppDependencies(kernelApp)) {
            notifyAppVerifyFailed(kernelApp);
            RuntimeException exception = new RuntimeException("宿主版本：" + Dynamicart.getAdapter().getUpdateVersionCode() + "，插件信息：" + kernelApp.toString());
            exception.setStackTrace(Thread.currentThread().getStackTrace());
            PluginReportManager.getInstance().notifyPluginErrorEvent(22003, kernelApp.pluginName, kernelApp.pluginVersion, exception, System.currentTimeMillis());
            return;
        }

        // The state read below is whatever the app carries after isNeedInstall. For PENDING the
        // zip is kept for a later start; for VERIFY_FAILED the zip is deleted and reported, and
        // the log message treats that case as an older package.
        if (!KernelAppManager.getInstance().isNeedInstall(kernelApp)) {
            if (kernelApp.state == KernelApp.PENDING) {
                notifyAppInstallPending(kernelApp);
                DynamicartLogger.testLog("下次启动时安装该包：" + kernelApp.toString());
            } else if (kernelApp.state == KernelApp.VERIFY_FAILED) {
                IOUtils.deleteFile(zip.getAbsolutePath());
                KernelApp app = KernelAppManager.getInstance().getKernelApp(kernelApp.pluginName);
                // Reports 0 when the manager has no app under this plugin name.
                int ver = app != null ? app.pluginVersion : 0;
                RuntimeException exception = new RuntimeException("宿主已安装版本：" + ver + "，插件信息：" + kernelApp.toString());
                exception.setStackTrace(Thread.currentThread().getStackTrace());
                PluginReportManager.getInstance().notifyPluginErrorEvent(22005, kernelApp.pluginName, kernelApp.pluginVersion, exception, System.currentTimeMillis());
                DynamicartLogger.testLog("下发的包较旧：" + kernelApp.toString());
                Dynamicart.getAdapter().getErrorInfoNotifier().onErrorInfo("下发的包较旧：" + kernelApp.pluginName + "|" + kernelApp.pluginVersion);
            }
            return;
        } else if (installKernelApp(kernelApp, zip)) {
            KernelAppManager.getInstance().notifyKernelAppInstalled(kernelApp);
            notifyAppInstalled(kernelApp);
            PluginReportManager.getInstance().notifyPluginSuccessEvent(21000, kernelApp.pluginName, kernelApp.pluginVersion, System.currentTimeMillis() - startTime, System.currentTimeMillis());
        } else {
            notifyAppInstallFailed(kernelApp);
            // The state becomes INSTALLED_FAILED only after notifyAppInstallFailed has built its
            // DynamicartState from the app.
            kernelApp.state = KernelApp.INSTALLED_FAILED;
            RuntimeException exception = new RuntimeException("宿主版本：" + Dynamicart.getAdapter().getUpdateVersionCode() + "，插件信息：" + kernelApp.toString());
            exception.setStackTrace(Thread.currentThread().getStackTrace());
            PluginReportManager.getInstance().notifyPluginErrorEvent(22004, kernelApp.pluginName, kernelApp.pluginVersion, exception, System.currentTimeMillis());
            DynamicartLogger.testLog("安装失败：" + kernelApp.toString());
            Dynamicart.getAdapter().getErrorInfoNotifier().onErrorInfo("安装失败：" + kernelApp.pluginName + "|" + kernelApp.pluginVersion);
        }
        // Reached after both installation success and failure, so the pending copy is removed in
        // both cases.
        IOUtils.deleteFile(zip.getAbsolutePath());
    }

    /**
     * Each check helper marks the app VERIFY_FAILED on failure, so later reports and the caller
     * see that state.
     */
    private static boolean checkClientVersion(KernelApp app) {
        if (KernelAppManager.getInstance().getVerifier().isClientVersionValid(app)) {
            return true;
        }
        app.state = KernelApp.VERIFY_FAILED;
        return false;
    }

    private static boolean checkKernelAppVersion(KernelApp app) {
        if (KernelAppManager.getInstance().getVerifier().isKernelAppVersionValid(app)) {
            return true;
        }
        app.state = KernelApp.VERIFY_FAILED;
        return false;
    }

    private static boolean checkKernelAppDependencies(KernelApp app) {
        if (KernelAppManager.getInstance().getVerifier().isKernelAppDependenciesValid(app)) {
            return true;
        }
        app.state = KernelApp.VERIFY_FAILED;
        return false;
    }

    /**
     * Success is judged by whether the target file exists after copyFile, not by any result from
     * the copy.
     */
    private static boolean installKernelApp(KernelApp app, File zip) {
        File target = PathUtils.getInstalledPackageFile(app);
        IOUtils.copyFile(zip, target);
        if (target.exists()) {
            app.state = KernelApp.INSTALLED;
            return true;
        }
        return false;
    }

    // installed
    private static void notifyAppInstalled(KernelApp app) {
        DynamicartStateManager.getInstance().modifyState(DynamicartState.fromKernelApp(app, 5));
    }

    // install failed
    private static void notifyAppInstallFailed(KernelApp app) {
        DynamicartStateManager.getInstance().modifyState(DynamicartState.fromKernelApp(app, 6));
    }

    // verify failed
    private static void notifyAppVerifyFailed(KernelApp app) {
        DynamicartStateManager.getInstance().modifyState(DynamicartState.fromKernelApp(app, 8));
    }

    // install pending
    private static void notifyAppInstallPending(KernelApp app) {
        DynamicartStateManager.getInstance().modifyState(DynamicartState.fromKernelApp(app, 4));
    }

    static class InstallTask extends AsyncTask<Void, Void, Void> {

        private Runnable mCallback;

        /**
         * Static, so it is shared by every InstallTask in the process. Once installOne returns for
         * a path, later tasks skip that path even if the file remains, such as a zip kept as
         * PENDING.
         */
        private static final Set<String> mCheckedFile = new HashSet<>();

        InstallTask(Runnable callback) {
            this.mCallback = callback;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mCallback != null) {
                mCallback.run();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // listFiles returns null when the directory is missing or unreadable; the callback
            // still runs through onPostExecute.
            File[] files = new File(PathUtils.getPendingInstallDirPath()).listFiles();
            if (files == null) {
                return null;
            }
            for (File f : files) {
                // Only names ending in ".zip" are installed, and other files are ignored.
                if (f != null && f.getName().endsWith(".zip")) {
                    if (!mCheckedFile.contains(f.getAbsolutePath())) {
                        installOne(f);
                        // The path is added after installOne returns, so it is marked even when
                        // the zip was kept for a later start. If installOne throws, the path is
                        // not marked.
                        mCheckedFile.add(f.getAbsolutePath());
                    }
                }
            }
            return null;
        }
    }
}
