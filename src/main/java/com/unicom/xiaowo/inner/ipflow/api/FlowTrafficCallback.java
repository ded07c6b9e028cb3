/*
 * Converts the reply to a flow traffic request into an SdkResult code plus JSON text. A transport
 * error gives 1013, and a missing, empty or unparsable body gives 9999. A parsed body gives 0 when
 * rescode is "0000" and 1014 otherwise.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class FlowTrafficCallback implements HttpCallback
{
  final SdkResult result;

  FlowTrafficCallback(SdkResult callback)
  {
    result = callback;
  }

  @Override
  public void onError(Exception exception)
  {
    StringBuilder builder = new StringBuilder().append("get user flow traffic response on error with :");
    String message;
    // A null exception is tolerated and logged with an empty message.
    if (exception == null) message = ""; else message = exception.getMessage();
    Logger2.error(builder.append(message).toString());
    result.onResult(1013, "网络连接错误");
  }

  @Override
  public void onResponse(InputStream stream)
  {
    try
    {
      if (stream == null)
      {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("rescode", 9999);
        jsonObj.put("resmsg", "系统异常");
        result.onResult(9999, jsonObj.toString());
        Logger2.debug("getProvince response FAILED");
      }
      else
      {
        String FlowInfo = StreamUtils2.readString(stream);
        if (FlowInfo.equals(""))
        {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("rescode", 9999);
          jsonObj.put("resmsg", "系统异常");
          result.onResult(9999, jsonObj.toString());
          Logger2.debug("getProvince response FAILED");
        }
        else {
            JSONObject jsonObj = new JSONObject(FlowInfo);
            String rescode = jsonObj.getString("rescode");
            if (rescode.equals("0000"))
            {
            		// rescode is overwritten with the integer 0 so the forwarded JSON matches the
            		// numeric code passed beside it; all other server fields are forwarded
            		// unchanged.
            		jsonObj.put("rescode", 0);
            		result.onResult(0, jsonObj.toString());
            }
            else
            {
                // Any rescode other than "0000" is replaced by 1014, and the server message by a
                // fixed one, so the original code never reaches the caller.
                jsonObj.put("rescode", 1014);
                jsonObj.put("resmsg", "系统繁忙，请稍后再试");
                result.onResult(1014, jsonObj.toString());
            }
        }
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      // This is also reached when the body is not JSON or has no rescode field.
      result.onResult(9999, "{\"rescode\":9999,\"resmsg\":\"系统异常\"}");
    }
  }
}
