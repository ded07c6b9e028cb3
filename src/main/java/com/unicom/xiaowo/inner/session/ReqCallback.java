/*
 * Passes the phone number reported by a request to the SDK's onPhoneNumberResult, together with
 * the session start time given at construction.
 */
package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;

class ReqCallback
  implements ActionCallback
{
  final IpFlowSdk sdk;
  final long startTime;

  ReqCallback(IpFlowSdk sdk, long startTime)
  {
    this.sdk = sdk;
    this.startTime = startTime;
  }

  @Override
  public void onResult(String phoneNumber)
  {
    this.sdk.onPhoneNumberResult(phoneNumber, this.startTime);
  }
}
