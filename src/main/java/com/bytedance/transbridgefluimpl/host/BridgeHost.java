package com.bytedance.transbridgefluimpl.host;

import android.app.Activity;
import android.view.View;

import com.bytedance.transbridge.core.IBridgeHost;
import com.bytedance.transbridgefluimpl.Bridges;
import com.google.gson.JsonElement;

import java.lang.ref.WeakReference;

/**
 * The page a bridge view lives in. Hosts are kept per view in the Bridges module registry, so
 * events for a view reach the host bound to it.
 */
public abstract class BridgeHost implements IBridgeHost {

    /** Passes event payloads through unchanged unless a subclass sets another codec. */
    protected IBridgeHost.EventCodec<Object> codec = new IBridgeHost.EventCodec<Object>() {
        @Override
        public Object codec(Object obj) {
            return obj;
        }
    };

    private final WeakReference<Activity> mActivity;
    private final WeakReference<View> mView;

    public BridgeHost(Activity activity, View view) {
        mActivity = new WeakReference<>(activity);
        mView = new WeakReference<>(view);
    }

    @Override
    public Activity getHostActivity() {
        return mActivity.get();
    }

    @Override
    public View getView() {
        return mView.get();
    }

    /** Binds the host to its view; a later host for the same view replaces it. */
    public static void add(BridgeHost host) {
        if (host == null || host.getView() == null) {
            return;
        }
        Bridges.getInstance().putModule(host.getView(), IBridgeHost.class, host);
    }

    public static void remove(View view) {
        Bridges.getInstance().removeModule(view, IBridgeHost.class);
    }

    /** The host bound to the view, or null. */
    public static BridgeHost get(View view) {
        return Bridges.getInstance().getModule(view, IBridgeHost.class, BridgeHost.class);
    }

    /** Sends to the view's host; a view without a host drops the event. */
    public static void sendEvent(View view, String event, JsonElement data) {
        BridgeHost host = get(view);
        if (host != null) {
            host.sendEvent(event, data);
        }
    }
}
