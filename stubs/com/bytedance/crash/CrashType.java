/* Stand-in for the crash SDK's crash kinds. */
package com.bytedance.crash;

public enum CrashType {
    JAVA("java"), NATIVE("native"), ANR("anr"), LAUNCH("launch"), DART("dart"), CUSTOM_JAVA("custom_java"), ALL("all");

    private final String mName;

    CrashType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
