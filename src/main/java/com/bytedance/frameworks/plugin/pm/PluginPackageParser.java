/*
 * Turns a plugin apk into an in-memory model and builds PackageManager info objects from it.
 * parsePackage runs the platform parser and copies the package fields into a Package. It wraps
 * each activity, receiver, service and provider together with copies of its intent filters, and
 * every wrapper points back to its owner. The static generate* methods build fresh info objects
 * from that model on each call. They copy stored infos and metadata so callers cannot change the
 * model, and ask PluginContext for the plugin's native library and data directories.
 */
package com.bytedance.frameworks.plugin.pm;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.core.PluginContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The plugin framework's own package model of a plugin apk: the package, its four kinds of
 * components with their intent filters, and the generate* methods that turn them into the public
 * PackageManager infos, with the plugin's install paths filled in. The manifest itself is read by
 * the platform's parser; its result is copied into this model so that the framework does not
 * depend on the platform parser's changing generate* signatures.
 */
public class PluginPackageParser {

    /**
     * Instances come only from create(); the static generate* methods need none.
     */
    private PluginPackageParser() {
    }

    public static PluginPackageParser create() {
        return new PluginPackageParser();
    }

    /** Parses the apk's manifest; throws when the file is not a readable package. */
    public Package parsePackage(File apk, int flags) throws Exception {
        // Exceptions from the platform parser propagate as they are; a null result or an empty
        // package name is turned into IllegalArgumentException below.
        PackageParser.Package src = new PackageParser().parsePackage(apk, flags);
        if (src == null || TextUtils.isEmpty(src.packageName)) {
            throw new IllegalArgumentException("not a package: " + apk);
        }
        Package pkg = new Package();
        pkg.packageName = src.packageName;
        pkg.mVersionCode = src.mVersionCode;
        pkg.mVersionName = src.mVersionName;
        pkg.mSharedUserId = src.mSharedUserId;
        pkg.mAppMetaData = src.mAppMetaData;
        pkg.mPath = apk.getPath();
        // Copied so that the model does not share the ApplicationInfo object held by the parser's
        // result.
        pkg.applicationInfo = new ApplicationInfo(src.applicationInfo);
        pkg.requestedPermissions.addAll(src.requestedPermissions);
        // A plugin that does not run under the host's user id lives as its own package.
        String host = PluginApplication.getAppContext().getPackageName();
        // TextUtils.equals treats two nulls as equal and treats null against a name as different.
        // A plugin with no shared user id is therefore standalone, while one whose shared user id
        // equals the host package name is not.
        pkg.mStandalone = !TextUtils.equals(pkg.mSharedUserId, host);
        // Receivers use the same Activity wrapper as activities but are kept in a separate list,
        // so generatePackageInfo can report them apart.
        for (PackageParser.Activity a : src.activities) {
            pkg.activities.add(new Activity(pkg, a));
        }
        for (PackageParser.Activity a : src.receivers) {
            pkg.receivers.add(new Activity(pkg, a));
        }
        for (PackageParser.Service s : src.services) {
            pkg.services.add(new Service(pkg, s));
        }
        for (PackageParser.Provider p : src.providers) {
            pkg.providers.add(new Provider(pkg, p));
        }
        return pkg;
    }

    /**
     * Returns null for a null package. Component and permission arrays are filled only under the
     * matching GET_* flag and stay null when the list is empty. With GET_ACTIVITIES alone, for
     * instance, activities is set while services, providers and requestedPermissions remain null.
     */
    public static PackageInfo generatePackageInfo(Package p, int flags) {
        if (p == null) {
            return null;
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = p.packageName;
        pi.versionCode = p.mVersionCode;
        pi.versionName = p.mVersionName;
        pi.sharedUserId = p.mSharedUserId;
        // Built whatever the flags are; each component info below also gets its own separate
        // ApplicationInfo from fill().
        pi.applicationInfo = generateApplicationInfo(p, flags);
        if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
            pi.activities = activityInfos(p.activities, flags);
        }
        if ((flags & PackageManager.GET_RECEIVERS) != 0) {
            pi.receivers = activityInfos(p.receivers, flags);
        }
        if ((flags & PackageManager.GET_SERVICES) != 0 && !p.services.isEmpty()) {
            pi.services = new ServiceInfo[p.services.size()];
            for (int i = 0; i < pi.services.length; i++) {
                pi.services[i] = generateServiceInfo(p.services.get(i), flags);
            }
        }
        if ((flags & PackageManager.GET_PROVIDERS) != 0 && !p.providers.isEmpty()) {
            pi.providers = new ProviderInfo[p.providers.size()];
            for (int i = 0; i < pi.providers.length; i++) {
                pi.providers[i] = generateProviderInfo(p.providers.get(i), flags);
            }
        }
        if ((flags & PackageManager.GET_PERMISSIONS) != 0 && !p.requestedPermissions.isEmpty()) {
            pi.requestedPermissions = p.requestedPermissions.toArray(new String[0]);
        }
        return pi;
    }

    /**
     * Returns null for an empty list rather than a zero-length array, matching how services and
     * providers are left null.
     */
    private static ActivityInfo[] activityInfos(List<Activity> list, int flags) {
        if (list.isEmpty()) {
            return null;
        }
        ActivityInfo[] out = new ActivityInfo[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = generateActivityInfo(list.get(i), flags);
        }
        return out;
    }

