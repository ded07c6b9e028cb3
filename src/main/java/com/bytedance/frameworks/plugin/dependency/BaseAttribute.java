/*
 * Holds a package name and version code as a value that can be sent through an Android Parcel and
 * compared by content. The Parcel constructor and writeToParcel must keep the same field order,
 * and equals and hashCode both use exactly these two fields.
 */
package com.bytedance.frameworks.plugin.dependency;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseAttribute implements Parcelable {

    public String mPackageName;
    public int mVersionCode;

    /**
     * Reads the string and then the int, mirroring writeToParcel; changing either order would
     * misread every parcelled instance.
     */
    protected BaseAttribute(Parcel in) {
        mPackageName = in.readString();
        mVersionCode = in.readInt();
    }

    public BaseAttribute(){

    }

    public BaseAttribute(String packageName, int versionCode) {
        mPackageName = packageName;
        mVersionCode = versionCode;
    }

    public static final Creator<BaseAttribute> CREATOR = new Creator<BaseAttribute>() {
        @Override
        public BaseAttribute createFromParcel(Parcel in) {
            return new BaseAttribute(in);
        }

        @Override
        public BaseAttribute[] newArray(int size) {
            return new BaseAttribute[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mPackageName);
        dest.writeInt(this.mVersionCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Compares exact runtime classes, so a subclass instance never equals a plain
        // BaseAttribute, even with identical fields.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        BaseAttribute dependence = (BaseAttribute)object;
        if (mVersionCode != dependence.mVersionCode) {
            return false;
        }

        // Two null package names count as equal.
        return this.mPackageName != null ? this.mPackageName.equals(dependence.mPackageName)
                : dependence.mPackageName == null;
    }

    @Override
    public int hashCode() {
        // A null package name hashes to 0, so a null name with version 3 gives 31 * 0 + 3 = 3.
        int result = this.mPackageName != null ? this.mPackageName.hashCode() : 0;
        result = 31 * result + mVersionCode;
        return result;
    }
}
