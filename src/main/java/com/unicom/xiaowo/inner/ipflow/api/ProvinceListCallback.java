/*
 * Turns the province list reply into the text of its data array for an ActionCallback, or an empty
 * string on any failure. Unlike the proxy callbacks, it checks a resultcode field for "0",
 * matching the separate URL that requestProvinceList calls.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;

final class ProvinceListCallback
  implements HttpCallback
{
  final ActionCallback listener;

  ProvinceListCallback(ActionCallback callback)
  {
    listener = callback;
  }

  @Override
  public void onError(Exception e)
  {
    e.printStackTrace();
    listener.onResult("");
    Logger2.error("get province response on error");
  }

  @Override
  public void onResponse(InputStream stream)
  {
    try
    {
      if (stream == null)
      {
        listener.onResult("");
        Logger2.debug("getProvince response FAILED");
      } else {
        String result = StreamUtils2.readString(stream);
        if (result.equals("")){
          listener.onResult("");
          Logger2.debug("getProvince response FAILED");
        } else {
            JSONObject jsonObj = new JSONObject(result);
            String rescode = jsonObj.getString("resultcode");
            if (rescode.equals("0"))
            {
                // Only the data array is forwarded, serialized back to JSON text. A missing or
                // non-array data field throws, and the catch below also reports an empty string.
                JSONArray jsonData=jsonObj.getJSONArray("data");
                listener.onResult(jsonData.toString());
            }
            else
            {
                listener.onResult("");
            }
        }
      }
    }
    catch (JSONException e)
    {
      listener.onResult("");
      e.printStackTrace();
    }
  }
}
