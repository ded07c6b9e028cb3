/*
 * Stand-in for the analytics SDK's user profile upload: posts {"header","profile","type"} to the
 * profile URI; the callback gets onSuccess for {"message":"success"}, else onFail with the
 * answer's "code" (or 0 when nothing came back).
 */
package com.bytedance.applog.profile;

import android.os.Handler;

import com.bytedance.applog.engine.Engine;
import com.bytedance.applog.server.Api;
import com.bytedance.applog.server.ApiParamsUtil;

import org.json.JSONObject;

public class UserProfileHelper {

    public static void exec(final Engine engine, final int type, final JSONObject profile,
                            final UserProfileCallback callback, final Handler handler, boolean sync) {
        Runnable task = () -> {
            JSONObject header = engine.getDm().getHeader();
            JSONObject body = new JSONObject();
            try {
                body.put("header", header).put("profile", profile).put("type", type);
            } catch (Exception ignored) {
            }
            String url = ApiParamsUtil.appendNetParams(engine.getContext(), header,
                    new StringBuilder(engine.getUriConfig().getProfileUri()), true);
            JSONObject resp = Api.postJson(url, body);
            final boolean ok = Api.success(resp);
            final int code = resp == null ? 0 : resp.optInt("code", -1);
            if (callback == null) {
                return;
            }
            Runnable deliver = () -> {
                if (ok) {
                    callback.onSuccess();
                } else {
                    callback.onFail(code);
                }
            };
            if (handler != null) {
                handler.post(deliver);
            } else {
                deliver.run();
            }
        };
        if (sync) {
            task.run();
        } else {
            new Thread(task, "applog-profile").start();
        }
    }
}
