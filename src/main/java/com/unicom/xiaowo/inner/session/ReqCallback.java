package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;

/**
 * Passes the phone-number string to onPhoneNumberResult, together with the start time of the flow
 * that made the request.
 */
class ReqCallback
  implements ActionCallback
{
  final IpFlowSdk sdk;
  final long startTime;

  ReqCallback(IpFlowSdk paramIpFlowSdk, long paramLong)
  {
    this.sdk = paramIpFlowSdk;
    this.startTime = paramLong;
  }

  @Override
  public void onResult(String paramString)
  {
    this.sdk.onPhoneNumberResult(paramString, this.startTime);
  }
}
