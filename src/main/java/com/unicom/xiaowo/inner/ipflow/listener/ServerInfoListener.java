package com.unicom.xiaowo.inner.ipflow.listener;

import com.unicom.xiaowo.inner.ipflow.model.ServerInfoResult;

/** Answer of getServerInfo.do: the server's result code as a number and the decrypted server list. */
public interface ServerInfoListener {
    void onResult(int code, ServerInfoResult result);
}
