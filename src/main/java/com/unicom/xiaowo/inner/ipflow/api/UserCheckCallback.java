/*
 * Reports the user check reply to a PhoneCheckListener as a code and an optional ListResult. The
 * body is parsed with the key read from FlowServiceApi.config when the reply arrives, so that
 * static field must still be set then; checkUser sets it before sending.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import java.io.InputStream;
import java.net.SocketTimeoutException;

import com.unicom.xiaowo.inner.ipflow.listener.PhoneCheckListener;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;
import com.unicom.xiaowo.inner.ipflow.model.ListResult;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;

final class UserCheckCallback
  implements HttpCallback
{
  final PhoneCheckListener listener;

  UserCheckCallback(PhoneCheckListener checkListener)
  {
    listener = checkListener;
  }

  @Override
  public void onError(Exception exception)
  {
    exception.printStackTrace();
    // A timeout gets its own code 5 and skips the error log; every other exception gives 8.
    if ((exception instanceof SocketTimeoutException))
    {
      listener.onResult(5, null);
      return;
    }
    listener.onResult(8, null);
    Logger2.error("check user response on error");
  }

  @Override
  public void onResponse(InputStream stream)
  {
    if (stream == null)
    {
      Logger2.debug("check user response FAILED");
      listener.onResult(8, null);
    }
    else
    {
      String userResInfo = StreamUtils2.readString(stream);
      if (userResInfo.equals(""))
      {
        // An empty body gives 1, unlike the 8 given for a null stream or an unparsable body.
        listener.onResult(1, null);
      }
      else
      {
        ListResult listResult = ResponseParser.parseListResponse(userResInfo, FlowServiceApi.config.getEntrcyKey());
        if (listResult != null) {
          listener.onResult(Integer.valueOf(listResult.getResultCode()), listResult);
        } else {
          Logger2.debug("check user response FAILED");
          listener.onResult(8, null);
        }
      }
    }
  }
}
