/*
 * Report option holding a numeric type, display text and selection flag. It is built from JSON by
 * Gson, which maps the "type" and "text" keys onto type and content, and it is passed between
 * components as a Parcelable.
 */
package com.ss.android.newmedia.activity.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.bytedance.common.utility.StringUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportItem implements Parcelable {
    @SerializedName("type")
    public int type;

    @SerializedName("text")
    public String content;

    public boolean isSelected = false;

    public ReportItem() {
    }

    /**
     * Reads fields in the order writeToParcel writes them: an int, a string, then one byte where
     * any nonzero value means selected.
     */
    protected ReportItem(Parcel in) {
        type = in.readInt();
        content = in.readString();
        isSelected = in.readByte() != 0;
    }

    public boolean isValid() {
        // Empty text or a negative type makes the item invalid; type 0 with text "Spam" is valid.
        if (StringUtils.isEmpty(content)) {
            return false;
        }

        if (type < 0) {
            return false;
        }

        return true;
    }

    public static ReportItem parse(JSONObject data) {
        // Null input yields null rather than an empty item; the array overload does the same, so
        // callers must null-check.
        if (data == null)
            return null;

        Gson gson = new Gson();

        Type type = new TypeToken<ReportItem>() {
        }.getType();

        return gson.fromJson(data.toString(), type);
    }

    public static List<ReportItem> parse(JSONArray data) {
        if (data == null)
            return null;

        Gson gson = new Gson();

        // The anonymous TypeToken keeps the List<ReportItem> element type, so Gson builds
        // ReportItem elements instead of generic maps.
        Type type = new TypeToken<List<ReportItem>>() {
        }.getType();

        return gson.fromJson(data.toString(), type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(content);
        // Stored as a byte, 1 for selected and 0 otherwise, matching the read in the parcel
        // constructor.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    public static final Creator<ReportItem> CREATOR = new Creator<ReportItem>() {
        @Override
        public ReportItem createFromParcel(Parcel in) {
            return new ReportItem(in);
        }

        @Override
        public ReportItem[] newArray(int size) {
            return new ReportItem[size];
        }
    };
}
