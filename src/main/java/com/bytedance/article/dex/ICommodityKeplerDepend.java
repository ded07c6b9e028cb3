package com.bytedance.article.dex;

import android.app.Application;

/** Opens JD Kepler web pages through its SDK adapter. */
public interface ICommodityKeplerDepend {

    void initCommodityKepler(Application app, String appKey, String appSecret);

    void openWebViewPage(KeplerOpenWebInfo keplerOpenWebInfo);
}
