/*
 * Builds the on-disk paths of plugins under the host's files dir and returns them as strings. The
 * getters that go through dir create their folder as a side effect. getPackageDir, versionDir and
 * getSourceFile only compose a path, so the "apk" folder that holds base-1.apk is not made here.
 */
package com.bytedance.frameworks.plugin.core;

import com.bytedance.frameworks.plugin.PluginApplication;

import java.io.File;

/**
 * Where plugins live in the host's private storage:
 * <pre>
 * files/plugins/                                  base dir
 * files/plugins/&lt;pkg&gt;/                            package dir
 * files/plugins/&lt;pkg&gt;/version-&lt;v&gt;/apk/base-1.apk  installed apk
 * files/plugins/&lt;pkg&gt;/version-&lt;v&gt;/lib/           native libraries
 * files/plugins/&lt;pkg&gt;/version-&lt;v&gt;/dalvik-cache/  optimized dex
 * files/plugins/&lt;pkg&gt;/data/                       the plugin's own data
 * files/plugins_download/                         downloaded apks waiting for install
 * </pre>
 */
public final class PluginContext {
    private PluginContext() {
    }

    public static String getBaseDir() {
        return dir(new File(PluginApplication.getAppContext().getFilesDir(), "plugins"));
    }

    public static String getDownloadDir() {
        return dir(new File(PluginApplication.getAppContext().getFilesDir(), "plugins_download"));
    }

    public static String getPackageDir(String pkg) {
        // Calling getBaseDir creates files/plugins, but not the package folder itself.
        return new File(getBaseDir(), pkg).getPath();
    }

    private static File versionDir(String pkg, int version) {
        return new File(getPackageDir(pkg), "version-" + version);
    }

    /**
     * Example: package "a.b" at version 3 gives <files>/plugins/a.b/version-3/apk/base-1.apk.
     */
    public static String getSourceFile(String pkg, int version) {
        return new File(new File(versionDir(pkg, version), "apk"), "base-1.apk").getPath();
    }

    public static String getNativeLibraryDir(String pkg, int version) {
        return dir(new File(versionDir(pkg, version), "lib"));
    }

    public static String getDalvikCacheDir(String pkg, int version) {
        return dir(new File(versionDir(pkg, version), "dalvik-cache"));
    }

    public static String getDataDir(String pkg) {
        return dir(new File(getPackageDir(pkg), "data"));
    }

    /**
     * mkdirs also makes any missing parents, such as version-3 under the package folder; the path
     * is returned either way.
     */
    private static String dir(File f) {
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        return f.getPath();
    }
}
