/*
 * Loads the share adapter class by reflection and returns it as ISinaWeiboShareDepend, or null
 * when it cannot.
 */
package com.bytedance.article.dex.weibo;

import android.text.TextUtils;

import com.bytedance.common.utility.Logger;

public class SinaWeiboShareManager {
    private static final String TAG = SinaWeiboShareManager.class.getSimpleName();

    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.sinaweibo.SinaWeiboShareAdapter";

    public static ISinaWeiboShareDepend createWeiboShareManager() {
        if (TextUtils.isEmpty(ADAPTER_CLASS)) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(ADAPTER_CLASS);
            // Each call builds a new instance. A missing class, a failed construction or a class
            // not implementing the interface all end in null, and failures are logged as errors.
            Object instance = clazz.newInstance();
            if (instance instanceof ISinaWeiboShareDepend) {
                return (ISinaWeiboShareDepend) instance;
            }
        } catch (Throwable e) {
            Logger.e(TAG,"load SinaWeiboShareManager exception: " + e);
        }
        return null;
    }

}
