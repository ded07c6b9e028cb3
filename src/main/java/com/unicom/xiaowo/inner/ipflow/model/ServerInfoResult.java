package com.unicom.xiaowo.inner.ipflow.model;

/** One answer of the flow server: result code, message and the (decrypted) data text. */
public class ServerInfoResult {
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

    /** The server's result code ("0000" is success), read as a number by the callers. */
    public String getServerCode() {
        return resCode;
    }
}
