/*
 * Handles the region lookup reply. On success it saves the province into the shared FlowServiceApi
 * config and reports code 0 with the JSON; otherwise it reports 9999 or 1014. The SdkResult may be
 * null, and each report is guarded, so the save still happens without a caller.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class ProvinceCallback
  implements HttpCallback
{
  final SdkResult result;

  ProvinceCallback(SdkResult callback)
  {
    result = callback;
  }

  @Override
  public void onError(Exception e)
  {
    e.printStackTrace();
    Logger2.error("get province response on error");
    if (result != null) {
      result.onResult(9999, "{\"rescode\":9999,\"resmsg\":\"系统异常\"}");
    }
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
        if (result != null) {
          result.onResult(9999, jsonObj.toString());
        }
        Logger2.debug("getProvince response FAILED");
      }
      else
      {
        String provinceLocationInfo = StreamUtils2.readString(stream);
        if (provinceLocationInfo.equals(""))
        {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("rescode", 9999);
          jsonObj.put("resmsg", "系统异常");
          if (result != null) {
            result.onResult(9999, jsonObj.toString());
          }
          Logger2.debug("getProvince response FAILED");
        }
        else {
            JSONObject jsonObj = new JSONObject(provinceLocationInfo);
            String rescode = jsonObj.getString("rescode");
            if (rescode.equals("0000"))
            {
            		jsonObj.put("rescode", 0);
            		// Relies on FlowServiceApi.config having been set, which requestRegionInfo
            		// does before sending. The save runs before the null check on result. A
            		// missing data.province throws JSONException, so nothing is saved and 9999 is
            		// reported.
            		FlowServiceApi.config.setProvinceInfo(jsonObj.getJSONObject("data").getString("province"));
                if(result == null){
                    return;
                }
                result.onResult(0, jsonObj.toString());
            }
            else
            {
                // Codes other than "0000" become 1014 with a fixed message, and any province
                // stored earlier is left as it was.
                jsonObj.put("rescode", 1014);
                jsonObj.put("resmsg", "系统繁忙，请稍后再试");
                if(result == null){
                    return;
                }
                result.onResult(1014, jsonObj.toString());
            }
        }
      }
    }
    catch (JSONException e)
    {
      // This is also reached when the body is not JSON or has no rescode field.
      e.printStackTrace();
      if (result != null) {
        result.onResult(9999, "{\"rescode\":9999,\"resmsg\":\"系统异常\"}");
      }
    }
  }
}
