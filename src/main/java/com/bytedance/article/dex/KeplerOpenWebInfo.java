/*
 * Carries three strings (open info, ext info and a virtual app key) between components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order, and CREATOR is what the platform uses to rebuild instances on the receiving side.
 */
package com.bytedance.article.dex;

import android.os.Parcel;
import android.os.Parcelable;

public class KeplerOpenWebInfo implements Parcelable {

    public static final String BUNDLE_WEB_INFO = "web_info";

    private String mOpenInfo;
    private String mExtInfo;
    private String mVirtualAppKey;

    public KeplerOpenWebInfo(String openInfo, String extInfo) {
        mOpenInfo = openInfo;
        mExtInfo = extInfo;
    }

    /**
     * The two-argument constructor leaves mVirtualAppKey null. A null string survives the trip
     * through Parcel.writeString and readString and comes back as null.
     */
    public KeplerOpenWebInfo(String openInfo, String extInfo, String virtualAppKey) {
        mOpenInfo = openInfo;
        mExtInfo = extInfo;
        mVirtualAppKey = virtualAppKey;
    }

    /**
     * Reads open info, ext info, then key, matching the write order. Reordering either side would
     * swap field values on the receiving end.
     */
    private KeplerOpenWebInfo(Parcel source) {
        mOpenInfo = source.readString();
        mExtInfo = source.readString();
        mVirtualAppKey = source.readString();
    }

    public String getVirtualAppKey() {
        return mVirtualAppKey;
    }

    public String getExtInfo() {
        return mExtInfo;
    }

    public String getOpenInfo() {
        return mOpenInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOpenInfo);
        dest.writeString(mExtInfo);
        dest.writeString(mVirtualAppKey);
    }

    public static final Creator<KeplerOpenWebInfo> CREATOR = new Creator<KeplerOpenWebInfo>() {
        public KeplerOpenWebInfo createFromParcel(Parcel source) {
            return new KeplerOpenWebInfo(source);
        }

        public KeplerOpenWebInfo[] newArray(int size) {
            return new KeplerOpenWebInfo[size];
        }
    };
}
