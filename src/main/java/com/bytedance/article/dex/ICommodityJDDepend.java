package com.bytedance.article.dex;

import android.content.Context;

/** Opens JD commodity pages through its SDK adapter. */
public interface ICommodityJDDepend {

    void registCommodityJD(Context context, String appKey, boolean isDbg);

    void openCommodityUrl(Context context, String url);
}
