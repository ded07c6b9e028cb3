/* Stand-in for the dex-party carrier number pre-fetch adapter (com.ss.android.dex.party.requesetnumber): no carrier service here, every pre-fetch fails. */
package com.ss.android.dex.party.requesetnumber;

import android.content.Context;

import com.bytedance.article.dex.IPhoneNumberDepend;

public class PhoneNumberAdapter implements IPhoneNumberDepend {
    private boolean mInited;

    @Override
    public void init(Context context) {
        mInited = context != null;
    }

    @Override
    public void setDebug(boolean isDebug) {
    }

    @Override
    public void getPreCode(PreCodeListener preCodeListener) {
        if (preCodeListener != null) {
            preCodeListener.onFail();
        }
    }
}
