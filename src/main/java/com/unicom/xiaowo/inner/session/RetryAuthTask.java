/*
 * A Runnable that logs the current retryCount and restarts the cached-phone check for the stored
 * callback and session start time.
 */
package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

class RetryAuthTask
  implements Runnable
{
  final IpFlowSdk sdk;
  final SdkResult result;
  final long startTime;

  RetryAuthTask(IpFlowSdk sdk, SdkResult result, long startTime)
  {
    this.sdk = sdk;
    this.result = result;
    this.startTime = startTime;
  }

  @Override
  public void run()
  {
    Logger2.debug("retry to auth at " + this.sdk.retryCount);
    this.sdk.checkCachedPhone(this.result, this.startTime);
  }
}
