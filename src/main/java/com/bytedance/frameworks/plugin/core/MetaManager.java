package com.bytedance.frameworks.plugin.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.frameworks.plugin.PluginApplication;

/**
 * Install records of the plugins (the host's "plugin_meta" settings): whether the install of a
 * package version completed, and the CPU ABI whose native libraries were copied for a package.
 */
public final class MetaManager {
    private static final MetaManager INST = new MetaManager();

    private MetaManager() {
    }

    public static MetaManager getInst() {
        return INST;
    }

    private SharedPreferences prefs() {
        return PluginApplication.getAppContext().getSharedPreferences("plugin_meta", Context.MODE_PRIVATE);
    }

    public void markAsInstalled(String pkg, int version, boolean complete) {
        prefs().edit().putBoolean("installed_" + pkg + "_" + version, complete).commit();
    }

    public boolean checkInstallComplete(String pkg, int version) {
        return prefs().getBoolean("installed_" + pkg + "_" + version, false);
    }

    public void setPluginPrimaryCpuAbi(String pkg, String abi) {
        prefs().edit().putString("abi_" + pkg, abi).commit();
    }

    public String getPluginPrimaryCpuAbi(String pkg) {
        return prefs().getString("abi_" + pkg, null);
    }
}
