/*
 * Handles the SDK's messages on the given looper. Message 0 sends a LogParams report and creates
 * the LogSender on first use. Messages 1 and 2 update the web dialog and the WebView info. The
 * init timeout and message 5 end the session with a result chosen from the current stage.
 */
package com.unicom.xiaowo.inner.session;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.unicom.xiaowo.inner.ipflow.model.LogParams;
import com.unicom.xiaowo.inner.ipflow.upload.LogSender;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

class SessionHandler extends Handler
{
  final IpFlowSdk sdk;

  SessionHandler(IpFlowSdk sdk, Looper looper)
  {
    super(looper);
    this.sdk = sdk;
  }

  @Override
  public void handleMessage(Message message)
  {
    switch (message.what)
    {
    default:
      return;
    case 0:
      LogParams logParams = (LogParams)message.obj;
      // The sender is created lazily and kept on the SDK, so later reports reuse it.
      if (this.sdk.logSender == null)
        this.sdk.logSender = new LogSender(this.sdk.context);
      if (logParams != null)
        this.sdk.logSender.sendLog(this.sdk.context, logParams, logParams.getTag());
      return;
    case 1:
      if (this.sdk.dialog != null)
      {
        Logger2.debug("reload url=" + this.sdk.pageUrl);
        this.sdk.dialog.loadUrl(this.sdk.pageUrl);
      }
      else
        this.sdk.showWebDialog(this.sdk.context);
      // Runs after the dialog is reloaded or shown, with false as the flag.
      this.sdk.setWebViewInfo((WebView)message.obj, false);
      return;
    case 2:
      this.sdk.setWebViewInfo((WebView)message.obj, false);
      return;
    case IpFlowSdk.MSG_INIT_TIMEOUT:
      // obj carries the session id as text, which is parsed back to a long.
      long initSessionId = Long.valueOf(message.obj.toString()).longValue();
      switch (this.sdk.stage)
      {
      // For any other stage no result is reported; only skipResult is set.
      default:
        this.sdk.skipResult = true;
        return;
      case 1003:
        this.sdk.finishWithResult(1003, "获取手机号码失败", true, 0, null, initSessionId);
        break;
      case 1011:
        this.sdk.finishWithResult(1011, "系统超时", true, 0, null, initSessionId);
        break;
      case 1012:
        this.sdk.finishWithResult(1012, "系统超时", true, 3, null, initSessionId);
        break;
      }
      break;
    case 5:
      long flowOrderSessionId = Long.valueOf(message.obj.toString()).longValue();
      // Only stage 1012 reports a result here, and it uses defaultResult instead of null.
      if (this.sdk.stage == 1012)
        this.sdk.finishWithResult(1012, "系统超时", true, 3, this.sdk.defaultResult, flowOrderSessionId);
      break;
    }
    // Reached after the listed timeout stages and after message 5, so every timeout path ends with
    // skipResult set.
    this.sdk.skipResult = true;
  }
}
