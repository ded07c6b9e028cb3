/*
 * Processes the server-info response. On success it stores in preferences the raw JSON, the TCP
 * and HTTP host:port pairs parsed from it and the fetch time. Outside one-key mode it then clears
 * initFlag and sets service status 0. A nonzero code, empty data or a parse failure all go to
 * retryLater with a network or authentication code.
 */
package com.unicom.xiaowo.inner.session;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.listener.ServerInfoListener;
import com.unicom.xiaowo.inner.ipflow.model.ServerInfoResult;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;

import org.json.JSONObject;

class FlowInfoCallback
  implements ServerInfoListener
{
  final IpFlowSdk sdk;
  final SdkResult result;
  final long startTime;

  FlowInfoCallback(IpFlowSdk paramIpFlowSdk, SdkResult paramSdkResult, long paramLong)
  {
    this.sdk = paramIpFlowSdk;
    this.result = paramSdkResult;
    this.startTime = paramLong;
  }

  @Override
  public void onResult(int paramInt, ServerInfoResult paramServerInfoResult)
  {
    // Only codes 5, 8 and 9999 are retried as network errors. Any other nonzero code is retried
    // with code 1018.
    if (paramInt != 0)
    {
      if ((paramInt != 5) && (paramInt != 8) && (paramInt != 9999))
      {
        this.sdk.retryLater(this.result, 1018, "免流鉴权异常", this.startTime);
        return;
      }
      this.sdk.retryLater(this.result, 1013, "网络连接错误", this.startTime);
      return;
    }
    try
    {
      if ((paramServerInfoResult != null) && (!TextUtils.isEmpty(paramServerInfoResult.getData())))
      {
        JSONObject localJSONObject = new JSONObject(paramServerInfoResult.getData());
        this.sdk.prefs.setSrvUrlList(localJSONObject.toString());
        // The address for type 1 is stored as TCP info and the one for type 2 as HTTP info, each
        // joined as host:port from elements 0 and 1.
        String[] arrayOfString2 = StreamUtils2.parseAddress(localJSONObject.toString(), 1, 1);
        String[] arrayOfString1 = StreamUtils2.parseAddress(localJSONObject.toString(), 2, 1);
        this.sdk.prefs.setTcpInfo(arrayOfString2[0] + ":" + arrayOfString2[1]);
        this.sdk.prefs.setHttpInfo(arrayOfString1[0] + ":" + arrayOfString1[1]);
        this.sdk.prefs.setGetAddressTime(System.currentTimeMillis());
        // In one-key mode the addresses are cached, but the service status is not changed here.
        if (this.sdk.useOneKey)
          return;
        IpFlowSdk.initFlag = false;
        this.sdk.setServiceStatus(this.sdk.context, 0, this.result, this.startTime);
        return;
      }
      this.sdk.retryLater(this.result, 1018, "免流鉴权异常", this.startTime);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      this.sdk.retryLater(this.result, 1018, "免流鉴权异常", this.startTime);
    }
  }
}
