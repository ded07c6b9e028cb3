/*
 * Handles a resolved proxy address. A non-empty address becomes FlowConstants.proxyHost and,
 * outside one-key mode, sets initFlag and opens the service. The handling of a failure depends on
 * retryIfFail.
 */
package com.unicom.xiaowo.inner.session;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.config.FlowConstants;
import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;

class FlowCallback
  implements ActionCallback
{
  final IpFlowSdk sdk;
  final SdkResult result;
  final long startTime;
  final boolean retryIfFail;

  FlowCallback(IpFlowSdk sdk, SdkResult result, long startTime, boolean retryIfFail)
  {
    this.sdk = sdk;
    this.result = result;
    this.startTime = startTime;
    this.retryIfFail = retryIfFail;
  }

  @Override
  public void onResult(String address)
  {
    if (!TextUtils.isEmpty(address))
    {
      FlowConstants.proxyHost = address;
      if (!this.sdk.useOneKey)
      {
        IpFlowSdk.initFlag = true;
        this.sdk.setServiceStatus(this.sdk.context, IpFlowSdk.SERVICE_OPEN, this.result, this.startTime);
      }
    }
    else if (this.retryIfFail)
      this.sdk.finishWithResult(9997, "免流开启失败", true, 3, this.result, this.startTime);
    // Without retryIfFail the flow always continues, whether the address was empty or not:
    // retryCount is reset and the province query starts again.
    if (!this.retryIfFail)
    {
      this.sdk.retryCount = 0;
      this.sdk.queryProvince(this.result, this.startTime);
    }
  }
}
