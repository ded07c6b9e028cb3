/*
 * Periodic worker that needs network and runs every 60 seconds, including after a failed run, to
 * send the user profile to the server. Each run skips while the device registration state is 0 or
 * when the AppLog header is null or hashes the same as the last successful sync. Otherwise it
 * calls UserProfileHelper.exec with a callback. Only that callback's onSuccess stores the header
 * hash, so a failed sync is sent again on the next run. doWork returns false only when an
 * exception is thrown.
 */
package com.bytedance.applog.engine;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.manager.DeviceManager;
import com.bytedance.applog.profile.UserProfileCallback;
import com.bytedance.applog.profile.UserProfileHelper;
import com.bytedance.applog.util.TLog;

import org.json.JSONObject;

/**
 * <pre>
 *
 * 功能说明: 负责抽象上传用户profile及device_id配置给服务端
 * </pre>
 *
 *
 */
public class UserProfileWorker extends BaseWorker {

    private static final int INTERNAL = 60 * 1000;
    /**
     * Hash of the header at the last successful sync; it starts at 0, so the first non-null header
     * is normally sent.
     */
    private int mLastHeaderHashCode;

    UserProfileWorker(Engine e) {
        super(e);
    }

    @Override
    protected boolean needNet() {
        return true;
    }

    @Override
    protected long nextInterval() {
        return INTERNAL;
    }

    @Override
    protected long[] getRetryIntervals() {
        return new long[]{INTERNAL};
    }

    @Override
    protected boolean doWork() {
        try {
            DeviceManager dm = mEngine.getDm();
            final JSONObject header = AppLog.getHeader();
            if (dm.getRegisterState() == 0) {
                return true;
            }
            // Changes are detected by hashCode alone, so two different headers with equal hashes
            // count as unchanged.
            if (header == null || mLastHeaderHashCode == header.hashCode()) {
                return true;
            }
            UserProfileCallback callback = new UserProfileCallback() {
                @Override
                public void onSuccess() {
                    //重置hash
                    mLastHeaderHashCode = header.hashCode();
                }

                @Override
                public void onFail(int code) {
                    // Failure only logs the code; the stored hash is left as is, so the next run
                    // retries.
                    TLog.i("sync error: " + code, null);
                }
            };
            UserProfileHelper.exec(mEngine, 1, new JSONObject(), callback, null, true);
            // True is returned right after exec, before any callback result is known.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    protected String getName() {
        return "up";
    }

}
