package com.bytedance.article.common.network.model;

import com.google.gson.annotations.SerializedName;

/** The usual server answer: {@code {"message": "success", "data": ...}}. */
public class SsServerModel<T> {

    @SerializedName("message")
    public String mMessage;

    @SerializedName("data")
    public T mData;
}
