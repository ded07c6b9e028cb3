package com.unicom.xiaowo.inner.ipflow.model;

/** The flow server's answer to a server-info query. */
public class ServerInfoResult extends ListResult {
    /** The server's result code ("0000" is success), read as a number by the callers. */
    public String getServerCode() {
        return getResCode();
    }
}
