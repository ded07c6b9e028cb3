/*
 * Holds one image reference: a remote url, a local_uri, an optional list of alternate URLs, a uri,
 * the pixel size and a type code. It can be built empty, from a local path plus a type, from a
 * JSON object, or from a Parcel written by writeToParcel. Reading and writing the parcel cover the
 * same seven fields in the same order, so the two must change together. Trace business data is
 * attached separately through setBusinessData and read back through getImageTraceBusinessData, and
 * it does not travel through the parcel.
 */
package com.ss.android.image;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bytedance.common.utility.collection.CollectionUtils;
import com.bytedance.utils.commonutils.keep.SerializableCompat;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ss.android.image.event.ImageTraceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Image implements Parcelable, SerializableCompat
{
    /**
     * Values for the type field; isGif tests against the GIF value.
     */
    public static final int TYPE_BMP = 3;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_GIF = 2;
    public static final int TYPE_JPEG = 1;
    public static final int TYPE_PNG = 4;
    private static final long serialVersionUID = -840134817432261960L;
    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>()
    {

        @Override
        public Image createFromParcel(Parcel parcel)
        {
            return new Image(parcel);
        }

        @Override
        public Image[] newArray(int size)
        {
            return new Image[size];
        }

    };
    public boolean ignoreMonitor;
    /**
     * Transient fields are skipped by Java serialization and are not written to the parcel either,
     * so a copy starts with them at their defaults.
     */
    public transient ImageRequest imageRequests[];
    private ImageTraceManager.ImageTraceBusinessData mImageTraceBusinessData;
    public transient boolean isOpenSystrace;
    public transient JSONObject extras;
    public String local_uri;
    public String uri;
    public String url;
    public List<UrlItem> url_list;
    public int height;
    public int type;
    public int width;

    public Image()
    {
        isOpenSystrace = false;
        extras = null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: url, local_uri, url_list,
     * uri, height, width, type. Reordering either side shifts every later value.
     */
    protected Image(Parcel parcel)
    {
        isOpenSystrace = false;
        extras = null;
        url = parcel.readString();
        local_uri = parcel.readString();
        url_list = parcel.createTypedArrayList(UrlItem.CREATOR);
        uri = parcel.readString();
        height = parcel.readInt();
        width = parcel.readInt();
        type = parcel.readInt();
    }

    public Image(String local_uri, int type)
    {
        isOpenSystrace = false;
        extras = null;
        url = null;
        this.local_uri = local_uri;
        uri = null;
        url_list = null;
        height = 0;
        width = 0;
        this.type = type;
    }

    /**
     * A null object leaves every field at its default. For a present object, optString gives an
     * empty string rather than null for a missing key, so url, local_uri and uri end up empty;
     * optInt gives 0.
     */
    public Image(JSONObject jsonobject)
    {
        isOpenSystrace = false;
        extras = null;
        if (jsonobject != null)
        {
            url = jsonobject.optString("url");
            local_uri = jsonobject.optString("local_uri");
            // url_list stays null when the key is absent or is not an array. Entries that are not
            // JSON objects are skipped, so an array holding one object and one number yields a
            // one-item list.
            if (jsonobject.has("url_list"))
            {
                JSONArray jsonarray = jsonobject.optJSONArray("url_list");
                if (jsonarray != null)
                {
                    url_list = new ArrayList<>();
                    for (int i = 0; i < jsonarray.length(); i++)
                    {
                        if (jsonarray.optJSONObject(i) != null)
                        {
                            UrlItem urlitem = new UrlItem(jsonarray.optJSONObject(i));
                            url_list.add(urlitem);
                        }
                    }

                }
            }
            uri = jsonobject.optString("uri");
            height = jsonobject.optInt("height");
            width = jsonobject.optInt("width");
            type = jsonobject.optInt("type");
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public ImageTraceManager.ImageTraceBusinessData getImageTraceBusinessData()
    {
        return mImageTraceBusinessData;
    }

    public boolean isGif()
    {
        return type == 2;
    }

    /**
     * Local means local_uri is neither null nor empty; url is not consulted.
     */
    public boolean isLocal()
    {
        return !TextUtils.isEmpty(local_uri);
    }

    /**
     * A null or empty urlList leaves any earlier business data unchanged instead of clearing it.
     */
    public void setBusinessData(String key, int index, String label, List<UrlItem> urlList)
    {
        if (!CollectionUtils.isEmpty(urlList))
        {
            mImageTraceBusinessData = new ImageTraceManager.ImageTraceBusinessData(key, index, label, urlList);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(url);
        parcel.writeString(local_uri);
        parcel.writeTypedList(url_list);
        parcel.writeString(uri);
        parcel.writeInt(height);
        parcel.writeInt(width);
        parcel.writeInt(type);
    }

    /**
     * One alternate URL entry; only url is read from JSON and carried through the parcel.
     */
    public static class UrlItem
        implements Parcelable, SerializableCompat
    {

        private static final long serialVersionUID = -5280086768898673942L;
        public static final Parcelable.Creator<UrlItem> CREATOR = new Parcelable.Creator<UrlItem>()
        {

            @Override
            public UrlItem createFromParcel(Parcel parcel)
            {
                return new UrlItem(parcel);
            }

            @Override
            public UrlItem[] newArray(int size)
            {
                return new UrlItem[size];
            }

        };
        public String url;

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            parcel.writeString(url);
        }


        public UrlItem()
        {
        }

        /**
         * A null object leaves url null, and a missing key gives an empty string.
         */
        public UrlItem(JSONObject jsonobject)
        {
            if (jsonobject != null)
            {
                url = jsonobject.optString("url");
            }
        }

        protected UrlItem(Parcel parcel)
        {
            url = parcel.readString();
        }
    }

}
