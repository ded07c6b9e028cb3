/*
 * Maps the order-check result code to the next step of the session. Code 0 parses the returned
 * JSON into a token, the last request time and proxy addresses kept in FlowConstants, then moves
 * on to the cached-phone check. Codes 1 to 4 end the session with fixed results, and codes 1, 2
 * and 4 also send a report. Codes 5, 8, 9999 and 10 go to retryOrFinish; any other code, such as 6
 * or 7, is ignored.
 */
package com.unicom.xiaowo.inner.session;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.config.FlowConstants;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.listener.PhoneCheckListener;
import com.unicom.xiaowo.inner.ipflow.model.ListResult;
import com.unicom.xiaowo.inner.ipflow.model.LogParams;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils2;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

import org.json.JSONObject;

class OrderCallback
  implements PhoneCheckListener
{
  final IpFlowSdk sdk;
  final long startTime;
  final SdkResult result;

  OrderCallback(IpFlowSdk paramIpFlowSdk, long paramLong, SdkResult paramSdkResult)
  {
    this.sdk = paramIpFlowSdk;
    this.startTime = paramLong;
    this.result = paramSdkResult;
  }

  @Override
  public void onResult(int paramInt, ListResult paramListResult)
  {
    switch (paramInt)
    {
    default:
      return;
    case 0:
      try
      {
        // Null or empty data on code 0 returns without any result or retry.
        if ((paramListResult != null) && (!TextUtils.isEmpty(paramListResult.getData())))
        {
          JSONObject localJSONObject = new JSONObject(paramListResult.getData());
          this.sdk.prefs.setTokenInfo(localJSONObject.getString("token"));
          this.sdk.prefs.setLastGetTokenTime(localJSONObject.getLong("lastReqTime"));
          String[] arrayOfString1 = StreamUtils2.parseAddress(localJSONObject.toString(), 1, 1);
          String[] arrayOfString2 = StreamUtils2.parseAddress(localJSONObject.toString(), 2, 1);
          // Type 1 supplies both the proxy host and port; only the port of the type 2 address is
          // kept, as the backup port.
          FlowConstants.proxyHost = arrayOfString1[0];
          FlowConstants.proxyPort = arrayOfString1[1];
          FlowConstants.backupPort = arrayOfString2[1];
          // Only in one-key mode, and only when this callback's start time equals
          // IpFlowSdk.sessionId, is the address time cleared and the service closed with 1016.
          if ((this.sdk.useOneKey) && (this.startTime == IpFlowSdk.sessionId))
          {
            this.sdk.prefs.setGetAddressTime(0);
            this.sdk.finishWithResult(1016, "当前状态为WIFI，关闭免流开关", true, 3, this.result, this.startTime);
            this.sdk.setServiceStatus(this.sdk.context, IpFlowSdk.SERVICE_CLOSE, this.result, this.startTime);
          }
          // Runs on every successful parse, even after the 1016 close above, and passes no
          // callback.
          this.sdk.finishWithResult(9998, "获取cdn地址", false, -1, null, this.startTime);
          this.sdk.checkCachedPhone(this.result, this.startTime);
        }
        return;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        this.sdk.retryOrFinish(this.result, 1019, "免流鉴权异常", this.startTime);
        return;
      }
    case 1:
    case 2:
      LogParams localLogParams1 = new LogParams();
      localLogParams1.setEventId("woflow0023");
      localLogParams1.setStatus("2");
      localLogParams1.setEventName("WoFlowNoOrder");
      // Records the one-key mode as the text "true" or "false".
      localLogParams1.setExtra("" + this.sdk.useOneKey);
      this.sdk.sendReport(localLogParams1);
      Logger2.info("xiaowo:0023-2");
      // The result code comes from getSubscribeResult, not from a constant.
      this.sdk.finishWithResult(this.sdk.getSubscribeResult(), "无订购关系", true, 0, this.result, this.startTime);
      return;
    case 3:
      this.sdk.finishWithResult(1010, "订购套餐流量已用完", true, -1, this.result, this.startTime);
      return;
    case 4:
      LogParams localLogParams2 = new LogParams();
      localLogParams2.setEventId("woflow0025");
      localLogParams2.setStatus("0");
      localLogParams2.setEventName("WoFlowNeedActive");
      localLogParams2.setExtra("" + this.sdk.useOneKey);
      this.sdk.sendReport(localLogParams2);
      Logger2.info("xiaowo:0025-0");
      this.sdk.finishWithResult(1005, "IDKEY不一致，请激活", true, 2, this.result, this.startTime);
      return;
    case 5:
    case 8:
    case 9999:
      // Network codes share one retry path, with 1013.
      this.sdk.retryOrFinish(this.result, 1013, "网络连接错误", this.startTime);
      return;
    case 10:
      this.sdk.retryOrFinish(this.result, 1019, "免流鉴权异常", this.startTime);
      return;
    }
  }
}
