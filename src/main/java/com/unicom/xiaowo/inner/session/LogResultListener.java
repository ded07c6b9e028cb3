package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.StatusListener;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

class LogResultListener
  implements StatusListener
{
  final IpFlowSdk sdk;

  LogResultListener(IpFlowSdk paramIpFlowSdk)
  {
    this.sdk = paramIpFlowSdk;
  }

  @Override
  public void onStatus(int paramInt, String paramString)
  {
    // Forwards every status unchanged, so resultCallback must be set before any status arrives.
    Logger2.info("xiaowo:" + paramInt);
    this.sdk.resultCallback.onResult(paramInt, paramString);
  }
}
