/*
 * Builds an AssetManager holding the host APK plus plugin resource directories, and swaps it into
 * the Resources and themes of live Applications and Activities by reflection on framework fields.
 * getResources picks the builder by API level. From Lollipop on, AssetManagerProcessor appends the
 * path to the caller's AssetManager or rebuilds one from cached paths; below it,
 * generateAssetManager creates a fresh one from the host APK, the WebView APK and every directory
 * seen so far. The result is stored, pushed into host and resource-sharing non-standalone plugin
 * contexts with their caches pruned, and wrapped in a new Resources. Its public instance methods
 * are synchronized on the singleton.
 */
package com.bytedance.frameworks.plugin.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.helper.ActivityThreadHelper;
import com.bytedance.frameworks.plugin.pm.PluginPackageManager;
import com.bytedance.frameworks.plugin.reflect.FieldUtils;
import com.bytedance.frameworks.plugin.reflect.MethodUtils;
import com.bytedance.frameworks.plugin.util.Logger;
import com.bytedance.frameworks.plugin.util.ResUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 负责托管的{@link Resources}，管理{@link #mActiveResDir}轻插件的的补丁文件
 */
public class ResourcesManager {
    private static final String TAG = ResourcesManager.class.getSimpleName();

    /**
     * Resource directories requested so far, kept once each in first-request order. Only the
     * pre-Lollipop builder reads and grows this list, and it re-adds every entry to each new
     * AssetManager, so a directory never drops out once added.
     */
    private ArrayList<String> mActiveResDir = new ArrayList<>();
    /**
     * Holds the last AssetManager that getResources built successfully, and is null until then.
     */
    private volatile AssetManager mAssetManager;

    /**
     * Created on the first Lollipop+ call and then reused, because its path cache must survive
     * between calls for later rebuilds to include earlier paths.
     */
    private AssetManagerProcessor mAssetManagerProcessor = null;

    /**
     * Double-checked locking: sRef is volatile, so a thread that sees it non-null also sees the
     * finished constructor.
     */
    public static final ResourcesManager getRef() {
        if (sRef == null) {
            synchronized (ResourcesManager.class) {
                if (sRef == null) {
                    sRef = new ResourcesManager();
                }
            }
        }
        return sRef;
    }

    private static volatile ResourcesManager sRef;

    private ResourcesManager() {

    }

    /**
     * Throws IllegalArgumentException for a null oriRes or an empty resDir. Returns null when no
     * AssetManager could be built, which happens when generateAssetManager catches an exception.
     * On Lollipop+ the AssetManager may be oriRes's own one, extended in place.
     */
    public synchronized Resources getResources(Resources oriRes, String resDir) {
        if (oriRes == null || TextUtils.isEmpty(resDir)) {
            throw new IllegalArgumentException();
        }
        AssetManager newAsset = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            newAsset = generateAssetManagerNew(oriRes, resDir);
        }else{
            newAsset = generateAssetManager(oriRes, resDir);
        }
        if (newAsset != null) {
            // Stored before the contexts are patched, so getCurrentAssetManager already reports
            // it.
            this.mAssetManager = newAsset;
            //改变已存在的Activity和Application
            List<Application> listApps = getApplicationsWithoutStandalone();
            List<Activity> listAta = getCreatedActivitiesWithoutStandalone();
            // Activities and Applications are both collected first and then patched inside one
            // call, with Activities going before Applications.
            monkeyExistedContextResources(newAsset, listApps,listAta);
            // The returned Resources copies oriRes's display metrics and configuration. It can
            // still be null if the vendor-subclass constructor fails in createResources.
            return createResources(oriRes, newAsset);
        } else {
            return null;
        }
    }

    public synchronized AssetManager getCurrentAssetManager() {
        return mAssetManager;
    }

    private Resources createResources(Resources oriRes, AssetManager newAsset) {
        Resources res;
        // When oriRes's runtime class has the vendor name checked here, its declared
        // (AssetManager, DisplayMetrics, Configuration) constructor is called by reflection so the
        // result keeps that subclass.
        if (TextUtils.equals(oriRes.getClass().getName(),
                "android.content.res.MiuiResources")) {

            try {
                Class<?> miuiRes = Class.forName("android.content.res.MiuiResources");
                Constructor<?> miuiCon = miuiRes.getDeclaredConstructor(AssetManager.class, DisplayMetrics.class, Configuration.class);
                miuiCon.setAccessible(true);
                res = (Resources) miuiCon.newInstance(newAsset,
                        oriRes.getDisplayMetrics(), oriRes.getConfiguration());
            } catch (Exception e) {
                e.printStackTrace();
                // A failure here gives null and does not fall back to a plain Resources.
                res = null;
            }
        } else {
            res = new Resources(newAsset,
                    oriRes.getDisplayMetrics(), oriRes.getConfiguration());
        }
        return res;
    }

    /**
     * 重新创建AssetManager并依次添加宿主、WebView和已激活的资源路径，之后要调用{@link #monkeyExistedContextResources(AssetManager, Collection, Collection)}
     */
    private AssetManager generateAssetManager(Resources oriRes, String resDir) {
        // Any exception from creation or from an addAssetPath call, including those inside the
        // WebView fallback, makes this method return null. If addAssetPath cannot be found, an
        // AssetManager with no paths is returned.
        AssetManager newAssetMgr = null;
        try {
            newAssetMgr = AssetManager.class.newInstance();
            //使用addAssetPathMethod
            Method addAssetPathMethod
                    = MethodUtils.getAccessibleMethod(AssetManager.class, "addAssetPath", String.class);
            if (addAssetPathMethod != null) {
                //首先添加宿主APK的资源
                String appSourceDir = RuntimeManager.getRef().getApplicationSourceDir();
                if (!TextUtils.isEmpty(appSourceDir)) {
                    // Cookies are only logged here; unlike appendAssetPath, a zero cookie is not
                    // retried.
                    int cookie = (Integer) addAssetPathMethod.invoke(newAssetMgr, appSourceDir);
                    Log.d(TAG, String.format("addAssetPath %s returned cookie is %d",
                            appSourceDir, cookie));
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // Reads the framework string config_webViewPackageName and resolves that
                        // package's sourceDir, so WebView resources are available through the new
                        // AssetManager.
                        int pkgNameId = oriRes.getIdentifier("android:string/config_webViewPackageName",
                            "string", "android");
                        String pathPkgName = oriRes.getString(pkgNameId);
                        String webAssetSouceDir = PluginApplication.getAppContext()
                            .createPackageContext(pathPkgName, 0).getApplicationInfo().sourceDir;
                        if (!TextUtils.isEmpty(webAssetSouceDir)) {
                            int cookie = (Integer) addAssetPathMethod.invoke(newAssetMgr, webAssetSouceDir);
                            Log.d(TAG, String.format("addAssetPath %s returned cookie is %d",
                                webAssetSouceDir, cookie));
                        }
                    } catch (Exception e) {
                        // When the lookup throws, two fixed system WebView APK paths are tried,
                        // and the second only when the first returns cookie 0.
                        int cookie = (Integer) addAssetPathMethod.invoke(newAssetMgr,
                            "/system/app/WebViewGoogle/WebViewGoogle.apk");
                        if(cookie == 0){
                            cookie = (Integer) addAssetPathMethod.invoke(newAssetMgr,
                                "/system/app/webview/webview.apk");
                        }
                        Log.d(TAG, String.format("addAssetPath webview sourcedir returned cookie is %d",
                            cookie));
                    }
                }
                // The contains check keeps duplicates out, so a repeated request for the same
                // resDir does not add its path twice.
                if (!mActiveResDir.contains(resDir)) {
                    mActiveResDir.add(resDir);
                }
                for (String res : mActiveResDir) {
                    // Empty entries are skipped instead of being passed to addAssetPath.
                    if (TextUtils.isEmpty(res)) {
                        continue;
                    }
                    int cookie = (Integer) addAssetPathMethod.invoke(newAssetMgr, res);
                    Log.d(TAG, String.format("addAssetPath %s returned cookie is %d",
                            res, cookie));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return newAssetMgr;
    }

    /**
     * 通过{@link AssetManagerProcessor}扩展或重建AssetManager
     */
    private AssetManager generateAssetManagerNew(Resources oriRes, String resDir) {
        if(mAssetManagerProcessor == null){
            mAssetManagerProcessor = new AssetManagerProcessor();
        }
        // Passes oriRes's current AssetManager, which the processor may extend in place or use as
        // the source of custom paths for a rebuild.
        return mAssetManagerProcessor.updateAssetManager(oriRes.getAssets(),resDir);
    }

    /**
     * 返回所有被托管的Application（设置了共享资源），不包括独立插件的Application
     */
    private List<Application> getApplicationsWithoutStandalone() {
        List<Application> listApps = new ArrayList<>();
        try {
            Object activityThread = ActivityThreadHelper.currentActivityThread();
            Field f = FieldUtils.getField(activityThread.getClass(), "mAllApplications");
            List<Application> appList = (List<Application>) f.get(activityThread);
            if (appList != null && appList.size() > 0) {
                for (Application application : appList) {
                    if (application == null) {
                        continue;
                    }
                    ApplicationInfo appInfo = application.getApplicationInfo();
                    if (appInfo != null) {
                        if (TextUtils.equals(appInfo.packageName, PluginApplication.getAppContext().getPackageName())) {
                            //主Application也加入管理
                            listApps.add(application);
                        } else {
                            if (!PluginPackageManager.isStandalone(appInfo.packageName)) {
                                if (PluginPackageManager.shareResources(appInfo.packageName)) {
                                    //共享资源的非独立插件
                                    listApps.add(application);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return listApps;
    }

    /**
     * 返回所有被托管的Activity，不包括独立插件
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private List<Activity> getCreatedActivitiesWithoutStandalone() {
        List<Activity> listAta = new ArrayList<>();
        try {
            Object activityThread = ActivityThreadHelper.currentActivityThread();
            Field f = FieldUtils.getField(activityThread.getClass(), "mActivities");
            Object acts = f.get(activityThread);
            List<Object> actRecords = new ArrayList<>();
            if (acts instanceof HashMap) {
                //Android 4.4以下使用HashMap存储ActivityRecord表
                actRecords.addAll(((HashMap) acts).values());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && acts instanceof ArrayMap) {
                ArrayMap arrayMap = (ArrayMap) acts;
                List<Object> actRecordList = new ArrayList<>();
                actRecordList.addAll(arrayMap.values());
                actRecords.addAll(actRecordList);
            }
            for (Object record : actRecords) {
                Field ff = FieldUtils.getField(record.getClass(), "activity");
                Activity activity = (Activity) ff.get(record);
                if (activity != null) {
                    ApplicationInfo appInfo = activity.getApplicationInfo();
                    if (appInfo != null) {
                        if (TextUtils.equals(appInfo.packageName, PluginApplication.getAppContext().getPackageName())) {
                            //主Application也加入管理
                            listAta.add(activity);
                        } else {
                            if (!PluginPackageManager.isStandalone(appInfo.packageName)) {
                                if (PluginPackageManager.shareResources(appInfo.packageName)) {
                                    //共享资源的非独立插件
                                    listAta.add(activity);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable e) {
        }
        return listAta;
    }

    /**
     * 改变Application和已存在的Activity的资源
     */
    private void monkeyExistedContextResources(AssetManager newAsset, Collection<Application> apps, Collection<Activity> atas) {
        if (newAsset == null) {
            return;
        }
        try {
            Method ensureStringBlocksMethod = MethodUtils.getAccessibleMethod(AssetManager.class, "ensureStringBlocks");
            ensureStringBlocksMethod.invoke(newAsset);
            if (atas != null && atas.size() > 0) {
                for (Activity act : atas) {
                    monkeyActivityResources(act, newAsset);
                }
            }
            if (apps != null && apps.size() > 0) {
                for (Application app : apps) {
                    Resources newRes = null;
                    Resources res = app.getResources();
                    if (res != null) {
                        // Skips Applications already backed by this AssetManager, as happens when
                        // it was extended in place rather than rebuilt.
                        if (res.getAssets() == newAsset) {
                            continue;
                        }
                        // Writes mAssets directly on Resources. If that throws, the write goes to
                        // the mAssets field of the object held in mResourcesImpl instead.
                        try {
                            Field fAssets = FieldUtils.getField(Resources.class, "mAssets");
                            fAssets.set(res, newAsset);
                        } catch (Exception e) {
                            // Android N及之后
                            Field fResourcesImpl = FieldUtils.getField(Resources.class, "mResourcesImpl");
                            Object resImpl = fResourcesImpl.get(res);
                            Field fAssets = FieldUtils.getField(resImpl.getClass(), "mAssets");
                            fAssets.set(resImpl, newAsset);
                        }

                        // Cached drawables and colours were resolved against the old AssetManager,
                        // so they are dropped. updateConfiguration with the Resources' own
                        // configuration and metrics then makes it refresh against the new assets.
                        pruneResourceCaches(res);
                        Configuration oriConf = res.getConfiguration();
                        DisplayMetrics oriDisplayMetrics = res.getDisplayMetrics();
                        res.updateConfiguration(oriConf, oriDisplayMetrics);

                        // 重置BaseContext的资源为宿主最新资源。
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            // The replacement is built from the host app context's Resources, so
                            // it carries the host's metrics and configuration rather than this
                            // Application's.
                            newRes = createResources(PluginApplication.getAppContext().getResources(), newAsset);
                            if (newRes != null) {
                                FieldUtils.writeField(app.getBaseContext(), "mResources", newRes);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 改变activityContext内的资源
     */
    public synchronized void monkeyActivityResources(Activity act, AssetManager newAsset) {
        monkeyActivityResources(act, newAsset, true);
    }

    /**
     * Returns at once for a null argument or when the Activity's Resources already use newAsset.
     * res is captured before the optional replacement below, so the later field patching and cache
     * pruning always target the original Resources object.
     */
    public synchronized void monkeyActivityResources(Activity act, AssetManager newAsset, boolean changeContextResource) {
        if (act == null || newAsset == null) {
            return;
        }
        Resources res = act.getResources();
        if (res.getAssets() == newAsset) {
            return;
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !changeContextResource){
            try {
                // With changeContextResource false on API > M, a new Resources built from the host
                // is written into the Activity's mResources and ContextThemeWrapper's mResources.
                // The theme is then cleared and re-initialized against it; errors are printed and
                // the patching below still runs.
                Resources newRes = createResources(PluginApplication.getAppContext().getResources(), newAsset);
                FieldUtils.writeField(act, "mResources", newRes);
                Field mResources = FieldUtils.getField(ContextThemeWrapper.class, "mResources");
                if(mResources != null) {
                    if(newRes != null){
                        mResources.set(act, newRes);
                    }
                }
                FieldUtils.getField(ContextThemeWrapper.class, "mTheme").set(act, null);
                Method initializeTheme = MethodUtils.getAccessibleMethod(ContextThemeWrapper.class, "initializeTheme");
                initializeTheme.invoke(act);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            try {
                // Same direct-then-mResourcesImpl fallback as for Applications, applied to the
                // Activity's original Resources.
                FieldUtils.getField(Resources.class, "mAssets").set(res, newAsset);
            } catch (Exception e) {
                // Android N及之后
                Field fResourcesImpl = FieldUtils.getField(Resources.class, "mResourcesImpl");
                Object resImpl = fResourcesImpl.get(res);
                Field fAssets = FieldUtils.getField(resImpl.getClass(), "mAssets");
                fAssets.set(resImpl, newAsset);
            }

            // The theme is taken before mTheme is cleared, so oriTheme is the object callers may
            // already hold. Its AssetManager pointer is rewired, directly or through mThemeImpl.
            Resources.Theme oriTheme = act.getTheme();
            try {
                FieldUtils.getField(Resources.Theme.class, "mAssets").set(oriTheme, newAsset);
            } catch (Exception e) {
                Field fAssets = FieldUtils.getField(Resources.Theme.class, "mThemeImpl");
                Object tImpl = fAssets.get(oriTheme);
                Field fAssetsImpl = FieldUtils.getField(tImpl.getClass(), "mAssets");
                fAssetsImpl.set(tImpl, newAsset);
            }
            // Clearing mTheme and calling initializeTheme rebuilds the Activity's theme from its
            // theme resource against the new assets.
            FieldUtils.getField(ContextThemeWrapper.class, "mTheme").set(act, null);
            Method initializeTheme = MethodUtils.getAccessibleMethod(ContextThemeWrapper.class, "initializeTheme");
            initializeTheme.invoke(act);

            // A native theme created on newAsset replaces the old one inside oriTheme, and setTo
            // then copies the rebuilt theme's styles into it, so the earlier Theme object matches
            // the new one.
            Object oriNewTh = MethodUtils.getAccessibleMethod(AssetManager.class, "createTheme").invoke(newAsset);
            try {
                FieldUtils.getField(Resources.Theme.class, "mTheme").set(oriTheme, oriNewTh);
            }catch (Exception e){
                //Android N及之后
                Field fThemeImpl = FieldUtils.getField(Resources.Theme.class, "mThemeImpl");
                Object themeImpl = fThemeImpl.get(oriTheme);
                Field fTheme = FieldUtils.getField(themeImpl.getClass(), "mTheme");
                fTheme.set(themeImpl,oriNewTh);
            }
            oriTheme.setTo(act.getTheme());

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Runs even when the patching above threw, so stale cached entries are still dropped.
        pruneResourceCaches(res);
    }

    /**
     * 如果已存在的Resources里面存在缓存，需要清除缓存，否则映射ID会不正确
     */
    private void pruneResourceCaches(Object object) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                //取空Resources的mTypedArrayPool中缓存的TypedArray
                Object typedArrayPoolObj = FieldUtils.getField(Resources.class, "mTypedArrayPool").get(object);
                Method method = MethodUtils.getAccessibleMethod(typedArrayPoolObj.getClass(), "acquire");
                while (true){
                    Object obj = method.invoke(typedArrayPoolObj);
                    if(obj == null){
                        break;
                    }
                }
            } catch (Throwable e) {
            }
        }

        //Android N mResourcesImpl
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                Field fImpl = FieldUtils.getField(Resources.class, "mResourcesImpl");
                object = fImpl.get(object);
            } catch (Throwable e) {
            }
        }

        Object accessLock = null;
        // mAccessLock is read from the current object, which is the impl above M. Below
        // JELLY_BEAN_MR2, mTmpValue on Resources serves as the lock, so clearing is serialized
        // with code that synchronizes on the same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                accessLock = FieldUtils.getField(object.getClass(), "mAccessLock").get(object);
            } catch (Throwable e) {
            }
        } else {
            try {
                accessLock = FieldUtils.getField(Resources.class, "mTmpValue").get(object);
            } catch (Throwable e) {
            }
        }

        if (accessLock == null) {
            accessLock = ResourcesManager.class;
        }
        synchronized (accessLock) {
            pruneResourceCache(object, "mDrawableCache");

            pruneResourceCache(object, "mColorDrawableCache");
            pruneResourceCache(object, "mColorStateListCache");
            // The animator caches are cleared only from M on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pruneResourceCache(object, "mAnimatorCache");
                pruneResourceCache(object, "mStateListAnimatorCache");
            }
        }
    }

    /**
     * 按系统版本清除指定的资源缓存，成功时返回true
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean pruneResourceCache(Object object, String cacheField) {
        try {
            Field cacheFi = FieldUtils.getField(object.getClass(), cacheField);
            if (cacheFi == null) {
                cacheFi = FieldUtils.getField(Resources.class, cacheField);
            }
            Object cache = cacheFi.get(object);
            Class<?> cacheClass = cacheFi.getType();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if (cache instanceof SparseArray<?>) {
                    ((SparseArray<?>) cache).clear();
                    return true;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        && cache instanceof LongSparseArray<?>) {
                    ((LongSparseArray<?>) cache).clear();
                    return true;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                if ("mColorStateListCache".equals(cacheField)) {
                    if (cache instanceof LongSparseArray<?>) {
                        ((LongSparseArray<?>) cache).clear();
                    }
                } else {
                    if (cacheClass.isAssignableFrom(ArrayMap.class)) {
                        MethodUtils.getAccessibleMethod(Resources.class
                                , "clearDrawableCachesLocked", ArrayMap.class, int.class)
                                .invoke(object, cache, -1);
                        return true;

                    } else if (cacheClass.isAssignableFrom(LongSparseArray.class)) {
                        MethodUtils.getAccessibleMethod(Resources.class,
                                "clearDrawableCachesLocked", LongSparseArray.class, int.class)
                                .invoke(object, cache, -1);
                        return true;
                    }
                }
            } else {
                Class<?> classWalker = cacheClass;
                //沿父类查找onConfigurationChange方法
                while (classWalker != null) {
                    try {
                        MethodUtils.getAccessibleMethod(classWalker
                                , "onConfigurationChange", int.class)
                                .invoke(cache, -1);
                        return true;
                    } catch (Throwable e) {
                        classWalker = classWalker.getSuperclass();
                    }
                }
            }
        } catch (Throwable t) {
        }

        return false;
    }

    private static class AssetManagerProcessor{
        /**
         * Used as a set, since every value is 0. It is filled once per class load from ResUtil's
         * default asset paths, and those paths are never re-added during rebuilds.
         */
        private static Map<String, Integer> sDefaultAssetPathMap = new HashMap<>();
        /**
         * Makes the first call below N always rebuild; only later calls may append in place.
         */
        private boolean mHasCreatedAssetsManager = false;
        /**
         * Paths to replay on rebuild, in insertion order. The host sourceDir is put first in the
         * constructor, and each new args is put after it. Putting an existing key again keeps its
         * original position.
         */
        private LinkedHashMap<String, Integer> mAssetPathMapCache = new LinkedHashMap<>();

        static {
            //缓存宿主包原生的资源路径
            List<String> defaultPaths = ResUtil.getDefaultAssetPaths();
            if(defaultPaths != null && defaultPaths.size() > 0) {
                for (String defaultPath : defaultPaths) {
                    sDefaultAssetPathMap.put(defaultPath, 0);
                }
            }
        }

        public AssetManagerProcessor(){
            //预先将host自身资源添加进Map，方便后续查缓存
            ApplicationInfo applicationInfo = PluginApplication.getAppContext().getApplicationInfo();
            mAssetPathMapCache.put(applicationInfo.sourceDir, 0);
        }

        /**
         * 更新AssetManager，分多种情况：
         * 1、根据系统版本和手机类型判断是否支持对AssetManager执行扩展
         * 2、针对上述两种情况分别采取AssetManager的addAssetPath方法动态替换AssetManager，或者创建新的AssetManager
         * @param currentAM 传入的AssetManager，一般是执行动态化前使用的AssetManager
         * @param args 需要添加的资源路径
         * @return 更新后的AssetManager
         */
        public AssetManager updateAssetManager(AssetManager currentAM, String args){
            AssetManager currentAssetManager = currentAM;

            if (supportExpandAssetManager()){
                Logger.d("Support expand AssetManager.");
                currentAssetManager = appendAssetPath(currentAM, args);
            } else {
                Logger.d("Not support expand AssetManager.");
                currentAssetManager = createNewAssetManager(currentAM, args);
            }
            // Recorded whether the path was appended or rebuilt, so any later rebuild includes it.
            mAssetPathMapCache.put(args, 0);

            Logger.d("Updated AssetsManager: " + ResUtil.getAssetPathsStr(currentAssetManager));

            return currentAssetManager;
        }

        /**
         * 根据缓存重新构建新的AssetManger。
         * 分为三步：1、将缓存的路径逐个添加进新的AssetManger；2、将当前需要动态化的路径添加进新的AssetManger；3、将当前AssetManager里没有匹配到的自定义路径添加进新的AssetManger。
         * @param currentAM 传入的AssetManager，一般是执行动态化前使用的AssetManager
         * @param args 需要添加的资源路径
         * @return 更新后的AssetManager
         */
        public AssetManager createNewAssetManager(AssetManager currentAM, String args){
            //获取当前构建好的AssetManager的资源列表
            List<String> currentAssets = ResUtil.getAssetPaths(currentAM);

            List<String> customerAssets = new ArrayList<>();

            //获取自定义的资源，这些资源不会被完全缓存。
            for (String assetPath : currentAssets) {
                // A path counts as custom only when it is not a default path, not cached and not
                // the requested one, so it is preserved without being cached.
                if (!sDefaultAssetPathMap.containsKey(assetPath)
                    && !mAssetPathMapCache.containsKey(assetPath)
                    && !assetPath.equals(args)) {
                    customerAssets.add(assetPath);
                }
            }

            AssetManager dstAssetManager = currentAM;
            try {
                dstAssetManager = AssetManager.class.newInstance();

                Iterator<Map.Entry<String, Integer>> iterator = mAssetPathMapCache.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    if (!sDefaultAssetPathMap.containsKey(entry.getKey())){
                        appendAssetPath(dstAssetManager, entry.getKey());
                    }
                }
                appendAssetPath(dstAssetManager, args);
                if (!customerAssets.isEmpty()){
                    for (String assetPath : customerAssets) {
                        appendAssetPath(dstAssetManager, assetPath);
                    }
                }
            } catch (Exception e) {
                // appendAssetPath catches its own errors, so this path is reached when newInstance
                // or iteration fails. It falls back to extending currentAM in place.
                Logger.e("Create new AssetManager failed: "+ e.getMessage());
                e.printStackTrace();
                appendAssetPath(currentAM, args);
                dstAssetManager = currentAM;
            }
            return dstAssetManager;
        }

        /**
         * Always true from N on. Below N it is true only when an earlier call has set the flag,
         * the level is above KITKAT_WATCH and the brand is not one of the two listed. Otherwise it
         * sets the flag and returns false, so the first call, and every call on the excluded
         * levels or brands, rebuilds.
         */
        private boolean supportExpandAssetManager(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                return true;
            }

            if (mHasCreatedAssetsManager
                    && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH
                    && !Build.BRAND.equalsIgnoreCase("sony")
                    && !Build.BRAND.equalsIgnoreCase("semc")
            ) {
                return true;
            } else {
                mHasCreatedAssetsManager = true;
                return false;
            }
        }

        /**
         * retryCount starts at 3 and the test runs on 3, 2, 1 and 0, giving up to four
         * addAssetPath attempts. It stops at the first nonzero cookie, while a zero cookie or an
         * exception means another try. dstAM is returned whether or not the path was added.
         */
        private AssetManager appendAssetPath(AssetManager dstAM, String assetPath){
            Method addAssetPathMethod = MethodUtils.getAccessibleMethod(AssetManager.class, "addAssetPath", String.class);
            int retryCount = 3;
            if (addAssetPathMethod != null){
                while (retryCount--  >= 0) {
                    try {
                        int cookie = (int) addAssetPathMethod.invoke(dstAM, assetPath);
                        if (cookie != 0){
                            Logger.d(String.format("appendAssetPath success[cookie:%d]:%s: ", cookie, assetPath));
                            break;
                        }
                        Logger.e("appendAssetPath failed: cookie is "+cookie);
                    }catch (Exception e) {
                        Logger.e("appendAssetPath failed: "+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }else {
                Logger.e("appendAssetPath failed: addAssetPathMethod is null!!!");
            }
            return dstAM;
        }

    }
}
