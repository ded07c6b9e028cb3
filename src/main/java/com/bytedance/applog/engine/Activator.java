/*
 * Sends a device activation request once the register state is nonzero, using the active URI with
 * network parameters appended and the device header as payload. It runs as a networked worker with
 * an hourly interval, reuses the register worker's retry intervals, and stops itself after a
 * success.
 */
package com.bytedance.applog.engine;

import com.bytedance.applog.UriConfig;
import com.bytedance.applog.manager.DeviceManager;
import com.bytedance.applog.server.Api;
import com.bytedance.applog.server.ApiParamsUtil;
import com.bytedance.applog.util.TLog;

import org.json.JSONObject;

class Activator extends BaseWorker {

    Activator(Engine engine) {
        super(engine);
    }

    @Override
    protected boolean needNet() {
        return true;
    }

    @Override
    protected long nextInterval() {
        // 1 小时
        return 60 * 60_000;
    }

    @Override
    protected long[] getRetryIntervals() {
        return Register.RETRY_DIFF;
    }

    @Override
    protected boolean doWork() {
        boolean result = false;
        DeviceManager dm = mEngine.getDm();
        // A zero register state skips the request, so the call returns false.
        if (dm.getRegisterState() != 0) {
            final UriConfig uriConfig = mEngine.getUriConfig();
            JSONObject header = dm.getHeader();
            if (header != null) {
                result = Api.active(ApiParamsUtil.appendNetParams(mEngine.getContext(), dm.getHeader(), new StringBuilder(uriConfig.getActiveUri()), true), header);
            } else {
                TLog.ysnp(null);
            }

        }
        // Stopping after success keeps the worker from activating again on later intervals.
        if (result) {
            setStop(true);
        }
        return result;
    }

    @Override
    protected String getName() {
        return "activator";
    }

}
