package com.bytedance.sdk.bridge;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A @BridgeMethod of a module class: its bridge name, privilege, sync type ("SYNC" methods answer
 * with their return value; others answer through the context) and parameters.
 */
public class BridgeMethodInfo {
    private final Method mMethod;
    private final String mBridgeMethodName;
    private final String mPrivilege;
    private final String mSyncType;
    private final List<BridgeParamInfo> mParamInfos;

    public BridgeMethodInfo(Method method, String bridgeMethodName, String privilege, String syncType,
                            List<BridgeParamInfo> paramInfos) {
        mMethod = method;
        mBridgeMethodName = bridgeMethodName;
        mPrivilege = privilege;
        mSyncType = syncType;
        mParamInfos = paramInfos;
    }

    public Method getMethod() {
        return mMethod;
    }

    public String getBridgeMethodName() {
        return mBridgeMethodName;
    }

    public String getPrivilege() {
        return mPrivilege;
    }

    public String getSyncType() {
        return mSyncType;
    }

    public List<BridgeParamInfo> getParamInfos() {
        return mParamInfos;
    }
}
