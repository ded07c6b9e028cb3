/* Stand-in for the push SDK's app identity. */
package com.bytedance.push;

public class AppInfo {
    private int mAid;
    private String mAppName;
    private String mChannel;
    private int mUpdateVersionCode;
    private int mVersionCode;
    private String mVersionName;

    public int getAid() { return mAid; }
    public void setAid(int v) { mAid = v; }
    public String getAppName() { return mAppName; }
    public void setAppName(String v) { mAppName = v; }
    public String getChannel() { return mChannel; }
    public void setChannel(String v) { mChannel = v; }
    public int getUpdateVersionCode() { return mUpdateVersionCode; }
    public void setUpdateVersionCode(int v) { mUpdateVersionCode = v; }
    public int getVersionCode() { return mVersionCode; }
    public void setVersionCode(int v) { mVersionCode = v; }
    public String getVersionName() { return mVersionName; }
    public void setVersionName(String v) { mVersionName = v; }
}
