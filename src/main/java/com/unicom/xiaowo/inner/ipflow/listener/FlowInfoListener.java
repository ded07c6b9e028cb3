package com.unicom.xiaowo.inner.ipflow.listener;

import com.unicom.xiaowo.inner.ipflow.model.FlowInfoResult;

/** Answer of getUserFlowInfo.do: code 0 when the server answered, hasData when it carried an order list. */
public interface FlowInfoListener {
    void onFlowInfo(int code, boolean hasData, FlowInfoResult result);
}
