/*
 * Logs each status code through Logger2 and passes the code and message unchanged to the SDK's
 * resultCallback.
 */
package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.StatusListener;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

class LogResultListener
  implements StatusListener
{
  final IpFlowSdk sdk;

  LogResultListener(IpFlowSdk sdk)
  {
    this.sdk = sdk;
  }

  @Override
  public void onStatus(int code, String message)
  {
    Logger2.info("xiaowo:" + code);
    this.sdk.resultCallback.onResult(code, message);
  }
}
