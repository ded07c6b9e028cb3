/*
 * Provides a single shared facade that passes each public call to the shared IpFlowSdk instance
 * and logs it under the "WoProxy" tag. The synchronized getInstance runs the private constructor
 * once, and that constructor stores IpFlowSdk.getInstance() in a static field. Most methods do
 * nothing when that field is null. refresh and both show overloads fetch it again first, so their
 * call always goes through. The two start overloads pass their arguments unchanged to initSdk or
 * initSdkWithFlag.
 */
package com.unicom.xiaowo;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.session.IpFlowSdk;

public class IpFlow
{
  /**
   * Public message and result codes; NO_ERROR and MSG_REQUEST_UNORDER_RESULT share the value 1, so
   * callers cannot tell them apart by value alone.
   */
  public static final String ACTION_WOPROXY = "com.ss.android.article.news.woproxy";
  public static final int MSG_REQUEST_ASK_FLOW_RESULT = 2;
  public static final int MSG_REQUEST_ORDER_RESULT = 0;
  public static final int MSG_REQUEST_UNORDER_RESULT = 1;
  public static final int NO_ERROR = 1;
  private static IpFlow mIcSys;
  /**
   * Static, so every call sees the same SDK reference; refresh and both show overloads set it
   * again when it is null.
   */
  private static IpFlowSdk mIpFlowSys;

  private IpFlow()
  {
    Log.d("WoProxy", "IcSys construct");
    mIpFlowSys = IpFlowSdk.getInstance();
  }

  /**
   * Lazily creates the single instance; synchronized so that concurrent first calls construct it
   * only once.
   */
  public static synchronized IpFlow getInstance()
  {
    if (mIcSys == null)
      mIcSys = new IpFlow();
    return mIcSys;
  }

  public int getDebugMode(Context context)
  {
    // Stays 0 when the SDK reference is null; otherwise it is whatever getMode reports for the
    // context.
    int mode = 0;
    if (mIpFlowSys != null)
    {
      Log.d("WoProxy", "IcSys getDebugMode");
      mode = mIpFlowSys.getMode(context);
    }
    return mode;
  }

  public void getFlowInfo(SdkResult callback)
  {
    if (mIpFlowSys != null)
    {
      Log.d("WoProxy", "IcSys getFlowInfo");
      mIpFlowSys.getFlowInfo(callback);
    }
  }

  public void getProvince(SdkResult callback)
  {
    if (mIpFlowSys != null)
    {
      Log.d("WoProxy", "IcSys getProvince");
      mIpFlowSys.getProvince(callback);
    }
  }

  public void refresh(Context context, int port)
  {
    if (mIpFlowSys != null)
      Log.d("WoProxy", "IcSys refresh");
    else
    {
      Log.d("WoProxy", "mIpFlowSys is null and refresh");
      mIpFlowSys = IpFlowSdk.getInstance();
    }
    // Reached on both branches, so the proxy service starts even when the reference had to be
    // fetched again.
    mIpFlowSys.startProxyService(context, port);
  }

  public void setDebugMode(Context context, int mode)
  {
    if (mIpFlowSys != null)
    {
      Log.d("WoProxy", "IcSys setDebugMode");
      mIpFlowSys.setDebugMode(context, mode);
    }
  }

  public void setInfo(WebView webView)
  {
    if (mIpFlowSys != null)
    {
      Log.d("WoProxy", "IcSys setInfo(view)");
      // Passes true as the flag, whereas SessionHandler's messages pass false for the same call.
      mIpFlowSys.setWebViewInfo(webView, true);
    }
  }

  public void setProxy(Context context)
  {
    if (mIpFlowSys != null)
    {
      Log.d("WoProxy", "IcSys setProxy");
      // The context parameter is not used; setProxy takes no arguments.
      mIpFlowSys.setProxy();
    }
  }

  public void show(Context context)
  {
    if (mIpFlowSys != null)
      Log.d("WoProxy", "IcSys show");
    else
    {
      Log.d("WoProxy", "mIpFlowSys is null");
      mIpFlowSys = IpFlowSdk.getInstance();
    }
    mIpFlowSys.showWebDialog(context);
  }

  public void show(Context context, String url)
  {
    if (mIpFlowSys != null)
      Log.d("WoProxy", "IcSys show url");
    else
    {
      Log.d("WoProxy", "mIpFlowSys is null and show url");
      mIpFlowSys = IpFlowSdk.getInstance();
    }
    mIpFlowSys.showUrlDialog(context, url);
  }

  /**
   * Four strings, the flag and the callback go unchanged to initSdk; when the SDK reference is
   * null, nothing runs and the callback is never called.
   */
  public void start(Context paramContext, String paramString1, String paramString2, String paramString3, String paramString4, boolean paramBoolean, SdkResult paramSdkResult)
  {
    if (mIpFlowSys != null)
    {
      Log.d("WoProxy", "IcSys init");
      mIpFlowSys.initSdk(paramContext, paramString1, paramString2, paramString3, paramString4, paramBoolean, paramSdkResult);
    }
  }

  /**
   * Three-string form, routed to initSdkWithFlag instead; it is skipped in the same way when the
   * reference is null.
   */
  public void start(Context paramContext, String paramString1, String paramString2, String paramString3, boolean paramBoolean, SdkResult paramSdkResult)
  {
    if (mIpFlowSys != null)
    {
      Log.d("WoProxy", "IcSys init");
      mIpFlowSys.initSdkWithFlag(paramContext, paramString1, paramString2, paramString3, paramBoolean, paramSdkResult);
    }
  }
}
