package com.bytedance.sdk.bridge;

/**
 * One parameter of a bridge method: the bridge context, the whole params object
 * ("__all_params__"), or one named param with its type, whether it is required and its default.
 */
public class BridgeParamInfo {

    public static final int KIND_PARAM = 0;
    public static final int KIND_CONTEXT = 1;
    public static final int KIND_ALL_PARAMS = 2;

    private final int mKind;
    private final String mName;
    private final Class<?> mType;
    private final boolean mRequired;
    private final String mDefaultValue;

    public BridgeParamInfo(int kind, String name, Class<?> type, boolean required, String defaultValue) {
        mKind = kind;
        mName = name;
        mType = type;
        mRequired = required;
        mDefaultValue = defaultValue;
    }

    public int getKind() {
        return mKind;
    }

    public String getName() {
        return mName;
    }

    public Class<?> getType() {
        return mType;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }
}
