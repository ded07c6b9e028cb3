package com.bytedance.article.dex;

import android.content.Context;

import java.util.HashMap;

/** Opens Taobao (Baichuan) commodity pages through its SDK adapter. */
public interface ICommodityBCDepend {

    void initCommodityBc(Context context);

    void jumpByItemId(Context context, String itemId, HashMap<String, String> extTaokeParams);

    void jumpByUrl(Context context, String url, HashMap<String, String> extTaokeParams);

    void jumpByUrl(Context context, String url);
}
