package com.ss.android.image.model;

import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.ss.android.http.legacy.message.BasicNameValuePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An image to load and cache: its URI, the file key derived from it (md5 of the URI, used as the
 * cache file name), and optionally a JSON list of alternative URLs, each either a string or an
 * object {"url": ..., "header": [{"name":..,"value":..}]}.
 */
public class ImageInfo {
    public final String mKey;
    public final String mUri;
    public final String mUrlList;
    public int mWidth;
    public int mHeight;

    public ImageInfo(String uri, String urlList) {
        mUri = uri;
        mUrlList = urlList;
        mKey = TextUtils.isEmpty(uri) ? null : DigestUtils.md5Hex(uri);
    }

    /**
     * The URLs to try, in order: the entries of urlList, or the uri alone when the list is
     * missing, unreadable or has no usable entry.
     */
    public static List<ImageUrlInfo> extractImageUrlList(String uri, String urlList) {
        List<ImageUrlInfo> out = new ArrayList<>();
        if (!TextUtils.isEmpty(urlList)) {
            try {
                JSONArray array = new JSONArray(urlList);
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    if (item instanceof String && !TextUtils.isEmpty((String) item)) {
                        out.add(new ImageUrlInfo((String) item));
                    } else if (item instanceof JSONObject) {
                        JSONObject obj = (JSONObject) item;
                        String url = obj.optString("url");
                        if (TextUtils.isEmpty(url)) {
                            continue;
                        }
                        List<BasicNameValuePair> headers = null;
                        JSONArray h = obj.optJSONArray("header");
                        if (h != null) {
                            headers = new ArrayList<>();
                            for (int j = 0; j < h.length(); j++) {
                                JSONObject pair = h.optJSONObject(j);
                                if (pair != null && !TextUtils.isEmpty(pair.optString("name"))) {
                                    headers.add(new BasicNameValuePair(pair.optString("name"), pair.optString("value")));
                                }
                            }
                        }
                        out.add(new ImageUrlInfo(url, headers));
                    }
                }
            } catch (JSONException e) {
                out.clear();
            }
        }
        if (out.isEmpty() && !TextUtils.isEmpty(uri)) {
            out.add(new ImageUrlInfo(uri));
        }
        return out;
    }
}