    /** The plugin's application info, pointing at its installed apk, native library and data dirs. */
    public static ApplicationInfo generateApplicationInfo(Package p, int flags) {
        if (p == null) {
            return null;
        }
        // Makes a new copy on each call, so callers can change the result without altering the
        // stored info.
        ApplicationInfo ai = new ApplicationInfo(p.applicationInfo);
        ai.packageName = p.packageName;
        ai.sourceDir = p.mPath;
        ai.publicSourceDir = p.mPath;
        // The native library directory is keyed by both package name and version code, while the
        // data directory is keyed by package name only.
        ai.nativeLibraryDir = PluginContext.getNativeLibraryDir(p.packageName, p.mVersionCode);
        ai.dataDir = PluginContext.getDataDir(p.packageName);
        // Metadata is included only with GET_META_DATA and only if the manifest had any. It goes
        // into a new Bundle so callers adding or removing keys do not change the model.
        ai.metaData = (flags & PackageManager.GET_META_DATA) != 0 && p.mAppMetaData != null
                ? new Bundle(p.mAppMetaData) : null;
        return ai;
    }

    public static ActivityInfo generateActivityInfo(Activity a, int flags) {
        if (a == null) {
            return null;
        }
        // Copies the stored info so that fill() can replace applicationInfo and metaData without
        // touching the model.
        ActivityInfo ai = new ActivityInfo(a.info);
        fill(ai, a.owner, flags);
        return ai;
    }

    public static ServiceInfo generateServiceInfo(Service s, int flags) {
        if (s == null) {
            return null;
        }
        ServiceInfo si = new ServiceInfo(s.info);
        fill(si, s.owner, flags);
        return si;
    }

    public static ProviderInfo generateProviderInfo(Provider p, int flags) {
        if (p == null) {
            return null;
        }
        ProviderInfo pi = new ProviderInfo(p.info);
        fill(pi, p.owner, flags);
        return pi;
    }

    /**
     * Gives the component a fresh ApplicationInfo for its owning package. Like
     * generateApplicationInfo, it keeps metaData only under GET_META_DATA, as a new Bundle.
     */
    private static void fill(ComponentInfo ci, Package owner, int flags) {
        ci.applicationInfo = generateApplicationInfo(owner, flags);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            ci.metaData = null;
        } else if (ci.metaData != null) {
            ci.metaData = new Bundle(ci.metaData);
        }
    }

    /** One parsed plugin apk. */
    public static final class Package {
        public String packageName;
        public int mVersionCode;
        public String mVersionName;
        public String mSharedUserId;
        /** True when the plugin runs as its own package rather than under the host's user id. */
        public boolean mStandalone;
        /**
         * Application-level metadata from the manifest, which generateApplicationInfo returns only
         * under GET_META_DATA.
         */
        public Bundle mAppMetaData;
        /** The apk the package was parsed from. */
        public String mPath;
        public ApplicationInfo applicationInfo;
        public final ArrayList<String> requestedPermissions = new ArrayList<>();
        public final ArrayList<Activity> activities = new ArrayList<>();
        public final ArrayList<Activity> receivers = new ArrayList<>();
        public final ArrayList<Service> services = new ArrayList<>();
        public final ArrayList<Provider> providers = new ArrayList<>();
    }

    /** An activity or a receiver. */
    public static final class Activity {
        public final ActivityInfo info;
        public final Package owner;
        public final ArrayList<ActivityIntentInfo> intents = new ArrayList<>();

        Activity(Package owner, PackageParser.Activity src) {
            this.owner = owner;
            this.info = new ActivityInfo(src.info);
            // The metadata comes from the parser's component object, not from its info. Storing it
            // on the copied info is what lets fill() include or drop it.
            info.metaData = src.metaData;
            for (PackageParser.ActivityIntentInfo f : src.intents) {
                // Each filter is copied into a wrapper that points back to this component, so a
                // matched filter leads to the component and, through owner, to its package.
                intents.add(new ActivityIntentInfo(this, f));
            }
        }
    }

    public static final class Service {
        public final ServiceInfo info;
        public final Package owner;
        public final ArrayList<ServiceIntentInfo> intents = new ArrayList<>();

        Service(Package owner, PackageParser.Service src) {
            this.owner = owner;
            this.info = new ServiceInfo(src.info);
            info.metaData = src.metaData;
            for (PackageParser.ServiceIntentInfo f : src.intents) {
                intents.add(new ServiceIntentInfo(this, f));
            }
        }
    }

    public static final class Provider {
        public final ProviderInfo info;
        public final Package owner;
        public final ArrayList<ProviderIntentInfo> intents = new ArrayList<>();

        Provider(Package owner, PackageParser.Provider src) {
            this.owner = owner;
            this.info = new ProviderInfo(src.info);
            info.metaData = src.metaData;
            for (PackageParser.ProviderIntentInfo f : src.intents) {
                intents.add(new ProviderIntentInfo(this, f));
            }
        }
    }

    public static final class ActivityIntentInfo extends IntentFilter {
        public final Activity activity;

        ActivityIntentInfo(Activity activity, IntentFilter filter) {
            // IntentFilter's copy constructor copies the filter's contents, so the wrapper does
            // not share them with the parser's filter.
            super(filter);
            this.activity = activity;
        }
    }

    public static final class ServiceIntentInfo extends IntentFilter {
        public final Service service;

        ServiceIntentInfo(Service service, IntentFilter filter) {
            super(filter);
            this.service = service;
        }
    }

    public static final class ProviderIntentInfo extends IntentFilter {
        public final Provider provider;

        ProviderIntentInfo(Provider provider, IntentFilter filter) {
            super(filter);
            this.provider = provider;
        }
    }
}
