/*
 * Extracts a phone number from the reply to the network-based number lookup and hands it to an
 * ActionCallback. Every failure, from a transport error to a non-"0000" rescode or malformed JSON,
 * is reported as an empty string, so callers treat "" as no number.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;
import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;

final class PhoneNumCallback
  implements HttpCallback
{
  final ActionCallback listener;

  PhoneNumCallback(ActionCallback actionCallback)
  {
    listener = actionCallback;
  }

  @Override
  public void onError(Exception exception)
  {
    exception.printStackTrace();
    Logger2.error("get phone number by net info response on error");
    listener.onResult("");
  }

  @Override
  public void onResponse(InputStream stream)
  {
    if (stream == null)
    {
      listener.onResult("");
      Logger2.debug("get phone number response FAILED");
    }
    else
    {

      String locationInfo = StreamUtils2.readString(stream);
      if (locationInfo.equals(""))
      {
        listener.onResult("");
        Logger2.debug("get phone number response FAILED");
      }
      else
      {
        try
        {
          JSONObject jsonObj = new JSONObject(locationInfo);
          String rescode = jsonObj.getString("rescode");
          if (rescode.equals("0000"))
          {
            // The data field is read as text and parsed as its own JSON object. A missing data or
            // phone field throws JSONException and ends in the empty-string path below.
            JSONObject jsonData=new JSONObject(jsonObj.getString("data"));

            String phone = jsonData.getString("phone");
            listener.onResult(phone);
          }
          else
          {
            listener.onResult("");
          }
        }
        catch (JSONException ex)
        {
          ex.printStackTrace();
          listener.onResult("");
          Logger2.debug("get phone number response FAILED");
        }
      }
    }
  }
}
