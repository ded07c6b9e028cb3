/*
 * Serves plugin APKs through a package-manager interface. onCreate loads the configured
 * PluginAttributes into mPluginHouse and starts installing them, and run() finishes init on a pool
 * thread and wakes waitForReady callers. Installing copies a verified APK, its native libraries
 * and its secondary dexes into per-version directories, with progress kept in each attribute's
 * mLifeCycle. Resolving parses the installed APK and registers its activities, receivers, services
 * and providers in mPackages and four intent resolvers, which answer the component and intent
 * queries. Many queries first call ensurePluginFileExists to drop installed plugins whose source
 * file is gone. mPluginHouse and mPackages are the monitors for attribute and parsed-package
 * state.
 */
package com.bytedance.frameworks.plugin.pm;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.PluginReporter;
import com.bytedance.frameworks.plugin.core.MetaManager;
import com.bytedance.frameworks.plugin.core.MultiDexExtractor;
import com.bytedance.frameworks.plugin.core.PluginClassLoader;
import com.bytedance.frameworks.plugin.core.PluginContext;
import com.bytedance.frameworks.plugin.dependency.BaseAttribute;
import com.bytedance.frameworks.plugin.dependency.Dependency;
import com.bytedance.frameworks.plugin.dependency.PluginAttribute;
import com.bytedance.frameworks.plugin.dependency.PluginHelper;
import com.bytedance.frameworks.plugin.helper.NativeLibraryHelper;
import com.bytedance.frameworks.plugin.util.FileUtils;
import com.bytedance.frameworks.plugin.util.IOUtils;
import com.bytedance.frameworks.plugin.util.Logger;
import com.bytedance.frameworks.plugin.util.PackageVerifyer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Runnable so that onCreate can hand this same instance to the thread pool as the
 * second init stage. It then shares mPluginHouse and the resolvers with the install tasks it
 * starts.
 */
public class PluginPackageManagerProvider extends PluginPackageManagerNative implements Runnable {

    /**
     * Tag used only for the per-call timing log at the end of installLocalPlugin.
     */
    private static final String TAG = PluginPackageManagerProvider.class.getSimpleName();

    //基于插件apk解析出来的信息
    final HashMap<String, PluginPackageParser.Package> mPackages = new HashMap<String, PluginPackageParser.Package>();    // packageName --> pkg init by scan

    //插件四大组件信息
    final ActivityIntentResolver mActivities = new ActivityIntentResolver();
    /**
     * Receivers use the activity resolver type because parsed receivers are
     * PluginPackageParser.Activity objects. scanPackageLI registers them with type "receiver", so
     * their filter priorities are not reset the way activity priorities are.
     */
    final ActivityIntentResolver mReceivers = new ActivityIntentResolver();
    /**
     * Holds the services of every resolved plugin, keyed by component and by intent filter.
     */
    final ServiceIntentResolver mServices = new ServiceIntentResolver();
    /**
     * Holds the providers of every resolved plugin. resolveContentProvider does not use it; it
     * scans mPackages instead.
     */
    final ProviderIntentResolver mProviders = new ProviderIntentResolver();

    /**
     * Becomes true only in run(), after the second pluginInitialize stage. isReady reads it, and
     * waitForReady checks it under mWaitLock.
     */
    final AtomicBoolean mInitCompleted = new AtomicBoolean(false);
    /**
     * Registry of all configured plugin attributes keyed by package name. It is also the monitor
     * that guards lifecycle transitions and attribute replacement.
     */
    final PluginHouse mPluginHouse = new PluginHouse();
    /**
     * Monitor used only to park waitForReady callers until run() calls notifyAll.
     */
    final Object mWaitLock = new Object();

    /**
     * Runs when the provider is created. This stage does the configuration parse, the first
     * pluginInitialize pass and the install dispatch; the rest is deferred to run() on the pool.
     */
    @Override
    public boolean onCreate() {

        // Uses the provider's own context only when no application context has been registered
        // yet, so an earlier setAppContext call is kept.
        if (PluginApplication.getAppContext() == null) {
            PluginApplication.setAppContext(getContext());
        }

        //1. 解析出来插件的配置信息
        Collection<PluginAttribute> attributes = PluginConfig.parse(PluginApplication.getAppContext());

        //2. 初始化插件仓库
        mPluginHouse.clear();
        // The house is cleared just before this, so a repeated onCreate replaces the attribute set
        // rather than merging into it.
        mPluginHouse.addAll(attributes);
        // The same flag value 4 is then given to installSync, so the attributes this pass handles
        // are the ones installed during onCreate.
        PluginHelper.getInstance().pluginInitialize(mPluginHouse, 4);

        // Already installed plugins are handled synchronously, the others asynchronously.
        installSync(4);

        // Continue initialization on a background thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
        // Returns true at once even though installs may still be running on pool threads.
        return true;
    }

    /**
     * Second init stage, run on a pool thread. Ready waiters are released before the flag-3
     * installs start, so waitForReady does not wait for those installs to finish.
     */
    @Override
    public void run() {
        // Second pass with flag 3. Its attributes are installed later by installAysnc with the
        // same value.
        PluginHelper.getInstance().pluginInitialize(mPluginHouse, 3);
        // The flag is set before notifyAll. A waiter that enters its synchronized block after this
        // point sees true and does not wait.
        mInitCompleted.set(true);
        // notifyAll must be called while holding mWaitLock; otherwise it throws
        // IllegalMonitorStateException.
        synchronized (mWaitLock) {
            mWaitLock.notifyAll();
        }

        // Install asynchronously after notifying all waiters.
        installAysnc(3);
    }


