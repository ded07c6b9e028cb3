package com.unicom.xiaowo.inner.ipflow.model;

/** The flow server's answer to an order-status query. */
public class FlowInfoResult extends ListResult {
    /** The order list (a JSON array text), or null when the server sent none. */
    public String getFlowData() {
        return getData();
    }
}
