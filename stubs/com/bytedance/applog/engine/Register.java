/*
 * Stand-in for the analytics SDK's device registration worker: posts the header to the register
 * URI until the server answers valid device_id and install_id, then tells the data observers.
 * Registered ids are refreshed every 12 hours.
 */
package com.bytedance.applog.engine;

import com.bytedance.applog.manager.DeviceManager;
import com.bytedance.applog.server.Api;
import com.bytedance.applog.server.ApiParamsUtil;

import org.json.JSONObject;

public class Register extends BaseWorker {
    public static final long[] RETRY_DIFF = {5_000, 15_000, 30_000, 60_000, 120_000};

    Register(Engine engine) {
        super(engine);
    }

    @Override
    protected boolean needNet() {
        return true;
    }

    @Override
    protected long nextInterval() {
        return 12 * 60 * 60_000L;
    }

    @Override
    protected long[] getRetryIntervals() {
        return RETRY_DIFF;
    }

    @Override
    protected boolean doWork() {
        DeviceManager dm = mEngine.getDm();
        JSONObject header = dm.getHeader();
        String url = ApiParamsUtil.appendNetParams(mEngine.getContext(), header,
                new StringBuilder(mEngine.getUriConfig().getRegisterUri()), true);
        JSONObject resp = Api.register(url, header);
        if (resp == null) {
            return false;
        }
        String oldDid = dm.get("device_id");
        String oldIid = dm.get("install_id");
        String oldSsid = dm.get("ssid");
        String did = resp.optString("device_id", "");
        String iid = resp.optString("install_id", "");
        String ssid = resp.optString("ssid", "");
        if (!DeviceManager.checkId(did) || !DeviceManager.checkId(iid)) {
            return false;
        }
        boolean changed = dm.saveRegister(did, iid, ssid);
        mEngine.onRegistered(changed, oldDid, did, oldIid, iid, oldSsid, ssid);
        return true;
    }

    @Override
    protected String getName() {
        return "register";
    }
}
