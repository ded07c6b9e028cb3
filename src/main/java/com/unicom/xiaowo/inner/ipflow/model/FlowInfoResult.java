package com.unicom.xiaowo.inner.ipflow.model;

/** One answer of the flow server: result code, message and the (decrypted) data text. */
public class FlowInfoResult {
    private String resCode;
    private String resMsg;
    private String data;

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public String getResCode() {
        return resCode;
    }

    public void setResMsg(String resMsg) {
        this.resMsg = resMsg;
    }

    public String getResMsg() {
        return resMsg;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /** The order list (a JSON array text), or null when the server sent none. */
    public String getFlowData() {
        return data;
    }
}
