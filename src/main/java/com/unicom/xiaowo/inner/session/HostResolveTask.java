package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * InetAddress.getByName blocks while resolving, so this task belongs on a worker thread, not the
 * main thread.
 */
class HostResolveTask
  implements Runnable
{
  final IpFlowSdk sdk;
  final String host;
  final ActionCallback callback;

  HostResolveTask(IpFlowSdk paramIpFlowSdk, String paramString, ActionCallback paramActionCallback)
  {
    this.sdk = paramIpFlowSdk;
    this.host = paramString;
    this.callback = paramActionCallback;
  }

  @Override
  public void run()
  {
    String str = "";
    InetAddress localInetAddress;
    try
    {
      localInetAddress = InetAddress.getByName(this.host);
    }
    catch (UnknownHostException localUnknownHostException)
    {
      localUnknownHostException.printStackTrace();
      localInetAddress = null;
    }
    if (localInetAddress != null)
      str = localInetAddress.getHostAddress();
    // The callback always fires: with the resolved address, or with "" when the host is unknown.
    this.callback.onResult(str);
  }
}
