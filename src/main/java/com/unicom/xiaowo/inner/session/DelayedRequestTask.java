/*
 * A Runnable that packages a deferred toggleProxy call, using the stored code, two false flags,
 * the callback and the session start time.
 */
package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;

class DelayedRequestTask
  implements Runnable
{
  final IpFlowSdk sdk;
  final int code;
  final SdkResult result;
  final long startTime;

  DelayedRequestTask(IpFlowSdk sdk, int code, SdkResult result, long startTime)
  {
    this.sdk = sdk;
    this.code = code;
    this.result = result;
    this.startTime = startTime;
  }

  @Override
  public void run()
  {
    this.sdk.toggleProxy(this.code, false, false, this.result, this.startTime);
  }
}
