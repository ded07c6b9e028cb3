package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;

/**
 * Same handling as ReqCallback: the returned string goes to onPhoneNumberResult with the original
 * start time.
 */
class TokenCallback
  implements ActionCallback
{
  final IpFlowSdk sdk;
  final long startTime;

  TokenCallback(IpFlowSdk paramIpFlowSdk, long paramLong)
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
