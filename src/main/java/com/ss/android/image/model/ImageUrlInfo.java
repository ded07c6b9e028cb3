package com.ss.android.image.model;

import com.ss.android.http.legacy.message.BasicNameValuePair;

import java.util.List;

/** One candidate address of an image, with the request headers to send with it. */
public class ImageUrlInfo {
    public String mUrl;
    public List<BasicNameValuePair> mHeaders;

    public ImageUrlInfo(String url) {
        this(url, null);
    }

    public ImageUrlInfo(String url, List<BasicNameValuePair> headers) {
        mUrl = url;
        mHeaders = headers;
    }
}
