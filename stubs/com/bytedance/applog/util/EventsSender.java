/*
 * Stand-in for the analytics SDK's event verification sender: once enabled and given a URL, each
 * recorded event is also posted there at once, as {"header":{..},"events":[event]}.
 */
package com.bytedance.applog.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventsSender {
    private static final EventsSender INSTANCE = new EventsSender();
    private volatile String mEtVerifyUrl;
    private volatile boolean mEnable;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "applog-et");
        t.setDaemon(true);
        return t;
    });

    public static EventsSender inst() {
        return INSTANCE;
    }

    public void setEtVerifyUrl(String url) {
        mEtVerifyUrl = url;
    }

    public String getEtVerifyUrl() {
        return mEtVerifyUrl;
    }

    public void setSenderEnable(boolean enable) {
        mEnable = enable;
    }

    public boolean isEnable() {
        return mEnable && mEtVerifyUrl != null && !mEtVerifyUrl.isEmpty();
    }

    public void send(Runnable task) {
        mExecutor.execute(task);
    }
}
