package com.bytedance.frameworks.plugin.dependency;

import android.text.TextUtils;

import java.util.List;

/** Everything the framework knows of one plugin version: where it is, how it loads, what it needs, its state. */
public class PluginAttribute extends BaseAttribute {

    /** Install and resolve states, ordered by index. */
    public enum LifeCycle {
        NONE(0), INSTALL_FAILED(1), INSTALLING(1), INSTALLED(2), RESOLVING(3), RESOLVE_FAILED(3), RESOLVED(4), ACTIVED(5);

        private final int index;

        LifeCycle(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /** When the plugin's components are resolved: at once, or when first asked for (tryLoad). */
    public enum LoadSign {
        RIGHTNOW, ONDEMAND
    }

    /** Outcome of the dependency check. */
    public enum CheckFlag {
        NOTCHECK, MATCHED, UNMATCHED, UNCERTAIN
    }

    public volatile LifeCycle mLifeCycle = LifeCycle.NONE;
    public LoadSign mLoadSign = LoadSign.RIGHTNOW;
    /** Set while a load was asked for (tryLoad). */
    public volatile Object mLoadTrigger;
    public String mPluginPath;
    /** Name of the plugin's file among the host's libraries (bundled plugins). */
    public String mPluginName;
    /** Bit 1: the plugin comes bundled in the host. */
    public int mPluginType;
    public boolean mPluginKing;
    public boolean mShareRes = true;
    public Dependency mDependOnHost;
    public List<Dependency> mDependOnPlugins;
    public CheckFlag mCheckFlag = CheckFlag.NOTCHECK;

    public PluginAttribute() {
    }

    /** Takes the configured values this attribute lacks from the other one (same package). */
    public void copyIfMissing(PluginAttribute other) {
        if (other == null) {
            return;
        }
        if (TextUtils.isEmpty(mPluginName)) {
            mPluginName = other.mPluginName;
        }
        if (mPluginType == 0) {
            mPluginType = other.mPluginType;
        }
        if ((mLoadSign == null || mLoadSign == LoadSign.RIGHTNOW) && other.mLoadSign != null) {
            mLoadSign = other.mLoadSign;
        }
        if (mDependOnHost == null) {
            mDependOnHost = other.mDependOnHost;
        }
        if (mDependOnPlugins == null) {
            mDependOnPlugins = other.mDependOnPlugins;
        }
        mPluginKing = mPluginKing || other.mPluginKing;
    }

    @Override
    public String toString() {
        return mPackageName + ":" + mVersionCode + " " + mLifeCycle;
    }
}
