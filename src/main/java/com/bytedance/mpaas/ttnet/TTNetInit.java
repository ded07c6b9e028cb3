package com.bytedance.mpaas.ttnet;

import android.util.Log;

import com.bytedance.article.common.monitor.MonitorToutiao;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.frameworks.baselib.network.connectionclass.CdnConnectionClassManager;
import com.bytedance.frameworks.baselib.network.connectionclass.ConnectionClassManager;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.mpaas.app.LaunchApplication;
import com.bytedance.mpaas.applog.IBdtrackerService;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.bytedance.ttnet.HttpClient;
import com.bytedance.ttnet.config.AppConfig;
import com.bytedance.ttnet.debug.DebugSetting;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.http.RequestContext;
import com.bytedance.ttnet.utils.TtnetUtil;
import com.draberen.mall.common.MallApplication;
import com.ss.android.common.app.AbsApplication;
import com.ss.android.common.util.NetUtils;
import com.ss.android.common.util.NetworkUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTNetInit {

  public void tryInit() {
    MallApplication context = LaunchApplication.sApplication;
    TTNetDependent ttNetDependService = new TTNetDependent();
    com.bytedance.ttnet.TTNetInit.setTTNetDepend(ttNetDependService);
    DebugSetting.x86Support(context, true);
    com.bytedance.ttnet.TTNetInit.tryInitTTNet(context, context,
            new NetworkParams.ApiProcessHook<HttpRequestInfo>() {
              @Override
              public String addCommonParams(String url, boolean monitor) {
                IBdtrackerService bdtrackerService = ServiceManager
                        .getService(IBdtrackerService.class);
                if (bdtrackerService != null) {
                  return bdtrackerService.addCommonParams(url, monitor);
                }
                return url;
              }

              @Override
              public void putCommonParams(Map<String, String> params, boolean post) {
                IBdtrackerService bdtrackerService = ServiceManager
                        .getService(IBdtrackerService.class);
                if (bdtrackerService != null) {
                  bdtrackerService.putCommonParams(params, post);
                }
              }

              @Override
              public void onTryInit() {

              }

              @Override
              public void handleApiOk(String url, long requestTs, HttpRequestInfo info) {
              }

              @Override
              public void handleApiError(String url, Throwable e, long requestTs, HttpRequestInfo info) {
              }

              @Override
              public String addRequestVertifyParams(String url, boolean canAddTime, Object... params) {
                return url;
              }
            },
            new NetworkParams.MonitorProcessHook<HttpRequestInfo>() {
              @Override
              public void monitorApiOk(long startTs, long receiveTs, String serviceName,
                      String url, HttpRequestInfo info) {
                Log.d("ttnet", "monitorApiOk");
                try {
                  String[] remoteIpPointer = new String[1];
                  JSONObject logExtaJson = new JSONObject();
                  if (url.contains("&config_retry=b")) {
                    logExtaJson.put("log_config_retry", '\u0001');
                  }
                  if (StringUtils.isEmpty(remoteIpPointer[0]) && info != null) {
                    remoteIpPointer[0] = info.remoteIp;
                    if (info.reqContext != null) {
                      if (((RequestContext) info.reqContext).cdn_request_num > 0) {
                        logExtaJson.put("index",
                                ((RequestContext) info.reqContext).cdn_request_num);
                      }
                      if (((RequestContext) info.reqContext).https_to_http > 0) {
                        logExtaJson.put("httpIndex",
                                ((RequestContext) info.reqContext).https_to_http);
                      }
                    }
                  }
                  packageRequestParamters(ttNetDependService, info, logExtaJson);
                  int networkType = NetworkUtils
                          .getNetworkType(LaunchApplication.sApplication).getValue();
                  if (info != null && info.downloadFile) {
                    if (MonitorToutiao.getLogTypeSwitch("downloadFileSuccess")) {
                      MonitorToutiao.monitorSLA(startTs, receiveTs, serviceName,
                              remoteIpPointer[0], url, 200, networkType, logExtaJson);
                    }
                  } else {
                    MonitorToutiao.monitorSLA(startTs, receiveTs, serviceName, remoteIpPointer[0],
                            url, 200, networkType, logExtaJson);

                  }

                } catch (Throwable e) {
                  e.printStackTrace();
                }
              }

              @Override
              public void monitorApiError(long startTs, long receiveTs, String serviceName,
                      String url, HttpRequestInfo info, Throwable e) {

                try {
                  Log.d("ttnet", "monitorApiError");
                  String[] remoteIpPointer = new String[1];
                  int exceptionType = NetUtils.checkHttpRequestException(e, remoteIpPointer);
                  JSONObject logExtaJson = new JSONObject();
                  if (e != null && !StringUtils.isEmpty(e.getClass().getName())) {
                    logExtaJson.put("ex_name", e.getClass().getName());
                    if (exceptionType == 1 && MonitorToutiao.getLogTypeSwitch("ex_message_open")
                            || MonitorToutiao.getLogTypeSwitch("debug_ex_message_open")) {
                      String exMsg = TtnetUtil.outputThrowableStackTrace(e);
                      if (!StringUtils.isEmpty(exMsg)) {
                        logExtaJson.put("ex_message", exMsg);
                      }

                      String initExMsg = HttpClient.getCronetExceptionMessage();
                      if (!StringUtils.isEmpty(initExMsg)) {
                        logExtaJson.put("cronet_init_ex_message", initExMsg);
                      }
                    }
                  }
                  if (StringUtils.isEmpty(remoteIpPointer[0]) && info != null) {
                    remoteIpPointer[0] = info.remoteIp;
                    if (info.reqContext != null) {
                      if (((RequestContext) info.reqContext).cdn_request_num > 0) {
                        logExtaJson.put("index",
                                ((RequestContext) info.reqContext).cdn_request_num);
                      }
                      if (((RequestContext) info.reqContext).https_to_http > 0) {
                        logExtaJson.put("httpIndex",
                                ((RequestContext) info.reqContext).https_to_http);
                      }
                    }
                  }

                  packageRequestParamters(ttNetDependService, info, logExtaJson);
                  int netType = NetworkUtils.getNetworkType(LaunchApplication.sApplication)
                          .getValue();
                  if (exceptionType >= 400 || exceptionType < 200) {
                    AppConfig.getInstance(AbsApplication.getInst()).onRequestErr(url);
                  }

                  if (info != null && info.downloadFile) {
                    if (MonitorToutiao.getLogTypeSwitch("downloadFileError")) {
                      MonitorToutiao.monitorApiError(startTs, receiveTs, serviceName,
                              remoteIpPointer[0], url, exceptionType, netType, logExtaJson);
                    }
                    if (MonitorToutiao.getLogTypeSwitch("downloadFileSuccess")) {
                      MonitorToutiao.monitorSLA(startTs, receiveTs, serviceName, remoteIpPointer[0],
                              url, exceptionType, netType, logExtaJson);
                    }
                  } else {
                    MonitorToutiao.monitorApiError(startTs, receiveTs, serviceName,
                            remoteIpPointer[0], url, exceptionType, netType, logExtaJson);
                    MonitorToutiao.monitorSLA(startTs, receiveTs, serviceName, remoteIpPointer[0],
                            url, exceptionType, netType, logExtaJson);
                  }

                } catch (Throwable e1) {
                  e1.printStackTrace();
                }
              }


            }, null, true);

  }

  static void tryAddCronetSwitchAndOther(TTNetDependent depend, JSONObject logExtaJson) {
    if (logExtaJson == null) {
      return;
    }
    try {
      logExtaJson.put("nt_band_width",
              ConnectionClassManager.getInstance().getCurrentBandwidthQuality());
      logExtaJson.put("cdn_nt_band_width",
              CdnConnectionClassManager.getInstance().getCurrentBandwidthQuality());
      logExtaJson.put("cronet_open", AppConfig.getInstance(AbsApplication.getAppContext()).isChromiumOpen());
      logExtaJson.put("cronet_plugin_install", depend.isCronetPluginInstalled());
      logExtaJson.put("cronet_crash", false);
    } catch (Throwable e) {
      e.printStackTrace();
    }

  }

  public static void packageRequestParamters(TTNetDependent depend,
          HttpRequestInfo wrapHttpInfo, JSONObject logExtaJson) {
    if (wrapHttpInfo != null && logExtaJson != null) {
      tryAddCronetSwitchAndOther(depend, logExtaJson);
      try {
        logExtaJson.put("requestStart", wrapHttpInfo.requestStart);
        logExtaJson.put("responseBack", wrapHttpInfo.responseBack);
        logExtaJson.put("completeReadResponse", wrapHttpInfo.completeReadResponse);
        logExtaJson.put("requestEnd", wrapHttpInfo.requestEnd);
        logExtaJson.put("recycleCount", wrapHttpInfo.recycleCount);
        switch (wrapHttpInfo.httpClientType) {
          default:
            break;
          case 0:
            logExtaJson.put("timing_dns", wrapHttpInfo.dnsTime);
            logExtaJson.put("timing_connect", wrapHttpInfo.connectTime);
            logExtaJson.put("timing_ssl", wrapHttpInfo.sslTime);
            logExtaJson.put("timing_send", wrapHttpInfo.sendTime);
            logExtaJson.put("timing_waiting", wrapHttpInfo.ttfbMs);
            logExtaJson.put("timing_receive", wrapHttpInfo.receiveTime);
            logExtaJson.put("timing_total", wrapHttpInfo.totalTime);
            logExtaJson.put("timing_isSocketReused", wrapHttpInfo.isSocketReused);
            logExtaJson.put("timing_totalSendBytes", wrapHttpInfo.sentByteCount);
            logExtaJson.put("timing_totalReceivedBytes", wrapHttpInfo.receivedByteCount);
            logExtaJson.put("timing_remoteIP", wrapHttpInfo.remoteIp);
            logExtaJson.put("request_log", wrapHttpInfo.requestLog);
            break;
        }
        if (wrapHttpInfo.extraInfo != null) {
          logExtaJson.put("req_info", wrapHttpInfo.extraInfo);
        }
        logExtaJson.put("download", wrapHttpInfo.downloadFile);
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }
  }
}
