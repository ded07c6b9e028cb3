package com.bytedance.article.dex;

import android.content.Context;

/** Uploads a profile to Baidu's analytics through its SDK adapter. */
public interface IBaiduProfileDepend {

    void uploadBaiduProfile(Context context, String url);
}
