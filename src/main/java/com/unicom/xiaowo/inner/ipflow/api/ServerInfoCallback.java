/*
 * Reports the server info reply to a ServerInfoListener as a code and an optional parsed result.
 * The key given at construction is the encryption key that ResponseParser uses to read the body.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import java.io.InputStream;

import com.unicom.xiaowo.inner.ipflow.listener.ServerInfoListener;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;
import com.unicom.xiaowo.inner.ipflow.model.ServerInfoResult;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;

final class ServerInfoCallback
  implements HttpCallback
{
  final ServerInfoListener listener;
  final String key;

  ServerInfoCallback(ServerInfoListener serverInfoListener,String strKey)
  {
    listener = serverInfoListener;
    key = strKey;
  }

  @Override
  public void onError(Exception exception)
  {
    exception.printStackTrace();
    listener.onResult(8, null);
    Logger2.error("get server info response on error");
  }

  @Override
  public void onResponse(InputStream stream)
  {
    if (stream == null)
    {
      Logger2.debug("get server info response FAILED");
      listener.onResult(8, null);
    }
    else
    {
      String serverInfoRes = StreamUtils2.readString(stream);
      if (serverInfoRes.equals(""))
      {
        // An empty body gives code 1, which differs from the 8 used for transport errors, null
        // streams and unparsable bodies.
        listener.onResult(1, null);
      }
      else
      {
        ServerInfoResult serverInfoResult = ResponseParser.parseStringResponse(serverInfoRes, this.key);
        if (serverInfoResult != null) {
          // On success the code comes from the parsed result itself, not from a fixed value.
          listener.onResult(Integer.valueOf(serverInfoResult.getServerCode()), serverInfoResult);
        } else {
          listener.onResult(8, null);
        }
      }
    }
  }
}
