/*
 * Ignores the code and message and only sends an empty message 1 to the shared IpFlowSdk handler.
 */
package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;

class ResultForwarder
  implements SdkResult
{
  final IpFlowSdk sdk;

  ResultForwarder(IpFlowSdk sdk)
  {
    this.sdk = sdk;
  }

  @Override
  public void onResult(int code, String message)
  {
    IpFlowSdk.handler.sendEmptyMessage(1);
  }
}
