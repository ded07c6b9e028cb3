package com.bytedance.article.dex;

import android.content.Context;

/** Carrier phone-number pre-fetch through its SDK adapter. */
public interface IPhoneNumberDepend {

    /** Result of a pre-fetch. */
    interface PreCodeListener {
        void onSuccess(int statusCode, String result, String carrier, String resultData);

        void onFail();
    }

    void init(Context context);

    void setDebug(boolean isDebug);

    void getPreCode(PreCodeListener preCodeListener);
}
