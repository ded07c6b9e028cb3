/*
 * Resolves a host name to its textual IP address on whatever thread runs it and passes the result
 * to the callback.
 */
package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;

class HostResolveTask
  implements Runnable
{
  final IpFlowSdk sdk;
  final String host;
  final ActionCallback callback;

  HostResolveTask(IpFlowSdk sdk, String host, ActionCallback callback)
  {
    this.sdk = sdk;
    this.host = host;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    // Stays empty when the host is unknown, so the callback receives "" rather than null and must
    // treat an empty string as failure, as FlowCallback does.
    String address = "";
    InetAddress inetAddress;
    try
    {
      inetAddress = InetAddress.getByName(this.host);
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
      inetAddress = null;
    }
    if (inetAddress != null)
      address = inetAddress.getHostAddress();
    this.callback.onResult(address);
  }
}
