package com.bytedance.flutter.dynamicart.manage;

/**
 * One entry of a kernel app's manifest "dependencies": a Dart package and the inclusive version
 * range it needs (a null bound is open).
 */
public class DartDependency {
    String packageName;
    DartVersion minVersionCode;
    DartVersion maxVersionCode;

    public String getPackageName() {
        return packageName;
    }

    public DartVersion getMinVersionCode() {
        return minVersionCode;
    }

    public DartVersion getMaxVersionCode() {
        return maxVersionCode;
    }

    @Override
    public String toString() {
        return packageName + "[" + minVersionCode + "," + maxVersionCode + "]";
    }
}
