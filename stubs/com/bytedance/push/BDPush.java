/*
 * Stand-in for the push SDK: initOnApplication keeps the settings, registers the push hook and a
 * receiver for message clicks (action ACTION_CLICK, extras open_url/title/text/id); start registers
 * the device with the push server stand-in (once per id set) and keeps the token it answers. Both
 * report events through the app's event sender.
 */
package com.bytedance.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.bytedance.common.utility.NetworkClient;
import com.ss.android.pushmanager.app.MessageAppHooks;
import com.ss.android.ug.bus.UgBusFramework;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BDPush {
    public static final String REGISTER_URL = "https://push.collector.example/cloudpush/update_sender/";
    public static final String ACTION_CLICK = "com.bytedance.push.action.CLICK";
    private static final String TAG = "BDPush";
    private static final Service SERVICE = new Service();

    public static IPushService getPushService() {
        return SERVICE;
    }

    static final class Service implements IPushService {
        private volatile Configuration mConfig;
        private volatile String mStartedIds;
        private volatile String mToken;

        @Override
        public void initOnApplication(Configuration configuration) {
            if (configuration == null || mConfig != null) {
                return;
            }
            mConfig = configuration;
            UgBusFramework.registerService(MessageAppHooks.PushHook.class, () -> false);
            try {
                IntentFilter filter = new IntentFilter(ACTION_CLICK);
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        PushBody body = new PushBody();
                        body.open_url = intent.getStringExtra("open_url");
                        body.title = intent.getStringExtra("title");
                        body.text = intent.getStringExtra("text");
                        String id = intent.getStringExtra("id");
                        try {
                            body.id = id != null ? Long.parseLong(id) : 0;
                        } catch (NumberFormatException ignored) {
                        }
                        onMessageClicked(context, body);
                    }
                };
                if (Build.VERSION.SDK_INT >= 33) {
                    configuration.application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    configuration.application.registerReceiver(receiver, filter);
                }
            } catch (Throwable t) {
                Log.w(TAG, "no click receiver", t);
            }
        }

        @Override
        public synchronized void start(String deviceId, String installId, String clientUdid) {
            Configuration c = mConfig;
            String ids = deviceId + "/" + installId + "/" + clientUdid;
            if (c == null || ids.equals(mStartedIds)) {
                return;
            }
            mStartedIds = ids;
            new Thread(() -> register(c, deviceId, installId, clientUdid), "push-start").start();
        }

        private void register(Configuration c, String did, String iid, String udid) {
            boolean ok = false;
            try {
                JSONObject body = new JSONObject();
                AppInfo a = c.appInfo;
                body.put("aid", a != null ? a.getAid() : 0);
                body.put("app_name", a != null ? a.getAppName() : null);
                body.put("channel", a != null ? a.getChannel() : null);
                body.put("version_code", a != null ? a.getVersionCode() : 0);
                body.put("update_version_code", a != null ? a.getUpdateVersionCode() : 0);
                body.put("version_name", a != null ? a.getVersionName() : null);
                body.put("device_id", did);
                body.put("install_id", iid);
                body.put("client_udid", udid);
                body.put("process", c.process);
                body.put("package", c.application.getPackageName());
                body.put("os", "Android");
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                String resp = NetworkClient.getDefault().post(REGISTER_URL, body.toString().getBytes(StandardCharsets.UTF_8), headers, null);
                JSONObject r = new JSONObject(resp);
                ok = "success".equals(r.optString("message"));
                if (ok) {
                    mToken = r.optString("token", null);
                }
            } catch (Exception e) {
                Log.w(TAG, "push register failed: " + e);
            }
            if (!ok) {
                mStartedIds = null;
            }
            Log.i(TAG, "push start did=" + did + " iid=" + iid + " ok=" + ok);
            event("push_register", "result", ok ? "success" : "fail");
        }

        private void event(String name, String key, Object value) {
            Configuration c = mConfig;
            if (c != null && c.eventSender != null) {
                JSONObject p = new JSONObject();
                try {
                    p.put(key, value);
                } catch (Exception ignored) {
                }
                c.eventSender.onEventV3(name, p);
            }
        }

        @Override
        public void onMessageClicked(Context context, PushBody body) {
            Configuration c = mConfig;
            event("push_click", "rule_id", body != null ? body.id : 0);
            if (c != null && c.clickListener != null) {
                c.clickListener.onClickPush(context, 0, body);
            }
        }

        @Override
        public boolean isStarted() {
            return mToken != null;
        }

        @Override
        public String getToken() {
            return mToken;
        }
    }
}
