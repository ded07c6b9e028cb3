package com.bytedance.frameworks.plugin.dependency;

/** A package a plugin needs, with the accepted version range (max 0 = no upper bound). */
public class Dependency {
    public String mPackageName;
    public int mMinVersionCode;
    public int mMaxVersionCode;

    @Override
    public String toString() {
        return mPackageName + "[" + mMinVersionCode + "," + (mMaxVersionCode == 0 ? "" : mMaxVersionCode) + "]";
    }
}