    /**
     * Installs the attributes selected by flag. Attributes already INSTALLED go through
     * installLocalPlugin on the calling thread; for them only the resolve step can run, so a
     * RIGHTNOW plugin is parsed before onCreate returns. Every other attribute is handed to the
     * thread pool.
     */
    private void installSync(int flag) {
        // Takes one snapshot iterator of the attributes that getPluginAttributes returns for this
        // flag.
        Iterator<PluginAttribute> installSyncList = mPluginHouse.getPluginAttributes(flag).iterator();

        // The null check guards the iterator reference; an empty collection simply skips the loop.
        while (installSyncList != null && installSyncList.hasNext()) {
            // Declared final so the anonymous Runnable below can capture it.
            final PluginAttribute pluginAttribute = installSyncList.next();
            // 已安装的插件同步处理
            if (pluginAttribute.mLifeCycle == PluginAttribute.LifeCycle.INSTALLED) {
                // forceResolve is false, so a resolve happens here only when the plugin's load
                // sign is RIGHTNOW.
                installLocalPlugin(pluginAttribute, false);
            } else {
                // A not-yet-installed plugin would need file copying, so it is installed off the
                // thread that runs onCreate.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 其余插件异步安装
                        installLocalPlugin(pluginAttribute, false);
                    }
                });
            }
        }
    }

    /**
     * Sends every attribute selected by flag to the thread pool as a separate task, without
     * checking its state first. installLocalPlugin itself decides whether install or resolve is
     * needed.
     */
    private void installAysnc(int flag) {
        Iterator<PluginAttribute> installSyncList = mPluginHouse.getPluginAttributes(flag).iterator();
        while (installSyncList != null && installSyncList.hasNext()) {
            final PluginAttribute pluginAttribute = installSyncList.next();
            // Each attribute gets its own task, so installs of different plugins may run in
            // parallel.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // 异步安装
                    try {
                        // Any exception is caught and printed inside the task, so a failing plugin
                        // does not affect other tasks or the pool thread.
                        installLocalPlugin(pluginAttribute, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 安装本地插件，并按需解析
     *
     * @param pluginAttribute
     * @param forceResolve    为true时不论加载标记都进行解析
     */

    private void installLocalPlugin(PluginAttribute pluginAttribute, boolean forceResolve) {
        // Start time for the elapsed-time log at the end of the method.
        long time = System.currentTimeMillis();

        //安装环节
        boolean needInstall;
        // The check and the switch to INSTALLING happen under the house lock. If two threads reach
        // this point for the same plugin, only the first installs; the second sees INSTALLING and
        // goes straight to the resolve step.
        synchronized (mPluginHouse) {
            // Install only when a source path is set and the file exists, the lifecycle index is
            // below INSTALLED's, and no other install is running. For example, an attribute
            // already INSTALLED skips this whole block.
            needInstall = pluginAttribute != null && !TextUtils.isEmpty(pluginAttribute.mPluginPath) && new File(pluginAttribute.mPluginPath).exists()
                    && pluginAttribute.mLifeCycle.getIndex() < PluginAttribute.LifeCycle.INSTALLED.getIndex()
                    && pluginAttribute.mLifeCycle != PluginAttribute.LifeCycle.INSTALLING;
            if (needInstall) {
                pluginAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALLING;
            }
        }
        // The copy and verification below run outside the lock, so other house operations are not
        // blocked during file I/O.
        if (needInstall) {

            // Each failure below ends in the catch block, which sets INSTALL_FAILED and removes
            // the package directory.
            try {
                //1. 开始安装本地插件
                PluginReporter.reportInstall(pluginAttribute.mPluginPath, 1, "开始安装");
                pluginAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALLING;
                // Clears the plugin's package directory first, so files from an earlier version or
                // a failed attempt are not mixed with the new install.
                FileUtils.deleteDir(PluginContext.getPackageDir(pluginAttribute.mPackageName));

                // On a failed signature check, the source at mPluginPath is removed as well, so
                // the same file is not tried again.
                if (!PackageVerifyer.checkSignature(pluginAttribute.mPluginPath)) {
                    PluginReporter.reportInstall(pluginAttribute.mPluginPath, -1, "安装包签名校验失败");
                    FileUtils.deleteDir(pluginAttribute.mPluginPath);
                    throw new Exception("checkSignature failed");
                }

                // Every permission the plugin APK requests must also be requested by the host; see
                // checkPermission.
                if (!checkPermission(pluginAttribute.mPluginPath)) {
                    PluginReporter.reportInstall(pluginAttribute.mPluginPath, -1, "安装包权限校验失败");
                    FileUtils.deleteDir(pluginAttribute.mPluginPath);
                    throw new Exception("checkPermission failed");
                }

                // Destination of the APK copy, derived from the package name and version code. The
                // resolve step and ensurePluginFileExists rebuild this same path.
                String path = PluginContext.getSourceFile(pluginAttribute.mPackageName, pluginAttribute.mVersionCode);
                // The version is marked false before any file is written and true only at the end.
                // A run that stops partway leaves it marked false.
                MetaManager.getInst().markAsInstalled(pluginAttribute.mPackageName, pluginAttribute.mVersionCode, false);

                // A copy failure is reported here and then rethrown, so the outer catch still
                // handles state and cleanup.
                try {
                    IOUtils.copyFile(pluginAttribute.mPluginPath, path);
                } catch (Exception e) {
                    PluginReporter.reportInstall(pluginAttribute.mPluginPath, -1, "安装包拷贝失败");
                    throw e;
                }

                // Native libraries are extracted from the copied APK, not from the source, into a
                // per-version library directory.
                String libs = PluginContext.getNativeLibraryDir(pluginAttribute.mPackageName, pluginAttribute.mVersionCode);
                // Only a result of 1 counts as success; any other result fails the install.
                if (NativeLibraryHelper.copyNativeBinaries(new File(path), new File(libs), pluginAttribute.mPackageName) != 1) {
                    PluginReporter.reportInstall(pluginAttribute.mPluginPath, -1, "安装包动态库拷贝失败");
                    throw new Exception("copy so failed");
                }

                // 解压 secondary dex 到插件数据目录下
                try {
                    // Secondary dexes go under the plugin's data directory, in
                    // files/secondary-dexes.
                    String secondaryFolderName = "files/secondary-dexes";
                    File secondaryFolder = new File(PluginContext.getDataDir(pluginAttribute.mPackageName), secondaryFolderName);
                    // A failure here is only printed, and the install continues to INSTALLED
                    // without the extracted dexes.
                    MultiDexExtractor.load(pluginAttribute.mPackageName, new File(path), secondaryFolder, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //创建一次插件ClassLoader
                String dex1 = PluginContext.getDalvikCacheDir(pluginAttribute.mPackageName, pluginAttribute.mVersionCode);
                // The native library directory is passed as the second path argument, the same
                // directory the libraries were copied into above.
                String dex2 = PluginContext.getNativeLibraryDir(pluginAttribute.mPackageName, pluginAttribute.mVersionCode);
                // The loader is built for its construction side effects only; the instance is not
                // stored anywhere.
                new PluginClassLoader(path, dex1, dex2, ClassLoader.getSystemClassLoader());

                // INSTALLED is set before the meta record is marked true, and both happen before
                // the source file is deleted.
                pluginAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALLED;
                // Marks this version's install as complete, matching the false mark set before
                // copying.
                MetaManager.getInst().markAsInstalled(pluginAttribute.mPackageName, pluginAttribute.mVersionCode, true);
                // Only a source file under the download directory is deleted. A source elsewhere,
                // such as one named by configuration, is left in place.
                if (pluginAttribute.mPluginPath.startsWith(PluginContext.getDownloadDir())) {
                    new File(pluginAttribute.mPluginPath).delete();
                }

                // if install success,the plugin path should be direct to local apk
                pluginAttribute.mPluginPath = path;

                // Reported with the new path, because mPluginPath was just switched to the
                // installed copy.
                PluginReporter.reportInstall(pluginAttribute.mPluginPath, 2, "安装成功");
                Logger.d("Install plugin " + pluginAttribute.mPackageName + " success");
            } catch (Exception e) {
                pluginAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALL_FAILED;
                FileUtils.deleteDir(PluginContext.getPackageDir(pluginAttribute.mPackageName));

                // The exception message is the reason passed to the reporter; it may be null for
                // exceptions created without one.
                PluginReporter.reportInstall(pluginAttribute.mPluginPath, -1, e.getMessage());

                Logger.d("Install plugin " + pluginAttribute.mPackageName + " failed");
            }
        }

        //解析环节
        synchronized (mPluginHouse) {
            // The attribute is read back from the house, so the object resolved here need not be
            // the one passed in, for example after installPackage has force-added a replacement.
            PluginAttribute attribute = mPluginHouse.get(pluginAttribute.mPackageName);

            // Resolve only after a successful install or a failed resolve, and only when the load
            // sign is RIGHTNOW or the caller forces it. A plugin with another load sign stays
            // INSTALLED at startup until tryLoad forces the resolve.
            if (attribute != null
                    && (attribute.mLifeCycle == PluginAttribute.LifeCycle.INSTALLED || attribute.mLifeCycle == PluginAttribute.LifeCycle.RESOLVE_FAILED)
                    && (attribute.mLoadSign == PluginAttribute.LoadSign.RIGHTNOW || forceResolve)) {
                // 解析插件中的所有信息至 mPackages 中
                try {
                    PluginReporter.reportResolve(attribute.mPluginPath, 1, "开始解析");
                    // Components from a previous resolve are unregistered first, so a repeated
                    // resolve does not leave duplicate filters in the resolvers.
                    deletePackageLI(attribute.mPackageName);

                    attribute.mLifeCycle = PluginAttribute.LifeCycle.RESOLVING;
                    // Parses the installed copy at the per-version path, not whatever mPluginPath
                    // holds.
                    String path = PluginContext.getSourceFile(attribute.mPackageName, attribute.mVersionCode);
                    // Runs while the house lock is held, so other threads that need mPluginHouse
                    // wait for the whole APK parse.
                    scanPackageLI(path, 0);
                    attribute.mLifeCycle = PluginAttribute.LifeCycle.RESOLVED;

                    PluginReporter.reportResolve(attribute.mPluginPath, 2, "解析成功");
                    Logger.d("Resolve plugin " + attribute.mPackageName + " success");
                } catch (Exception e) {
                    attribute.mLifeCycle = PluginAttribute.LifeCycle.RESOLVE_FAILED;

                    Logger.d("Resolve plugin " + attribute.mPackageName + " failed");

                    PluginReporter.reportResolve(attribute.mPluginPath, -1, e.getMessage());
                }
            }
        }
        // Logged on every call, including calls where nothing was installed or resolved.
        Log.d(TAG, String.format("installLocalPlugin cost time %s ms", System.currentTimeMillis() - time));
    }

    /**
     * Loads a plugin on demand. It marks the attribute with a load trigger, waits for any running
     * install or resolve, then makes up to three forced attempts. If the plugin is still below
     * RESOLVED, the trigger is cleared again.
     */
    @Override
    public void tryLoad(String pluginPkgName) {
        PluginAttribute pluginAttribute = null;

        // 标记该插件已触发加载
        synchronized (mPluginHouse) {
            // Scans the house by package name under the lock, so setting the trigger is serialized
            // with installPackage's check of mLoadTrigger.
            Iterator<PluginAttribute> iterator = mPluginHouse.iterator();
            while (iterator != null && iterator.hasNext()) {
                PluginAttribute attribute = iterator.next();
                if (attribute != null && TextUtils.equals(pluginPkgName, attribute.mPackageName)) {
                    pluginAttribute = attribute;
                    // Any non-null object works as the marker. installPackage does not replace an
                    // attribute below ACTIVED while this marker is set, unless its path is empty.
                    pluginAttribute.mLoadTrigger = new Object();
                    break;
                }
            }
        }

        // An unknown package name leaves pluginAttribute null, and the call returns without doing
        // anything.
        if (pluginAttribute != null) {

            // Polls every 5 ms while another thread is installing or resolving, so the attempts
            // below do not run alongside that work.
            while (pluginAttribute.mLifeCycle == PluginAttribute.LifeCycle.INSTALLING
                    || pluginAttribute.mLifeCycle == PluginAttribute.LifeCycle.RESOLVING) {
                // wait install complete and resolve complete.
                try {
                    // An interrupt is swallowed and polling continues until the state changes.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }

            //检测插件状态是否可用，并尝试安装、解析3次
            int times = 0;
            // Each attempt calls installLocalPlugin with forceResolve true, which installs if
            // needed and then resolves regardless of load sign. For example, if two resolves fail
            // and the third succeeds, the loop ends after three calls; if the first call resolves,
            // only one is made.
            while (times < 3 && pluginAttribute.mLifeCycle.getIndex() < PluginAttribute.LifeCycle.RESOLVED.getIndex()) {
                installLocalPlugin(pluginAttribute, true);
                times++;
            }

            // After three failed attempts the trigger is removed, so a later installPackage may
            // again replace this attribute.
            if (pluginAttribute.mLifeCycle.getIndex() < PluginAttribute.LifeCycle.RESOLVED.getIndex()) {
                synchronized (mPluginHouse) {
                    pluginAttribute.mLoadTrigger = null;
                }
            }
        }

    }

    /**
     * Reports only whether run() has finished its first stage; it does not report whether installs
     * have finished.
     */
    @Override
    public boolean isReady() {
        return mInitCompleted.get();
    }

    /**
     * Returns at once when init has finished. Otherwise it blocks until run() calls notifyAll. The
     * flag is checked under mWaitLock, so a notifyAll cannot slip in between the check and wait().
     * An interrupt ends the wait even though init may not be complete.
     */
    @Override
    public void waitForReady() {
        synchronized (mWaitLock) {
            try {
                if (!mInitCompleted.get()) mWaitLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True for any configured package in the house, whatever its lifecycle state and whether or
     * not its file exists.
     */
    @Override
    public boolean isPluginPackage(String packageName) {
        // Iterates the house without taking its lock.
        Iterator<PluginAttribute> iterator = mPluginHouse.iterator();
        while (iterator != null && iterator.hasNext()) {
            PluginAttribute attribute = iterator.next();
            if (attribute != null && TextUtils.equals(attribute.mPackageName, packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists configured plugins whose current mPluginPath file exists. After a successful install
     * that path is the installed copy, so installed plugins are listed as well.
     */
    @Override
    public List<String> getExistedPluginPackageNames() {
        List<String> packageNames = new ArrayList<String>();
        Iterator<PluginAttribute> iterator = mPluginHouse.iterator();
        while (iterator != null && iterator.hasNext()) {
            PluginAttribute attribute = iterator.next();
            if (attribute != null && !TextUtils.isEmpty(attribute.mPluginPath) && new File(attribute.mPluginPath).exists()) {
                packageNames.add(attribute.mPackageName);
            }
        }
        return packageNames;
    }

    /**
     * Moves a configured plugin to ACTIVED. installPackage compares against ACTIVED's index when
     * deciding whether a new version may replace the attribute right away.
     */
    @Override
    public void activate(String pluginPkgName) {
        synchronized (mPluginHouse) {
            PluginAttribute attribute = mPluginHouse.get(pluginPkgName);
            if (attribute != null) {
                attribute.mLifeCycle = PluginAttribute.LifeCycle.ACTIVED;
            }
        }
    }

    /**
     * Returns null when the house has no king plugin attribute.
     */
    @Override
    public String getKingPluginPackageName() {
        PluginAttribute attribute = mPluginHouse.getKingPluginAttributes();
        if (attribute != null) {
            return attribute.mPackageName;
        }

        return null;
    }

    /**
     * Returns the shared user id of a resolved plugin when it has one, and otherwise the given
     * name. A plugin that was never resolved is not in mPackages, so its own name comes back.
     */
    @Override
    public String generateContextPackageName(String packageName) {
        synchronized (mPackages) {
            PluginPackageParser.Package pkg = mPackages.get(packageName);
            if (pkg != null && !TextUtils.isEmpty(pkg.mSharedUserId)) {
                return pkg.mSharedUserId;
            }
        }
        return packageName;
    }

    /**
     * False for packages that have not been resolved, since only parsed packages are in mPackages.
     */
    @Override
    public boolean isStandalone(String packageName) {
        synchronized (mPackages) {
            PluginPackageParser.Package pkg = mPackages.get(packageName);
            return pkg != null && pkg.mStandalone;
        }
    }

    /**
     * Returns the live house attribute, not a copy, so callers see later lifecycle changes.
     */
    @Override
    public BaseAttribute getPluginBaseAttribute(String packageName) {
        synchronized (mPluginHouse) {
            return mPluginHouse.get(packageName);
        }
    }

    /**
     * Skips attributes with a version code of 0 or less. For example, a configured plugin whose
     * attribute carries version 0 is left out.
     */
    @Override
    public List<BaseAttribute> getAllPluginBaseAttribute() {
        List<BaseAttribute> pluginAttributes = new ArrayList<BaseAttribute>();
        Iterator<PluginAttribute> iterator = mPluginHouse.iterator();
        while (iterator != null && iterator.hasNext()) {
            PluginAttribute attribute = iterator.next();
            if (attribute != null && attribute.mVersionCode > 0) {
                pluginAttributes.add(attribute);
            }
        }
        return pluginAttributes;
    }

    /**
     * Runs the missing-file cleanup first. A plugin whose installed source file was deleted is
     * removed from the house and then reports false.
     */
    @Override
    public boolean checkPluginInstalled(String packageName) {
        //清理源文件已丢失的已安装插件
        ensurePluginFileExists();

        synchronized (mPluginHouse) {
            PluginAttribute target = mPluginHouse.get(packageName);
            if (target != null) {
                //判断插件是否已经安装
                return target.mLifeCycle.getIndex() >= PluginAttribute.LifeCycle.INSTALLED.getIndex();
            }
        }
        return false;
    }

    /**
     * Accepts the plugin only if every permission it requests is also requested by the host. For
     * example, if the plugin asks for a permission the host does not list, the result is false.
     */
    private boolean checkPermission(String pluginApkPath) {
        try {
            // Reads the host's own requested permissions from the system package manager.
            PackageInfo pi = PluginApplication.getAppContext().getPackageManager().getPackageInfo(PluginApplication.getAppContext().getPackageName(),
                    PackageManager.GET_PERMISSIONS);  // 主干apk信息
            // getPackageArchiveInfo returns null when the archive cannot be parsed; the null
            // dereference that follows is caught below and gives false.
            PackageInfo pluginPi = PluginApplication.getAppContext().getPackageManager().getPackageArchiveInfo(pluginApkPath, PackageManager.GET_PERMISSIONS);
            // A host that requests no permissions gives an empty list, so any plugin permission
            // then fails the check.
            List<String> permissions = pi.requestedPermissions != null ? Arrays.asList(pi.requestedPermissions) : Collections.<String>emptyList();
            // A plugin that requests no permissions always passes.
            if (pluginPi.requestedPermissions != null && pluginPi.requestedPermissions.length > 0) {
                for (String perm : pluginPi.requestedPermissions) {
                    if (!permissions.contains(perm)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including failure to read either package, counts as a failed check.
            return false;
        }

        return true;
    }

    /**
     * Finds every plugin whose lifecycle index is at least INSTALLED's but whose per-version
     * source file no longer exists, and deletes it through deletePackage. Names are collected
     * first and deleted after the loop, because deletePackage removes entries from mPluginHouse
     * and must not do so while it is being iterated.
     */
    private void ensurePluginFileExists() {
        List<String> illegalPkgs = new ArrayList<String>();
        Iterator<PluginAttribute> iterator = mPluginHouse.iterator();
        while (iterator != null && iterator.hasNext()) {
            PluginAttribute attribute = iterator.next();
            if (attribute != null
                    && attribute.mLifeCycle.getIndex() >= PluginAttribute.LifeCycle.INSTALLED.getIndex()) {
                // Checks the per-version installed copy rather than mPluginPath, because that is
                // the file the resolve step parses.
                String sourceFile = PluginContext.getSourceFile(attribute.mPackageName, attribute.mVersionCode);
                if (!new File(sourceFile).exists()) {
                    illegalPkgs.add(attribute.mPackageName);
                }
            }
        }

        for (String pkg : illegalPkgs) {
            // Each deletion also unregisters the plugin's components and removes its package
            // directory.
            deletePackage(pkg, 0);
        }
    }

    /**
     * Returns null for packages that have not been resolved, even when they are configured and
     * installed.
     */
    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) {
        ensurePluginFileExists();
        synchronized (mPackages) {
            PluginPackageParser.Package p = mPackages.get(packageName);
            if (p != null) {
                return PluginPackageParser.generatePackageInfo(p, flags);
            }
        }
        return null;
    }

    /**
     * Returns 0 when the plugin is unknown or its lifecycle index is below INSTALLED's.
     */
    @Override
    public int getInstalledPluginVersion(String packageName) {
        //检测, 已经安装的插件是否存在
        ensurePluginFileExists();

        synchronized (mPluginHouse) {
            PluginAttribute target = mPluginHouse.get(packageName);
            // The package-name comparison also guards against an attribute stored under a key that
            // differs from its own mPackageName.
            if ((target != null) && (target.mLifeCycle.getIndex() >= PluginAttribute.LifeCycle.INSTALLED.getIndex()) && TextUtils.equals(packageName, target.mPackageName)) {
                return target.mVersionCode;
            }
        }
        return 0;
    }

    /**
     * Lists packages whose lifecycle index is at least INSTALLED's, after missing-file cleanup has
     * removed broken entries.
     */
    @Override
    public List<String> getInstalledPackageNames() {
        //检测, 已经安装的插件是否存在
        ensurePluginFileExists();

        List<String> pkgs = new ArrayList<String>();
        Iterator<PluginAttribute> iterator = mPluginHouse.iterator();
        while (iterator != null && iterator.hasNext()) {
            PluginAttribute attribute = iterator.next();
            if (attribute != null
                    && attribute.mLifeCycle.getIndex() >= PluginAttribute.LifeCycle.INSTALLED.getIndex()) {
                pkgs.add(attribute.mPackageName);
            }
        }
        return pkgs;
    }

    /**
     * Only resolved, non-standalone plugins can share resources; the answer then comes from the
     * house attribute's mShareRes flag.
     */
    @Override
    public boolean shareResources(String packageName) {
        synchronized (mPackages) {
            PluginPackageParser.Package pkg = mPackages.get(packageName);
            if (pkg != null && !pkg.mStandalone) {
                return mPluginHouse.get(packageName).mShareRes;
            }
        }
        return false;
    }

    /**
     * Builds ProviderInfos for one resolved package. An empty processName matches every provider;
     * otherwise only providers declared for that process are returned. Returns an empty list, not
     * null, when nothing is found.
     */
    @Override
    public List<ProviderInfo> getProviders(String packageName, String processName, int flags) {
        ensurePluginFileExists();
        synchronized (mPackages) {
            PluginPackageParser.Package p = mPackages.get(packageName);
            if (p != null) {
                List<PluginPackageParser.Provider> pkgProviders = p.providers;
                if (pkgProviders != null && pkgProviders.size() > 0) {
                    List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
                    for (PluginPackageParser.Provider provider : pkgProviders) {
                        ProviderInfo pi = PluginPackageParser.generateProviderInfo(provider, flags);
                        // Providers for which generateProviderInfo gives null are skipped.
                        if (pi != null && (TextUtils.isEmpty(processName) || TextUtils.equals(processName, pi.processName))) {
                            providers.add(pi);
                        }
                    }
                    return providers;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Looks up the plugin's own component name first. If that misses, it tries the alias keyed by
     * the host package name, which exists only for activities of plugins whose shared user id
     * equals the host package.
     */
    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        ensurePluginFileExists();
        synchronized (mPackages) {
            PluginPackageParser.Activity a = mActivities.mAllActivities.get(component);
            if (a == null) {
                // For example, ComponentName(hostPackage, activityName) is found here when the
                // plugin shares the host's user id.
                a = mActivities.mCoupledActivities.get(component);
            }
            if (a != null) {
                return PluginPackageParser.generateActivityInfo(a, flags);
            }
        }
        return null;
    }

    /**
     * Same two-map lookup as getActivityInfo, against the receiver resolver.
     */
    @Override
    public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        ensurePluginFileExists();
        synchronized (mPackages) {
            PluginPackageParser.Activity a = mReceivers.mAllActivities.get(component);
            if (a == null) {
                a = mReceivers.mCoupledActivities.get(component);
            }
            if (a != null) {
                return PluginPackageParser.generateActivityInfo(a, flags);
            }
        }
        return null;
    }

    /**
     * Same two-map lookup, against the service resolver.
     */
    @Override
    public ServiceInfo getServiceInfo(ComponentName component, int flags) {
        ensurePluginFileExists();
        synchronized (mPackages) {
            PluginPackageParser.Service s = mServices.mAllServices.get(component);
            if (s == null) {
                s = mServices.mCoupledServices.get(component);
            }
            if (s != null) {
                return PluginPackageParser.generateServiceInfo(s, flags);
            }
        }
        return null;
    }

    /**
     * Same two-map lookup, against the provider resolver.
     */
    @Override
    public ProviderInfo getProviderInfo(ComponentName component, int flags) {
        ensurePluginFileExists();
        synchronized (mPackages) {
            PluginPackageParser.Provider p = mProviders.mAllProviders.get(component);
            if (p == null) {
                p = mProviders.mCoupledProviders.get(component);
            }
            if (p != null) {
                return PluginPackageParser.generateProviderInfo(p, flags);
            }
        }
        return null;
    }

    /**
     * Returns the first entry of the activity query result, or null when nothing matches.
     */
    @Override
    public ResolveInfo resolveIntent(Intent intent, String resolvedType,
            int flags) {
        List<ResolveInfo> resolveInfos = queryIntentActivities(intent, resolvedType, flags);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            return resolveInfos.get(0);
        }
        return null;
    }

    /**
     * Explicit intents give at most one result through getActivityInfo. Implicit intents are
     * matched against one package's activity filters when intent.getPackage names a resolved
     * plugin, and against all registered activity filters otherwise.
     */
    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        ComponentName comp = intent.getComponent();
        // Selectors exist from API 15 on. When no component is set and a selector is present, the
        // selector replaces the whole intent, so it is both matched and used for the component
        // check.
        if (comp == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (intent.getSelector() != null) {
                intent = intent.getSelector();
                comp = intent.getComponent();
            }
        }
        // The explicit path returns before ensurePluginFileExists, although getActivityInfo runs
        // that cleanup itself.
        if (comp != null) {
            final List<ResolveInfo> list = new ArrayList<ResolveInfo>(1);
            final ActivityInfo ai = getActivityInfo(comp, flags);
            if (ai != null) {
                final ResolveInfo ri = new ResolveInfo();
                ri.activityInfo = ai;
                list.add(ri);
            }
            return list;
        }
        ensurePluginFileExists();

        // The lock keeps mPackages and the resolver state, including the mFlags the resolver
        // stores, consistent during the query.
        synchronized (mPackages) {
            final String pkgName = intent.getPackage();
            if (!TextUtils.isEmpty(pkgName)) {
                final PluginPackageParser.Package pkg = mPackages.get(pkgName);
                if (pkg != null) {
                    ArrayList<PluginPackageParser.Activity> list = pkg.activities;
                    return mActivities.queryIntentForPackage(intent, resolvedType, list, flags);
                }
            }
            // Also reached when the named package is not a resolved plugin; matching then falls
            // back to all plugins.
            return mActivities.queryIntent(intent, resolvedType, flags);
        }
    }

    /**
     * Same selector handling and explicit or package-scoped or global lookup as
     * queryIntentActivities, against the receiver resolver.
     */
    @Override
    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
        ComponentName comp = intent.getComponent();
        if (comp == null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (intent.getSelector() != null) {
                intent = intent.getSelector();
                comp = intent.getComponent();
            }
        }
        if (comp != null) {
            final List<ResolveInfo> list = new ArrayList<ResolveInfo>(1);
            final ActivityInfo ai = getReceiverInfo(comp, flags);
            if (ai != null) {
                final ResolveInfo ri = new ResolveInfo();
                ri.activityInfo = ai;
                list.add(ri);
            }
            return list;
        }
        ensurePluginFileExists();

        synchronized (mPackages) {
            final String pkgName = intent.getPackage();
            if (!TextUtils.isEmpty(pkgName)) {
                final PluginPackageParser.Package pkg = mPackages.get(pkgName);
                if (pkg != null) {
                    ArrayList<PluginPackageParser.Activity> list = pkg.receivers;
                    return mReceivers.queryIntentForPackage(intent, resolvedType, list, flags);
                }
            }
            return mReceivers.queryIntent(intent, resolvedType, flags);
        }
    }

    /**
     * Returns the first entry of the service query result, or null when nothing matches.
     */
    @Override
    public ResolveInfo resolveService(Intent intent, String resolvedType,
            int flags) {
        List<ResolveInfo> resolves = queryIntentServices(intent, resolvedType, flags);
        if (resolves != null && resolves.size() > 0) {
            return resolves.get(0);
        }
        return null;
    }

    /**
     * Same structure as queryIntentActivities, against services; explicit results fill serviceInfo
     * instead of activityInfo.
     */
    @Override
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        ComponentName comp = intent.getComponent();
        if (comp == null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (intent.getSelector() != null) {
                intent = intent.getSelector();
                comp = intent.getComponent();
            }
        }
        if (comp != null) {
            final List<ResolveInfo> list = new ArrayList<ResolveInfo>(1);
            final ServiceInfo si = getServiceInfo(comp, flags);
            if (si != null) {
                final ResolveInfo ri = new ResolveInfo();
                ri.serviceInfo = si;
                list.add(ri);
            }

            return list;
        }
        ensurePluginFileExists();
        synchronized (mPackages) {
            final String pkgName = intent.getPackage();
            if (!TextUtils.isEmpty(pkgName)) {
                final PluginPackageParser.Package pkg = mPackages.get(pkgName);
                if (pkg != null) {
                    ArrayList<PluginPackageParser.Service> list = pkg.services;
                    return mServices.queryIntentForPackage(intent, resolvedType, list, flags);
                }
            }
            return mServices.queryIntent(intent, resolvedType, flags);
        }
    }

    /**
     * Unlike the other queries, selectors are not considered here; only the intent's own component
     * is checked.
     */
    @TargetApi(19)
    @Override
    public List<ResolveInfo> queryIntentProviders(Intent intent, String resolvedType, int flags) {
        ComponentName comp = intent.getComponent();
        if (comp != null) {
            final List<ResolveInfo> list = new ArrayList<ResolveInfo>(1);
            final ProviderInfo pi = getProviderInfo(comp, flags);
            if (pi != null) {
                final ResolveInfo ri = new ResolveInfo();
                ri.providerInfo = pi;
                list.add(ri);
            }
            return list;
        }
        ensurePluginFileExists();
        synchronized (mPackages) {
            final String pkgName = intent.getPackage();
            if (!TextUtils.isEmpty(pkgName)) {
                final PluginPackageParser.Package pkg = mPackages.get(pkgName);
                if (pkg != null) {
                    ArrayList<PluginPackageParser.Provider> list = pkg.providers;
                    return mProviders.queryIntentForPackage(intent, resolvedType, list, flags);
                }
            }
            return mProviders.queryIntent(intent, resolvedType, flags);
        }
    }

    /**
     * Scans every provider of every resolved package and returns the first whose authority equals
     * the argument. mPackages is a HashMap, so if two plugins declare the same authority, which
     * one wins is not defined.
     */
    @Override
    public ProviderInfo resolveContentProvider(String authority, int flags) {
        ensurePluginFileExists();
        synchronized (mPackages) {
            for (PluginPackageParser.Package pkg : mPackages.values()) {
                List<PluginPackageParser.Provider> pkgProviders = pkg.providers;
                if (pkgProviders != null && pkgProviders.size() > 0) {
                    for (PluginPackageParser.Provider provider : pkgProviders) {
                        ProviderInfo info = PluginPackageParser.generateProviderInfo(provider, flags);
                        if (info != null && TextUtils.equals(authority, info.authority)) {
                            return info;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A resolved plugin gets its own generated ApplicationInfo. Otherwise, when GET_META_DATA is
     * requested, the result starts from the host's ApplicationInfo and gains the meta-data of
     * every resolved plugin whose shared user id equals packageName. Without that flag it returns
     * null.
     */
    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        ensurePluginFileExists();
        synchronized (mPackages) {
            final PluginPackageParser.Package pkg = mPackages.get(packageName);
            if (pkg != null) {
                return PluginPackageParser.generateApplicationInfo(pkg, flags);
            }

            if ((flags & PackageManager.GET_META_DATA) != 0) {
                final ApplicationInfo ai = new ApplicationInfo(PluginApplication.getAppContext().getApplicationInfo());
                // Makes sure there is a Bundle to merge into when the host has no meta-data.
                if (ai.metaData == null) {
                    ai.metaData = new Bundle();
                }
                for (PluginPackageParser.Package item : mPackages.values()) {
                    if (TextUtils.equals(item.mSharedUserId, packageName) &&
                            item.mAppMetaData != null && !item.mAppMetaData.isEmpty()) {
                        // When two such plugins share a key, the one met later in HashMap order
                        // overwrites the earlier value.
                        ai.metaData.putAll(item.mAppMetaData);
                    }
                }

                return ai;
            }
        }
        return null;
    }

    /**
     * Installs an APK file supplied at runtime. Return codes as coded: 2 missing file, 4 bad
     * signature, 5 extra permissions, 3 package not configured, 6 dependency mismatch, 7 version
     * already installed, 8 copy failure, 9 native library failure, 1 installed.
     */
    @Override
    public int installPackage(String filePath, boolean forceInstall, int flags) {
        PluginReporter.reportInstall(filePath, 1, "开始安装");
        // An empty path or a missing file returns 2 before any verification.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            PluginReporter.reportInstall(filePath, -1, "安装包不存在");
            return 2;
        }

        // A file that fails the signature check is deleted before returning 4.
        if (!PackageVerifyer.checkSignature(filePath)) {
            new File(filePath).delete();
            PluginReporter.reportInstall(filePath, -1, "安装包签名校验失败");
            return 4;
        }

        // A file requesting permissions the host lacks is deleted before returning 5.
        if (!checkPermission(filePath)) {
            new File(filePath).delete();
            PluginReporter.reportInstall(filePath, -1, "安装包权限校验失败");
            return 5;
        }

        // Get plugin dependency info before install
        PluginAttribute targetPackageAttribute = PluginHelper.getInstance().parseDependency(new File(filePath));
        // parseDependency returns null only when the file is gone.
        if (targetPackageAttribute == null) {
            // Returns 2 when parseDependency gives no attribute for the file.
            PluginReporter.reportInstall(filePath, -1, "安装包不存在");
            return 2;
        }
        if (targetPackageAttribute != null) {
            // 该包名未在插件配置中，不允许安装
            PluginAttribute attribute = mPluginHouse.get(targetPackageAttribute.mPackageName);
            // Only package names already in the configured house may be installed; anything else
            // returns 3.
            if (attribute == null) {
                PluginReporter.reportInstall(filePath, -1, "安装包配置信息缺失");
                return 3;
            }
        }

        // Host version and plugin-to-plugin ranges are checked in both directions; see
        // checkDependency.
        if (targetPackageAttribute != null && checkDependency(targetPackageAttribute) != PluginAttribute.CheckFlag.MATCHED) {
            PluginReporter.reportInstall(filePath, -1, "安装包依赖校验失败");
            // Unmatched dependency.
            return 6;
        }

        // Copy plugin file to plugin directory unless this version is already installed.
        boolean needCopy = !MetaManager.getInst().checkInstallComplete(targetPackageAttribute.mPackageName, targetPackageAttribute.mVersionCode);
        // When meta already records this package and version as complete, nothing is copied, 7 is
        // returned, and success is reported.
        if (!needCopy) {
            PluginReporter.reportInstall(filePath, 2, "安装成功");
            return 7;
        }
        // Marked false until the copy and extraction below are done, the same bracket
        // installLocalPlugin uses.
        MetaManager.getInst().markAsInstalled(targetPackageAttribute.mPackageName, targetPackageAttribute.mVersionCode, false);
        // Deletes the parent of this version's dalvik cache directory, if it exists, before the
        // new copy is written.
        File dalvik = new File(PluginContext.getDalvikCacheDir(targetPackageAttribute.mPackageName, targetPackageAttribute.mVersionCode));
        if (dalvik.getParentFile() != null && dalvik.getParentFile().exists()) {
            FileUtils.deleteDir(dalvik.getParent());
        }

        // The state changes go to the freshly parsed attribute, not the one stored in the house,
        // until forceAdd below.
        targetPackageAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALLING;

        String path = PluginContext.getSourceFile(targetPackageAttribute.mPackageName, targetPackageAttribute.mVersionCode);
        try {

            // Overwrites any earlier copy at the per-version source path.
            IOUtils.copyFile(filePath, path);
        } catch (IOException e) {
            PluginReporter.reportInstall(filePath, -1, "安装包拷贝失败");
            targetPackageAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALL_FAILED;
            // Returns 8 with INSTALL_FAILED, and the meta record stays false.
            return 8;
        }

        String lib = PluginContext.getNativeLibraryDir(targetPackageAttribute.mPackageName, targetPackageAttribute.mVersionCode);
        // Only a result of 1 counts as success; anything else returns 9.
        if (NativeLibraryHelper.copyNativeBinaries(new File(path), new File(lib), targetPackageAttribute.mPackageName) != 1) {
            PluginReporter.reportInstall(filePath, -1, "安装包的动态库拷贝失败");
            targetPackageAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALL_FAILED;
            return 9;
        }

        // 解压 secondary dex 到插件数据目录下
        try {
            // Secondary dexes go under the data directory, as in installLocalPlugin; failures are
            // only printed.
            File dexDir = new File(PluginContext.getDataDir(targetPackageAttribute.mPackageName), "files/secondary-dexes");
            MultiDexExtractor.load(targetPackageAttribute.mPackageName, new File(path), dexDir, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String dex1 = PluginContext.getDalvikCacheDir(targetPackageAttribute.mPackageName, targetPackageAttribute.mVersionCode);
        String dex2 = PluginContext.getNativeLibraryDir(targetPackageAttribute.mPackageName, targetPackageAttribute.mVersionCode);
        // Built only for its construction side effects; the instance is discarded.
        new PluginClassLoader(path, dex1, dex2, ClassLoader.getSystemClassLoader());

        targetPackageAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALLED;
        targetPackageAttribute.mPluginPath = path;
        MetaManager.getInst().markAsInstalled(targetPackageAttribute.mPackageName, targetPackageAttribute.mVersionCode, true);
        // The supplied file is always deleted after a successful copy, wherever it is located.
        new File(filePath).delete();

        Logger.d("Install plugin " + targetPackageAttribute.mPackageName + " success");
        PluginReporter.reportInstall(targetPackageAttribute.mPluginPath, 2, "安装成功");

        // The swap into the house and the optional resolve happen under the lock, serialized with
        // tryLoad's trigger marking.
        synchronized (mPluginHouse) {
            PluginAttribute attribute = mPluginHouse.get(targetPackageAttribute.mPackageName);
            // Replaces the stored attribute only if it is below ACTIVED and no tryLoad has marked
            // it, or if it has no path. A plugin that is active or being loaded keeps its current
            // attribute, although the new files are already on disk and marked complete.
            if (attribute != null && ((attribute.mLifeCycle.getIndex() < PluginAttribute.LifeCycle.ACTIVED.getIndex() && attribute.mLoadTrigger == null)
                    || TextUtils.isEmpty(attribute.mPluginPath))) {
                // The stored attribute is passed to copyIfMissing before forceAdd puts the new
                // attribute in its place.
                targetPackageAttribute.copyIfMissing(attribute);
                mPluginHouse.forceAdd(targetPackageAttribute);

                // Resolves the new version when it is RIGHTNOW, or when the old one was already
                // resolved or had failed to resolve, so a resolved plugin has its components
                // swapped for the new version's.
                if (targetPackageAttribute.mLoadSign == PluginAttribute.LoadSign.RIGHTNOW
                        || attribute.mLifeCycle == PluginAttribute.LifeCycle.RESOLVED
                        || attribute.mLifeCycle == PluginAttribute.LifeCycle.RESOLVE_FAILED) {
                    try {
                        PluginReporter.reportResolve(targetPackageAttribute.mPluginPath, 1, "开始解析");
                        // Unregisters the components of the old parse before the new APK is
                        // scanned.
                        deletePackageLI(attribute.mPackageName);

                        targetPackageAttribute.mLifeCycle = PluginAttribute.LifeCycle.RESOLVING;
                        scanPackageLI(path, 0);
                        targetPackageAttribute.mLifeCycle = PluginAttribute.LifeCycle.RESOLVED;

                        Logger.d("Resolve plugin " + targetPackageAttribute.mPackageName + " success");

                        PluginReporter.reportResolve(targetPackageAttribute.mPluginPath, 2, "解析成功");
                    } catch (Exception e) {
                        targetPackageAttribute.mLifeCycle = PluginAttribute.LifeCycle.RESOLVE_FAILED;
                        PluginReporter.reportResolve(targetPackageAttribute.mPluginPath, -1, e.getMessage());
                        Logger.d("Resolve plugin " + targetPackageAttribute.mPackageName + " failed");
                    }
                }
            }
        }
        // 1 is returned even when the house attribute was not replaced or the resolve failed.
        return 1;
    }

    /**
     * Unregisters the plugin's components, removes its house entry, deletes its package directory
     * and reports the deletion. Always returns 0, including for unknown packages.
     */
    @Override
    public int deletePackage(String packageName, int flags) {
        // The attribute is read before removal so its name and version are still available for the
        // report.
        PluginAttribute target = mPluginHouse.get(packageName);
        if (target != null) {
            deletePackageLI(packageName); // Delete from resolved map
            // After removal the plugin is unknown to isPluginPackage, tryLoad and later
            // installPackage calls.
            mPluginHouse.remove(packageName);
            FileUtils.deleteDir(PluginContext.getPackageDir(packageName));
            PluginReporter.reportDeleteOK(target.mPackageName, target.mVersionCode);
        }
        return 0;
    }

    // 解析插件apk并注册其中的组件
    private void scanPackageLI(String pathPackageName, int parseFlags) throws Exception {
        // A missing or empty path returns without throwing, so callers still set RESOLVED even
        // though nothing was registered.
        if (TextUtils.isEmpty(pathPackageName) || !new File(pathPackageName).exists()) {
            return;
        }


        // Parse failures throw to the caller, which then records RESOLVE_FAILED.
        PluginPackageParser.Package pkg = PluginPackageParser.create().parsePackage(new File(pathPackageName), parseFlags);
        // A null parse result registers nothing.
        if (pkg != null) {
            // All four resolvers and mPackages are updated under one lock, so queries see either
            // none or all of a package's components.
            synchronized (mPackages) {

                ArrayList<PluginPackageParser.Activity> activities = pkg.activities;
                if (activities != null && activities.size() > 0) {
                    for (PluginPackageParser.Activity a : activities) {
                        if (a != null) {
                            // The type "activity" makes addActivity reset positive filter
                            // priorities to 0.
                            mActivities.addActivity(a, "activity");
                        }
                    }
                }

                ArrayList<PluginPackageParser.Activity> receivers = pkg.receivers;
                if (receivers != null && receivers.size() > 0) {
                    for (PluginPackageParser.Activity a : receivers) {
                        if (a != null) {
                            // The type "receiver" keeps receiver filter priorities as declared.
                            mReceivers.addActivity(a, "receiver");
                        }
                    }
                }

                ArrayList<PluginPackageParser.Service> services = pkg.services;
                if (services != null && services.size() > 0) {
                    for (PluginPackageParser.Service s : services) {
                        if (s != null) {
                            mServices.addService(s);
                        }
                    }
                }

                ArrayList<PluginPackageParser.Provider> providers = pkg.providers;
                if (providers != null && providers.size() > 0) {
                    for (PluginPackageParser.Provider p : providers) {
                        if (p != null) {
                            mProviders.addProvider(p);
                        }
                    }
                }

                // Replaces any earlier entry with the same name. Callers run deletePackageLI
                // first, so the old entry's filters are not left behind in the resolvers.
                mPackages.put(pkg.packageName, pkg);
            }
        }

    }

    /**
     * Reverses scanPackageLI for one package, using the stored Package to know which filters and
     * map entries to remove. Does nothing for an empty name or a package that was never resolved.
     */
    private void deletePackageLI(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        synchronized (mPackages) {
            PluginPackageParser.Package pkg = mPackages.get(packageName);
            if (pkg != null) {
                ArrayList<PluginPackageParser.Activity> activities = pkg.activities;
                if (activities != null && activities.size() > 0) {
                    for (PluginPackageParser.Activity a : activities) {
                        if (a != null) {
                            mActivities.removeActivity(a, "activity");
                        }
                    }
                }

                ArrayList<PluginPackageParser.Activity> receivers = pkg.receivers;
                if (receivers != null && receivers.size() > 0) {
                    for (PluginPackageParser.Activity a : receivers) {
                        if (a != null) {
                            mReceivers.removeActivity(a, "receiver");
                        }
                    }
                }

                ArrayList<PluginPackageParser.Service> services = pkg.services;
                if (services != null && services.size() > 0) {
                    for (PluginPackageParser.Service s : services) {
                        if (s != null) {
                            mServices.removeService(s);
                        }
                    }
                }

                ArrayList<PluginPackageParser.Provider> providers = pkg.providers;
                if (providers != null && providers.size() > 0) {
                    for (PluginPackageParser.Provider p : providers) {
                        if (p != null) {
                            mProviders.removeProvider(p);
                        }
                    }
                }

                // The package leaves mPackages only after all its components have been
                // unregistered.
                mPackages.remove(packageName);
            }
        }
    }

    /*
     * 校验宿主版本，再校验插件与其所依赖插件之间的版本范围（双向）
     */
    private PluginAttribute.CheckFlag checkDependency(PluginAttribute attribute) {

        // The host version is checked first, with the house's king attribute as context; a failure
        // ends the check at once.
        if (!PluginHelper.getInstance().checkHostVersion(attribute, mPluginHouse.getKingPluginAttributes())) {
            return PluginAttribute.CheckFlag.UNMATCHED;
        }

        // King plugins skip the plugin-to-plugin checks, and so does a plugin that declares no
        // dependencies.
        if (attribute != null && !attribute.mPluginKing) {
            if (attribute.mDependOnPlugins != null && attribute.mDependOnPlugins.size() > 0) {
                synchronized (mPluginHouse) {
                    for (Dependency dependency : attribute.mDependOnPlugins) {
                        // A dependency is unmet if the depended-on plugin is not configured, or if
                        // its version code is outside the declared min/max range.
                        PluginAttribute dependOnAttribute = mPluginHouse.get(dependency.mPackageName);
                        if (dependOnAttribute == null || !PluginHelper.getInstance().ofRange(dependOnAttribute.mVersionCode, dependency.mMinVersionCode, dependency.mMaxVersionCode)) {
                            return PluginAttribute.CheckFlag.UNMATCHED; // Unmatched dependency.
                        }

                        // Reverse check. If the depended-on plugin itself declares a dependency
                        // back on this plugin, this plugin's version must fall in that range. For
                        // example, A version 9 depends on B, and B declares a range of 1 to 4 for
                        // A; 9 is outside it, so the result is UNMATCHED.
                        for (int i = 0; dependOnAttribute.mDependOnPlugins != null && i < dependOnAttribute.mDependOnPlugins.size(); i++) {
                            Dependency dependOnDependency = dependOnAttribute.mDependOnPlugins.get(i);
                            if (dependOnDependency != null && TextUtils.equals(attribute.mPackageName, dependOnDependency.mPackageName)) {
                                if (!PluginHelper.getInstance().ofRange(attribute.mVersionCode, dependOnDependency.mMinVersionCode, dependOnDependency.mMaxVersionCode)) {
                                    return PluginAttribute.CheckFlag.UNMATCHED; // Unmatched dependency.
                                }
                            }
                        }
                    }
                }
            }
        }

        return PluginAttribute.CheckFlag.MATCHED;
    }

    /**
     * Orders resolve results by higher priority first, then higher preferredOrder, then default
     * entries first, then higher match value. For example, priorities 10 and 0 put the 10 first.
     * Results that tie on all four keys compare as 0, so Collections.sort keeps their insertion
     * order.
     */
    private static final Comparator<ResolveInfo> mResolvePrioritySorter = new Comparator<ResolveInfo>() {
        @Override
        public int compare(ResolveInfo r1, ResolveInfo r2) {
            int v1 = r1.priority;
            int v2 = r2.priority;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            v1 = r1.preferredOrder;
            v2 = r2.preferredOrder;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            if (r1.isDefault != r2.isDefault) {
                return r1.isDefault ? -1 : 1;
            }
            v1 = r1.match;
            v2 = r2.match;
            if (v1 != v2) {
                return (v1 > v2) ? -1 : 1;
            }
            return 0;
        }
    };

    /**
     * Holds provider filters for intent matching, plus two lookup maps: one keyed by each
     * provider's own ComponentName, and one keyed by the host package for plugins that share the
     * host's user id. Every query first stores its flags in mFlags, which newResult reads later.
     */
    private final class ProviderIntentResolver extends IntentResolver<PluginPackageParser.ProviderIntentInfo, ResolveInfo> {

        private final HashMap<ComponentName, PluginPackageParser.Provider> mAllProviders = new HashMap<ComponentName, PluginPackageParser.Provider>();
        private final HashMap<ComponentName, PluginPackageParser.Provider> mCoupledProviders = new HashMap<ComponentName, PluginPackageParser.Provider>();

        /**
         * Per-query state set before each call into the base resolver; the callers' mPackages lock
         * keeps concurrent queries from overwriting it.
         */
        private int mFlags;

        /**
         * Turns the boolean into the MATCH_DEFAULT_ONLY flag so that newResult sees the same
         * setting.
         */
        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, boolean defaultOnly) {
            mFlags = defaultOnly ? PackageManager.MATCH_DEFAULT_ONLY : 0;
            return super.queryIntent(intent, resolvedType, defaultOnly, 0);
        }

        /**
         * The default-only decision passed to the base class is derived from the same flags stored
         * in mFlags.
         */
        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, int flags) {
            mFlags = flags;
            return super.queryIntent(intent, resolvedType,
                    (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0, 0);
        }

        /**
         * Matches only the given providers' filters. It builds one filter array per provider that
         * has filters, skips providers without filters, and returns null for a null list.
         */
        public List<ResolveInfo> queryIntentForPackage(Intent intent, String resolvedType,
                List<PluginPackageParser.Provider> packageProviders, int flags) {
            if (packageProviders == null) {
                return null;
            }

            mFlags = flags;
            final boolean defaultOnly = (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0;
            final int N = packageProviders.size();
            // Sized for one array per provider; providers without filters add nothing.
            ArrayList<PluginPackageParser.ProviderIntentInfo[]> listCut = new ArrayList<PluginPackageParser.ProviderIntentInfo[]>(N);

            int i;
            for (i = 0; i < N; ++i) {
                PluginPackageParser.Provider provider = packageProviders.get(i);
                ArrayList<PluginPackageParser.ProviderIntentInfo> intentFilters = provider.intents;
                if (intentFilters != null && intentFilters.size() > 0) {
                    PluginPackageParser.ProviderIntentInfo[] array = new PluginPackageParser.ProviderIntentInfo[intentFilters.size()];
                    intentFilters.toArray(array);
                    listCut.add(array);
                }
            }
            // The base class matches only against these arrays, not against every registered
            // filter.
            return super.queryIntentFromList(intent, resolvedType, defaultOnly, listCut, 0);
        }

        /**
         * Registers a provider by its own package and class name, and also under the host package
         * name when the owner's shared user id equals the host package.
         */
        public final void addProvider(PluginPackageParser.Provider p) {
            ComponentName c = new ComponentName(p.info.packageName, p.info.name);
            mAllProviders.put(c, p);
            // Also register under the host package name when sharing its user id
            if(TextUtils.equals(p.owner.mSharedUserId, PluginApplication.getAppContext().getPackageName())){
                // The alias keeps the provider's class name but uses the host package, so explicit
                // intents aimed at the host package find the plugin provider.
                c = new ComponentName(PluginApplication.getAppContext().getPackageName(), p.info.name);
                mCoupledProviders.put(c, p);
            }

            ArrayList<PluginPackageParser.ProviderIntentInfo> intents = p.intents;
            // A provider without filters is still found by component lookup but never by intent
            // matching.
            if (intents == null) {
                return;
            }

            final int NI = intents.size();
            int j;
            for (j = 0; j < NI; j++) {
                PluginPackageParser.ProviderIntentInfo intent = intents.get(j);
                addFilter(intent);
            }
        }

        /**
         * Mirror of addProvider: removes both map entries and every filter that addProvider
         * registered.
         */
        public final void removeProvider(PluginPackageParser.Provider p) {
            ComponentName c = new ComponentName(p.info.packageName, p.info.name);
            mAllProviders.remove(c);
            if(TextUtils.equals(p.owner.mSharedUserId, PluginApplication.getAppContext().getPackageName())){
                c = new ComponentName(PluginApplication.getAppContext().getPackageName(), p.info.name);
                mCoupledProviders.remove(c);
            }

            ArrayList<PluginPackageParser.ProviderIntentInfo> intents = p.intents;
            if (intents == null) {
                return;
            }

            final int NI = intents.size();
            int j;
            for (j = 0; j < NI; j++) {
                PluginPackageParser.ProviderIntentInfo intent = intents.get(j);
                removeFilter(intent);
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected boolean allowFilterResult(PluginPackageParser.ProviderIntentInfo filter, List<ResolveInfo> dest) {
            // Rejects a filter whose provider is already in the results, so a provider with
            // several matching filters appears only once.
            ProviderInfo filterPi = filter.provider.info;
            for (int i = dest.size() - 1; i >= 0; i--) {
                ProviderInfo destPi = dest.get(i).providerInfo;
                if ((destPi.name == filterPi.name) && (destPi.packageName == filterPi.packageName)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ProviderIntentInfo[] newArray(int size) {
            return new PluginPackageParser.ProviderIntentInfo[size];
        }

        @Override
        protected boolean isPackageForFilter(String packageName, PluginPackageParser.ProviderIntentInfo info) {
            // Lets the base class restrict matches to one package by comparing the provider's
            // package name.
            return TextUtils.equals(packageName, info.provider.info.packageName);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected ResolveInfo newResult(PluginPackageParser.ProviderIntentInfo filter, int match, int userId) {
            // The info is generated with flags 0 rather than mFlags; a null info drops this filter
            // from the results.
            ProviderInfo provider = PluginPackageParser.generateProviderInfo(filter.provider, 0);
            if (provider == null) {
                return null;
            }

            final ResolveInfo res = new ResolveInfo();
            res.providerInfo = provider;
            // The matching filter is attached only when the caller asked for GET_RESOLVED_FILTER.
            if ((mFlags & PackageManager.GET_RESOLVED_FILTER) != 0) {
                res.filter = filter;
            }
            // isDefault is computed only for default-only queries; otherwise it is false, which
            // affects the third key of the sorter.
            res.isDefault = (mFlags & PackageManager.MATCH_DEFAULT_ONLY) != 0
                    ? filter.hasCategory(Intent.CATEGORY_DEFAULT) : false;
            res.preferredOrder = 0;
            res.resolvePackageName = provider.packageName;
            res.icon = provider.icon;
            res.specificIndex = 1;
            res.labelRes = provider.labelRes;
            // The filter's priority becomes the sorter's first key.
            res.priority = filter.getPriority();
            res.match = match;
            return res;
        }

        @Override
        protected void sortResults(List<ResolveInfo> results) {
            // Uses the shared comparator, so provider results are ordered the same way as
            // activities and services.
            Collections.sort(results, mResolvePrioritySorter);
        }

    }

    /**
     * Same layout as the provider resolver, for services: two lookup maps, filters in the base
     * resolver, and mFlags set by each query for newResult.
     */
    private final class ServiceIntentResolver extends IntentResolver<PluginPackageParser.ServiceIntentInfo, ResolveInfo> {

        private final HashMap<ComponentName, PluginPackageParser.Service> mAllServices = new HashMap<ComponentName, PluginPackageParser.Service>();
        private final HashMap<ComponentName, PluginPackageParser.Service> mCoupledServices = new HashMap<ComponentName, PluginPackageParser.Service>();
        private int mFlags;

        /**
         * Turns the boolean into MATCH_DEFAULT_ONLY so that newResult and the matcher agree.
         */
        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, boolean defaultOnly) {
            mFlags = defaultOnly ? PackageManager.MATCH_DEFAULT_ONLY : 0;
            return super.queryIntent(intent, resolvedType, defaultOnly, 0);
        }

        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, int flags) {
            mFlags = flags;
            return super.queryIntent(intent, resolvedType,
                    (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0, 0);
        }

        /**
         * Matches only the given services' filters, one array per service that has any; a null
         * list gives null.
         */
        public List<ResolveInfo> queryIntentForPackage(Intent intent, String resolvedType,
                List<PluginPackageParser.Service> packageServices, int flags) {
            if (packageServices == null) {
                return null;
            }

            mFlags = flags;
            final boolean defaultOnly = (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0;
            final int N = packageServices.size();
            ArrayList<PluginPackageParser.ServiceIntentInfo[]> listCut = new ArrayList<PluginPackageParser.ServiceIntentInfo[]>(N);

            int i;
            for (i = 0; i < N; ++i) {
                PluginPackageParser.Service service = packageServices.get(i);
                ArrayList<PluginPackageParser.ServiceIntentInfo> intentFilters = service.intents;
                if (intentFilters != null && intentFilters.size() > 0) {
                    PluginPackageParser.ServiceIntentInfo[] array = new PluginPackageParser.ServiceIntentInfo[intentFilters.size()];
                    intentFilters.toArray(array);
                    listCut.add(array);
                }
            }
            return super.queryIntentFromList(intent, resolvedType, defaultOnly, listCut, 0);
        }

        /**
         * Registers under the plugin's own component name, plus a host-package alias when the
         * owner shares the host's user id.
         */
        public final void addService(PluginPackageParser.Service s) {
            ComponentName c = new ComponentName(s.info.packageName, s.info.name);
            mAllServices.put(c, s);
            // Also register under the host package name when sharing its user id
            if(TextUtils.equals(s.owner.mSharedUserId, PluginApplication.getAppContext().getPackageName())){
                c = new ComponentName(PluginApplication.getAppContext().getPackageName(), s.info.name);
                mCoupledServices.put(c, s);
            }

            ArrayList<PluginPackageParser.ServiceIntentInfo> intents = s.intents;
            if (intents == null) {
                return;
            }

            final int NI = intents.size();
            int j;
            for (j = 0; j < NI; j++) {
                PluginPackageParser.ServiceIntentInfo intent = intents.get(j);
                addFilter(intent);
            }
        }

        /**
         * Undoes addService: both map entries and every filter.
         */
        public final void removeService(PluginPackageParser.Service s) {
            ComponentName c = new ComponentName(s.info.packageName, s.info.name);
            mAllServices.remove(c);
            if(TextUtils.equals(s.owner.mSharedUserId, PluginApplication.getAppContext().getPackageName())){
                c = new ComponentName(PluginApplication.getAppContext().getPackageName(), s.info.name);
                mCoupledServices.remove(c);
            }

            ArrayList<PluginPackageParser.ServiceIntentInfo> intents = s.intents;
            if (intents == null) {
                return;
            }

            final int NI = intents.size();
            int j;
            for (j = 0; j < NI; j++) {
                PluginPackageParser.ServiceIntentInfo intent = intents.get(j);
                removeFilter(intent);
            }
        }

        @Override
        protected boolean allowFilterResult(PluginPackageParser.ServiceIntentInfo filter, List<ResolveInfo> dest) {
            ServiceInfo filterSi = filter.service.info;
            for (int i = dest.size() - 1; i >= 0; i--) {
                ServiceInfo destAi = dest.get(i).serviceInfo;
                if ((destAi.name == filterSi.name)
                        && (destAi.packageName == filterSi.packageName)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ServiceIntentInfo[] newArray(int size) {
            return new PluginPackageParser.ServiceIntentInfo[size];
        }

        @Override
        protected boolean isPackageForFilter(String packageName, PluginPackageParser.ServiceIntentInfo info) {
            return TextUtils.equals(packageName, info.service.info.packageName);
        }

        @Override
        protected ResolveInfo newResult(PluginPackageParser.ServiceIntentInfo filter, int match, int userId) {
            // Generated with flags 0; a null ServiceInfo drops the match.
            ServiceInfo service = PluginPackageParser.generateServiceInfo(filter.service, 0);
            if (service == null) {
                return null;
            }

            final ResolveInfo res = new ResolveInfo();
            res.serviceInfo = service;
            // The filter is exposed only with GET_RESOLVED_FILTER.
            if ((mFlags & PackageManager.GET_RESOLVED_FILTER) != 0) {
                res.filter = filter;
            }
            // Default status is evaluated only for default-only queries.
            res.isDefault = (mFlags & PackageManager.MATCH_DEFAULT_ONLY) != 0
                    ? filter.hasCategory(Intent.CATEGORY_DEFAULT) : false;
            res.preferredOrder = 0;
            res.resolvePackageName = service.packageName;
            res.icon = service.icon;
            res.specificIndex = 1;
            res.labelRes = service.labelRes;
            res.priority = filter.getPriority();
            res.match = match;
            return res;
        }

        @Override
        protected void sortResults(List<ResolveInfo> results) {
            Collections.sort(results, mResolvePrioritySorter);
        }

    }

    /**
     * Shared by activities and receivers (two instances). Each keeps its own component maps and
     * filter set, and mFlags is written by every query before the base class calls newResult.
     */
    private final class ActivityIntentResolver extends IntentResolver<PluginPackageParser.ActivityIntentInfo, ResolveInfo> {

        private int mFlags;
        private final HashMap<ComponentName, PluginPackageParser.Activity> mAllActivities = new HashMap<ComponentName, PluginPackageParser.Activity>();
        private final HashMap<ComponentName, PluginPackageParser.Activity> mCoupledActivities = new HashMap<ComponentName, PluginPackageParser.Activity>();

        /**
         * Turns the boolean into MATCH_DEFAULT_ONLY for newResult.
         */
        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, boolean defaultOnly) {
            mFlags = defaultOnly ? PackageManager.MATCH_DEFAULT_ONLY : 0;
            return super.queryIntent(intent, resolvedType, defaultOnly, 0);
        }

        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, int flags) {
            mFlags = flags;
            return super.queryIntent(intent, resolvedType,
                    (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0, 0);
        }

        /**
         * Restricts matching to the filters of the given activities, one array per activity with
         * filters; a null list gives null.
         */
        public List<ResolveInfo> queryIntentForPackage(Intent intent, String resolvedType,
                List<PluginPackageParser.Activity> packageActivities, int flags) {
            if (packageActivities == null) {
                return null;
            }

            mFlags = flags;
            final boolean defaultOnly = (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0;

            final int N = packageActivities.size();
            ArrayList<PluginPackageParser.ActivityIntentInfo[]> listCut = new ArrayList<PluginPackageParser.ActivityIntentInfo[]>(N);

            int i;
            for (i = 0; i < N; ++i) {
                PluginPackageParser.Activity activity = packageActivities.get(i);
                ArrayList<PluginPackageParser.ActivityIntentInfo> intentFilters = activity.intents;
                if (intentFilters != null && intentFilters.size() > 0) {
                    PluginPackageParser.ActivityIntentInfo[] array = new PluginPackageParser.ActivityIntentInfo[intentFilters.size()];
                    intentFilters.toArray(array);
                    listCut.add(array);
                }
            }
            return super.queryIntentFromList(intent, resolvedType, defaultOnly, listCut, 0);
        }

        /**
         * Registers an activity or receiver under its own component name, plus the host-package
         * alias when the owner's shared user id equals the host package. The type argument
         * controls priority handling.
         */
        public final void addActivity(PluginPackageParser.Activity a, String type) {
            ComponentName c = new ComponentName(a.info.packageName, a.info.name);
            mAllActivities.put(c, a);
            // Also register under the host package name when sharing its user id
            if(TextUtils.equals(a.owner.mSharedUserId, PluginApplication.getAppContext().getPackageName())){
                c = new ComponentName(PluginApplication.getAppContext().getPackageName(), a.info.name);
                mCoupledActivities.put(c, a);
            }


            ArrayList<PluginPackageParser.ActivityIntentInfo> intents = a.intents;
            if (intents == null) {
                return;
            }

            final int NI = intents.size();
            for (int j = 0; j < NI; j++) {
                PluginPackageParser.ActivityIntentInfo intent = intents.get(j);
                // For type "activity", positive filter priorities are reset to 0 before
                // registration, so a filter declared with priority 100 ranks as 0. Receivers and
                // negative priorities keep their values. The filter object itself is changed.
                if (intent.getPriority() > 0 && "activity".equals(type)) {
                    intent.setPriority(0);
                }
                addFilter(intent);
            }
        }

        /**
         * Removes the map entries and filters that addActivity added; the type argument is not
         * used here.
         */
        public final void removeActivity(PluginPackageParser.Activity a, String type) {
            ComponentName c = new ComponentName(a.info.packageName, a.info.name);
            mAllActivities.remove(c);
            if(TextUtils.equals(a.owner.mSharedUserId, PluginApplication.getAppContext().getPackageName())){
                c = new ComponentName(PluginApplication.getAppContext().getPackageName(), a.info.name);
                mCoupledActivities.remove(c);
            }

            ArrayList<PluginPackageParser.ActivityIntentInfo> intents = a.intents;
            if (intents == null) {
                return;
            }

            final int NI = intents.size();
            for (int j = 0; j < NI; j++) {
                PluginPackageParser.ActivityIntentInfo intent = intents.get(j);
                removeFilter(intent);
            }
        }

        @Override
        protected boolean isPackageForFilter(String packageName, PluginPackageParser.ActivityIntentInfo info) {
            // Lets the base class limit matches to one package by the activity's package name.
            return TextUtils.equals(packageName, info.activity.info.packageName);
        }

        @Override
        protected boolean allowFilterResult(PluginPackageParser.ActivityIntentInfo filter, List<ResolveInfo> dest) {
            // Prevents an activity from appearing twice when several of its filters match.
            ActivityInfo filterAi = filter.activity.info;
            for (int i = dest.size() - 1; i >= 0; i--) {
                ActivityInfo destAi = dest.get(i).activityInfo;
                if ((destAi.name == filterAi.name)
                        && (destAi.packageName == filterAi.packageName)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ActivityIntentInfo[] newArray(int size) {
            return new PluginPackageParser.ActivityIntentInfo[size];
        }

        @Override
        protected ResolveInfo newResult(PluginPackageParser.ActivityIntentInfo info, int match, int userId) {
            // Generated with flags 0; a null ActivityInfo drops this match.
            ActivityInfo ai = PluginPackageParser.generateActivityInfo(info.activity, 0);
            if (ai == null) {
                return null;
            }

            final ResolveInfo res = new ResolveInfo();
            res.activityInfo = ai;
            // The filter is attached only with GET_RESOLVED_FILTER in the stored flags.
            if ((mFlags & PackageManager.GET_RESOLVED_FILTER) != 0) {
                res.filter = info;
            }
            // Only default-only queries mark results as default, based on the filter's DEFAULT
            // category.
            res.isDefault = (mFlags & PackageManager.MATCH_DEFAULT_ONLY) != 0
                    ? info.hasCategory(Intent.CATEGORY_DEFAULT) : false;
            res.resolvePackageName = ai.packageName;
            res.labelRes = ai.labelRes;
            res.icon = ai.icon;
            res.specificIndex = 1;
            res.preferredOrder = 0;
            // Holds the possibly reset priority from addActivity, which the sorter compares first.
            res.priority = info.getPriority();
            res.match = match;
            return res;
        }

        @Override
        protected void sortResults(List<ResolveInfo> results) {
            // Same ordering as the other resolvers, through the shared comparator.
            Collections.sort(results, mResolvePrioritySorter);
        }

    }

}
