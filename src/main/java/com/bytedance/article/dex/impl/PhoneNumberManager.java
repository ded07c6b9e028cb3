/*
 * Wraps a phone-number pre-code adapter loaded by reflection: inst() builds the shared manager and
 * runs inject(), then init, setDebug and getPreCode pass through to the adapter. Calls are dropped
 * when no adapter is set, so getPreCode then never calls its listener. inject is public and can be
 * called again, but it only tries loading while the adapter is null.
 */
package com.bytedance.article.dex.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.IPhoneNumberDepend;
import com.bytedance.article.dex.util.Singleton;

public class PhoneNumberManager implements IPhoneNumberDepend {

    private IPhoneNumberDepend mPhoneNumberAdapter;

    private static Singleton<PhoneNumberManager> sInstance = new Singleton<PhoneNumberManager>() {
        @Override
        protected PhoneNumberManager create() {
            PhoneNumberManager adPlugManager = new PhoneNumberManager();
            adPlugManager.inject();
            return adPlugManager;
        }
    };

    public static PhoneNumberManager inst() {
        return sInstance.get();
    }

    public void setAdapter(IPhoneNumberDepend phoneNumber) {
        this.mPhoneNumberAdapter = phoneNumber;
    }

    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.requesetnumber.PhoneNumberAdapter";

    public void inject() {
        if (mPhoneNumberAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Class<?> clazz = Class.forName(ADAPTER_CLASS);
                // Construction needs an accessible no-argument constructor. Failures are caught
                // and logged, which leaves the adapter null so a later inject() call can retry.
                Object instance = clazz.newInstance();
                if (instance instanceof IPhoneNumberDepend) {
                    mPhoneNumberAdapter = (IPhoneNumberDepend) instance;
                }
            } catch (Throwable e) {
                Log.d("DexParty", "load PhoneNumberManager exception: " + e);
            }
        }
    }

    @Override
    public void init(Context context) {
        // init is forwarded only when both the adapter and the context are non-null.
        if (mPhoneNumberAdapter != null & context != null) {
            mPhoneNumberAdapter.init(context);
        }
    }


    @Override
    public void setDebug(boolean isDebug) {
        if (mPhoneNumberAdapter != null) {
            mPhoneNumberAdapter.setDebug(isDebug);
        }
    }

    @Override
    public void getPreCode(final PreCodeListener preCodeListener) {
        if (mPhoneNumberAdapter != null) {
            // The adapter receives a new listener that relays each result to the caller's
            // listener, so preCodeListener must be non-null whenever the adapter reports back.
            mPhoneNumberAdapter.getPreCode(new PreCodeListener() {
                @Override
                public void onSuccess(int statusCode, String result, String carrier, String resultData) {
                    preCodeListener.onSuccess(statusCode,result,carrier,resultData);
                }

                @Override
                public void onFail() {
                    preCodeListener.onFail();
                }
            });
        }
    }
}
