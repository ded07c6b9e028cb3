/*
 * Abstract application base holding a static reference to itself. It installs multidex and
 * pre-configures push before onCreate. In the process chosen by the subclass's isMailProcess, it
 * sets up OAuth login and queues the UTM copy job. startTTPush polls for the device, client and
 * install ids with growing delays and starts the push service once all three exist, or registers
 * an observer when retries run out.
 */
package com.draberen.mall.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.push.BDPush;
import com.bytedance.sdk.account.open.tt.impl.TTOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.draberen.mall.common.push.PushInitializer;

import tt.com.bytedance.sdk.account.bdopen.impl.c_2;

public abstract class MallApplication extends Application {

    public String sProcessName;
    private static final String TAG = "MallApplication";

    public static MallApplication sApplication;

    public static MallApplication getApplication() {
        return sApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex has to be installed here, before classes from secondary dex files are needed in
        // onCreate.
        MultiDex.install(this);
        PushInitializer.Companion.getInstance().preInitConfiguration();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (isMailProcess()) {
            // OAuth Login
            initOauthLoginSdk();
            // Copy UTM source
            BackgroundWorkService.enqueueWork(10, null);
        }
        // Runs in every process, unlike the block above.
        PushInitializer.Companion.getInstance().initPushSDKOnApplication();
    }

    private static final int TTPUSH_START = 20;
    private static final int DELAY_TIME = 3000;
    public static final int MAX_RETRY_TIMES = 3;

    /**
     * Created while the application is constructed on the main thread, so retries run on the main
     * looper.
     */
    private Handler mUiHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TTPUSH_START) {
                String deviceId = AppLog.getDid();
                String clientUdid = AppLog.getClientUdid();
                String installId = AppLog.getIid();
                // If any id is still empty, another try is scheduled with the remaining count
                // carried in arg1.
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(clientUdid) || TextUtils.isEmpty(installId)) {
                    Log.d(TAG, "initTTPush:deviceId:" + deviceId + ", clientUdid :" + clientUdid + ", installId :" + installId + " ,retry:" + msg.arg1);
                    startTTPush(msg.arg1);
                } else {
                    BDPush.getPushService().start(deviceId, installId, clientUdid);
                }
            }
        }
    };

    public void startTTPush(int retryTimes) {
        // Retry budget used up, or zero given: polling stops and an observer is registered
        // instead.
        if (retryTimes <= 0) {
            Log.d(TAG, "initTTPush:reach max times");
            PushInitializer.Companion.getInstance().registerObserver();
        } else {
            // Only one pending try is kept, so a new call replaces any try still waiting.
            if (mUiHandle.hasMessages(TTPUSH_START)) {
                mUiHandle.removeMessages(TTPUSH_START);
            }
            int rest = retryTimes - 1;
            Message message = mUiHandle.obtainMessage(TTPUSH_START);
            message.arg1 = rest;
            // The delay grows with each try. Starting from 3, rest becomes 2, 1 and 0 with delays
            // of 3000, 6000 and 9000 ms, and the following call with 0 registers the observer.
            mUiHandle.sendMessageDelayed(message, (MAX_RETRY_TIMES - rest) * DELAY_TIME);
        }
    }


    private void initOauthLoginSdk() {
        TTOpenApiFactory.init(new c_2("YOUR_TT_CLIENT_KEY"));
        DouYinOpenApiFactory.init(new DouYinOpenConfig("YOUR_DOUYIN_CLIENT_KEY"));
    }

    /**
     * Decides whether onCreate runs the login setup and queues the UTM job in the current process.
     */
    public abstract boolean isMailProcess();
}
