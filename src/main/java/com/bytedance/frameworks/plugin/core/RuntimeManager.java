package com.bytedance.frameworks.plugin.core;

import com.bytedance.frameworks.plugin.PluginApplication;

/** Facts about the running host that the plugin runtime needs. */
public final class RuntimeManager {
    private static final RuntimeManager REF = new RuntimeManager();

    private RuntimeManager() {
    }

    public static RuntimeManager getRef() {
        return REF;
    }

    /** The host apk, the first resource path of every rebuilt AssetManager. */
    public String getApplicationSourceDir() {
        return PluginApplication.getAppContext().getApplicationInfo().sourceDir;
    }
}
