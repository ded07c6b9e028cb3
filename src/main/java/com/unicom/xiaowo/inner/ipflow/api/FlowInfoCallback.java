/*
 * Turns the outcome of a user flow info request into one onFlowInfo call on the listener. A
 * transport error, null stream, empty body or unparsable body reports code 1 with no result. A
 * parsed body reports code 0, and the boolean tells whether that body carries flow data.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import java.io.InputStream;

import com.unicom.xiaowo.inner.ipflow.listener.FlowInfoListener;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;
import com.unicom.xiaowo.inner.ipflow.model.FlowInfoResult;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;

final class FlowInfoCallback
  implements HttpCallback
{
  final FlowInfoListener listener;

  FlowInfoCallback(FlowInfoListener flowInfoListener)
  {
    listener = flowInfoListener;
  }

  @Override
  public void onError(Exception exception)
  {
    exception.printStackTrace();
    listener.onFlowInfo(1, false, null);
    Logger2.error("get user flow info response on error");
  }

  @Override
  public void onResponse(InputStream stream)
  {
    if (stream == null)
    {
      listener.onFlowInfo(1, false, null);
    }
    else
    {
      String userFlowInfo = StreamUtils2.readString(stream);
      if (userFlowInfo.equals(""))
      {
        listener.onFlowInfo(1, false, null);
      }
      else
      {
        FlowInfoResult flowInfoResult = ResponseParser.parseRawResponse(userFlowInfo);
        // A parsed result without flow data still goes out with code 0 but false, so callers can
        // tell a server answer without data from a failure.
        if (flowInfoResult != null)
        {
          if (flowInfoResult.getFlowData() != null)
            listener.onFlowInfo(0, true, flowInfoResult);
          else
            listener.onFlowInfo(0, false, flowInfoResult);
        }
        else
          listener.onFlowInfo(1, false, null);
      }
    }
  }
}
