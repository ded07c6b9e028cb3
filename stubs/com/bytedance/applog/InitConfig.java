/* Stand-in for the analytics SDK's start settings: app identity, header values and servers. */
package com.bytedance.applog;

import com.bytedance.applog.network.INetworkClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InitConfig {
    private final String mAid;
    private String mChannel;
    private boolean mAutoStart = true;
    private boolean mAutoActive = true;
    private boolean mNeedAntiCheating;
    private String mAppName;
    private int mVersionCode;
    private int mUpdateVersionCode;
    private int mManifestVersionCode;
    private String mVersion;
    private String mManifestVersion;
    private String mVersionMinor;
    private String mTweakedChannel;
    private String mReleaseBuild;
    private boolean mNotRequestSender;
    private boolean mAnonymous;
    private boolean mLocalTest;
    private String mGoogleAid;
    private String mLanguage;
    private String mRegion;
    private String mAliyunUdid;
    private long mSendIntervalMs = 15_000;
    private final Map<String, Object> mCommonHeader = new HashMap<>();
    private final Set<String> mClearKeys = new HashSet<>();
    private INetworkClient mNetworkClient;
    private UriConfig mUriConfig = new UriConfig();

    public InitConfig(String aid, String channel) {
        mAid = aid;
        mChannel = channel;
    }

    public String getAid() { return mAid; }
    public String getChannel() { return mChannel; }
    public InitConfig setChannel(String v) { mChannel = v; return this; }
    public boolean autoStart() { return mAutoStart; }
    public InitConfig setAutoStart(boolean v) { mAutoStart = v; return this; }
    public boolean isAutoActive() { return mAutoActive; }
    public InitConfig setAutoActive(boolean v) { mAutoActive = v; return this; }
    public boolean isNeedAntiCheating() { return mNeedAntiCheating; }
    public InitConfig setNeedAntiCheating(boolean v) { mNeedAntiCheating = v; return this; }
    public String getAppName() { return mAppName; }
    public InitConfig setAppName(String v) { mAppName = v; return this; }
    public int getVersionCode() { return mVersionCode; }
    public InitConfig setVersionCode(int v) { mVersionCode = v; return this; }
    public int getUpdateVersionCode() { return mUpdateVersionCode; }
    public InitConfig setUpdateVersionCode(int v) { mUpdateVersionCode = v; return this; }
    public int getManifestVersionCode() { return mManifestVersionCode; }
    public InitConfig setManifestVersionCode(int v) { mManifestVersionCode = v; return this; }
    public String getVersion() { return mVersion; }
    public InitConfig setVersion(String v) { mVersion = v; return this; }
    public String getManifestVersion() { return mManifestVersion; }
    public InitConfig setManifestVersion(String v) { mManifestVersion = v; return this; }
    public String getVersionMinor() { return mVersionMinor; }
    public InitConfig setVersionMinor(String v) { mVersionMinor = v; return this; }
    public String getTweakedChannel() { return mTweakedChannel; }
    public InitConfig setTweakedChannel(String v) { mTweakedChannel = v; return this; }
    public String getReleaseBuild() { return mReleaseBuild; }
    public InitConfig setReleaseBuild(String v) { mReleaseBuild = v; return this; }
    public boolean isNotRequestSender() { return mNotRequestSender; }
    public InitConfig setNotRequestSender(boolean v) { mNotRequestSender = v; return this; }
    public boolean isAnonymous() { return mAnonymous; }
    public InitConfig setAnonymous(boolean v) { mAnonymous = v; return this; }
    public boolean isLocalTest() { return mLocalTest; }
    public InitConfig setLocalTest(boolean v) { mLocalTest = v; return this; }
    public String getGoogleAid() { return mGoogleAid; }
    public InitConfig setGoogleAid(String v) { mGoogleAid = v; return this; }
    public String getLanguage() { return mLanguage; }
    public InitConfig setLanguage(String v) { mLanguage = v; return this; }
    public String getRegion() { return mRegion; }
    public InitConfig setRegion(String v) { mRegion = v; return this; }
    public String getAliyunUdid() { return mAliyunUdid; }
    public InitConfig setAliyunUdid(String v) { mAliyunUdid = v; return this; }
    public long getSendIntervalMs() { return mSendIntervalMs; }
    public InitConfig setSendIntervalMs(long v) { mSendIntervalMs = v; return this; }
    public INetworkClient getNetworkClient() { return mNetworkClient; }
    public InitConfig setNetworkClient(INetworkClient v) { mNetworkClient = v; return this; }
    public UriConfig getUriConfig() { return mUriConfig; }
    public InitConfig setUriConfig(UriConfig v) { if (v != null) mUriConfig = v; return this; }

    public Map<String, Object> getCommonHeader() { return mCommonHeader; }

    public InitConfig putCommonHeader(Map<String, Object> headers) {
        if (headers != null) {
            mCommonHeader.putAll(headers);
        }
        return this;
    }

    /** Asks the start to drop the stored ids once (the key names why; kept in the header). */
    public InitConfig clearDidAndIid(String key) {
        mClearKeys.add(key == null ? "" : key);
        return this;
    }

    public Set<String> getClearKeys() { return mClearKeys; }
}
