/*
 * Adapter contract: init with an activity and key, then share entities.
 */
package com.bytedance.article.dex.weibo;

import android.app.Activity;

public interface ISinaWeiboShareDepend {
    void init(Activity hostActivity, String appKey);

    boolean doShare(SinaWeiboEntity sinaWeiboEntity);

    boolean isAvaiable();
}
