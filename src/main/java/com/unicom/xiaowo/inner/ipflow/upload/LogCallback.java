/*
 * Receives the reply to a log upload and writes the outcome through Logger2.debug. A null stream
 * and an error are both reported as "postForLog Failure"; otherwise the body text is logged after
 * the "postForLog " prefix.
 */
package com.unicom.xiaowo.inner.ipflow.upload;

import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

import java.io.InputStream;

class LogCallback
    implements HttpCallback
{

    final LogSender owner;

    LogCallback(LogSender logSender)
    {
        owner = logSender;
    }

    @Override
    public void onResponse(InputStream inputstream)
    {
        String s;
        // A null stream is treated as failure, so the reader is never handed null.
        if(inputstream == null)
            s = "postForLog Failure";
        else
            s = (new StringBuilder()).append("postForLog ").append(StreamUtils2.readString(inputstream)).toString();
        Logger2.debug(s);
    }

    @Override
    public void onError(Exception exception)
    {
        Logger2.debug("postForLog Failure");
    }
}
