/*
 * Stand-in for the analytics SDK's event sender: once the device is registered, the queued events
 * go as one batch {"magic_tag","header","time_sync","event_v3":[..],"event":[..],"log_data":[..]}
 * to the first send URI that answers {"message":"success"}; they stay queued otherwise.
 */
package com.bytedance.applog.engine;

import com.bytedance.applog.IHeaderCustomTimelyCallback;
import com.bytedance.applog.server.Api;
import com.bytedance.applog.server.ApiParamsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Sender extends BaseWorker {
    public static final int MAX_QUEUE = 10_000;
    private final List<JSONObject> mQueue = new ArrayList<>();

    Sender(Engine engine) {
        super(engine);
    }

    void add(JSONObject item) {
        synchronized (mQueue) {
            if (mQueue.size() >= MAX_QUEUE) {
                mQueue.remove(0);
            }
            mQueue.add(item);
        }
    }

    int size() {
        synchronized (mQueue) {
            return mQueue.size();
        }
    }

    @Override
    protected boolean needNet() {
        return true;
    }

    @Override
    protected long nextInterval() {
        return mEngine.getConfig().getSendIntervalMs();
    }

    @Override
    protected long[] getRetryIntervals() {
        return new long[]{mEngine.getConfig().getSendIntervalMs()};
    }

    @Override
    protected boolean doWork() {
        if (mEngine.getDm().getRegisterState() == 0) {
            return false;
        }
        List<JSONObject> batch;
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                return true;
            }
            batch = new ArrayList<>(mQueue);
        }
        JSONObject header = mEngine.getDm().getHeader();
        IHeaderCustomTimelyCallback cb = mEngine.getHeaderCallback();
        if (cb != null) {
            cb.updateHeader(header);
        }
        JSONArray v3 = new JSONArray();
        JSONArray v1 = new JSONArray();
        JSONArray misc = new JSONArray();
        for (JSONObject e : batch) {
            String kind = e.optString("_kind");
            JSONObject copy;
            try {
                copy = new JSONObject(e.toString());
            } catch (Exception ex) {
                continue;
            }
            copy.remove("_kind");
            ("v3".equals(kind) ? v3 : "misc".equals(kind) ? misc : v1).put(copy);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("magic_tag", "ss_app_log");
            body.put("header", header);
            body.put("time_sync", Api.mTimeSync);
            if (v3.length() > 0) body.put("event_v3", v3);
            if (v1.length() > 0) body.put("event", v1);
            if (misc.length() > 0) body.put("log_data", misc);
        } catch (Exception ignored) {
        }
        for (String uri : mEngine.getUriConfig().getSendUris()) {
            String url = ApiParamsUtil.appendNetParams(mEngine.getContext(), header, new StringBuilder(uri), true);
            if (Api.success(Api.postJson(url, body))) {
                synchronized (mQueue) {
                    mQueue.subList(0, Math.min(batch.size(), mQueue.size())).clear();
                }
                mEngine.onBatchSent(body);
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getName() {
        return "sender";
    }
}
