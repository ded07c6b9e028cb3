/*
 * Receives the can-order info string, caches it in the SDK preferences and then resumes the
 * order-state check for the same session start time.
 */
package com.unicom.xiaowo.inner.session;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;

class CdnUrlCallback
  implements ActionCallback
{
  final IpFlowSdk sdk;
  final long startTime;

  CdnUrlCallback(IpFlowSdk paramIpFlowSdk, long paramLong)
  {
    this.sdk = paramIpFlowSdk;
    this.startTime = paramLong;
  }

  @Override
  public void onResult(String paramString)
  {
    this.sdk.prefs.setCanOrderInfo(paramString);
    // An empty result is still stored, but the save time is refreshed only for a non-empty one, so
    // the earlier timestamp is left untouched.
    if (!TextUtils.isEmpty(paramString))
      this.sdk.prefs.setCanOrderInfoSaveTime(System.currentTimeMillis());
    this.sdk.checkOrderState(this.startTime);
  }
}
