/*
 * Stand-in for the analytics SDK's settings worker: once registered, GETs the settings URI and
 * hands "config" and "ab_config" of the answer to the data observers (changed = differs from the
 * last answer). Refreshed every 6 hours.
 */
package com.bytedance.applog.engine;

import com.bytedance.applog.server.Api;
import com.bytedance.applog.server.ApiParamsUtil;

import org.json.JSONObject;

public class Configure extends BaseWorker {
    private String mLast;

    Configure(Engine engine) {
        super(engine);
    }

    @Override
    protected boolean needNet() {
        return true;
    }

    @Override
    protected long nextInterval() {
        return 6 * 60 * 60_000L;
    }

    @Override
    protected long[] getRetryIntervals() {
        return Register.RETRY_DIFF;
    }

    @Override
    protected boolean doWork() {
        if (mEngine.getDm().getRegisterState() == 0) {
            return false;
        }
        String url = ApiParamsUtil.appendNetParams(mEngine.getContext(), mEngine.getDm().getHeader(),
                new StringBuilder(mEngine.getUriConfig().getSettingUri()), false);
        JSONObject resp = Api.getJson(url);
        if (!Api.success(resp)) {
            return false;
        }
        JSONObject config = resp.optJSONObject("config");
        JSONObject ab = resp.optJSONObject("ab_config");
        boolean changed = !resp.toString().equals(mLast);
        mLast = resp.toString();
        mEngine.onConfig(changed, config != null ? config : new JSONObject(), ab != null ? ab : new JSONObject());
        return true;
    }

    @Override
    protected String getName() {
        return "configure";
    }
}
