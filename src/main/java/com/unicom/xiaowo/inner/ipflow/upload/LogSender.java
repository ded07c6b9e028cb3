/*
 * Assembles and posts one log record as a JSON object. buildCommonParams gathers device details
 * and values from ConfigStore, and sendLog adds the event fields from LogParams, chooses a host
 * from the stored debug mode, and POSTs the JSON text. LogCallback then logs the reply. Errors
 * while building or sending are logged and not thrown, so a caller never sees an upload failure.
 */
package com.unicom.xiaowo.inner.ipflow.upload;

import android.content.Context;

import com.unicom.xiaowo.inner.ipflow.config.FlowConstants;
import com.unicom.xiaowo.inner.ipflow.model.LogParams;
import com.unicom.xiaowo.inner.ipflow.http.HttpClient2;
import com.unicom.xiaowo.inner.ipflow.http.HttpConnector;
import com.unicom.xiaowo.inner.ipflow.tools.DeviceInfo;
import com.unicom.xiaowo.inner.ipflow.upload.logging.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

import org.json.JSONObject;

public class LogSender
{

    /**
     * Provides the user and app identifiers for each record and the debug-mode value that selects
     * the upload host.
     */
    private ConfigStore config;

    public LogSender(Context context)
    {
        config = new ConfigStore(context);
    }

    /**
     * Any exception stops the filling, but the object built so far is still returned, so later
     * keys may be missing.
     */
    private JSONObject buildCommonParams(Context context)
    {
        JSONObject jsonobject;
        jsonobject = new JSONObject();
        try
        {
            jsonobject.put("androidOS", DeviceInfo.getAndroidVersion());
            // Written as a string: "0" when the reported network type is exactly "3/4G", and "1"
            // for anything else (for example, a Wi-Fi type gives "1").
            jsonobject.put("networkType", String.valueOf(!DeviceInfo.getNetworkType(context).equals("3/4G") ? 1 : 0));
            jsonobject.put("userCode", config.getPhoneNumNotEncry());
            jsonobject.put("cpid", config.getCpid());
            jsonobject.put("appid", config.getAppid());
            jsonobject.put("imei", DeviceInfo.getImei(context));
            jsonobject.put("logtype", 1);
            jsonobject.put("UA", "");
            jsonobject.put("imsi", config.getImsi());
            jsonobject.put("reqTime", DeviceInfo.getRequestTime());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return jsonobject;
    }

    /**
     * The common fields go in first and the event fields after, so an event key with the same name
     * would overwrite a common one. If adding a field throws, the record is still sent with
     * whatever was filled before the failure.
     */
    public void sendLog(Context context, LogParams LogParams, String path)
    {
        JSONObject jsonobject = buildCommonParams(context);
        try
        {
            jsonobject.put("openType", LogParams.getOpenType());
            jsonobject.put("isFirst", LogParams.getIsFirst());
            jsonobject.put("pushID", LogParams.getPushId());
            jsonobject.put("visitType", LogParams.getVisitType());
            jsonobject.put("buttonClick", LogParams.getButtonClick());
            jsonobject.put("name", LogParams.getName());
            jsonobject.put("clickEvent", LogParams.getClickEvent());
            jsonobject.put("mainType", LogParams.getMainType());
            jsonobject.put("loadingType", LogParams.getLoadingType());
            jsonobject.put("isFreePackage", LogParams.getIsFreePackage());
            jsonobject.put("isSuccess", LogParams.getIsSuccess());
            jsonobject.put("isAutoLogin", LogParams.getIsAutoLogin());
            jsonobject.put("isAutoGet", LogParams.getIsAutoGet());
            jsonobject.put("ext1", LogParams.getExt1());
            jsonobject.put("ext2", LogParams.getExt2());
            jsonobject.put("ext3", LogParams.getExt3());
            jsonobject.put("ext4", LogParams.getExt4());
            jsonobject.put("ext5", LogParams.getExt5());
            jsonobject.put("ext6", LogParams.getExt6());
            jsonobject.put("ext7", LogParams.getExt7());
            jsonobject.put("ext8", LogParams.getExt8());
            jsonobject.put("isCache", LogParams.getIsCache());
        }
        catch(Exception exception)
        {
            Logger2.error((new StringBuilder()).append("sendLog catch error, errorMsg:").append(exception != null ? exception.getMessage() : "").toString());
        }
        Logger2.debug((new StringBuilder()).append("sendLog, param:").append(jsonobject.toString()).toString());
        try
        {
            HttpClient2 httpclient2 = new HttpClient2(new HttpConnector());
            StringBuilder stringbuilder;
            // Debug mode 1 sends to the host from FlowConstants.testServer on port 8060. Any other
            // value uses the fixed host on port 8061. In both cases path is appended after the
            // woflow segment.
            if(config.getDebugMode() == 1)
                stringbuilder = (new StringBuilder()).append("https://" + FlowConstants.testServer("203.0.113.12") + ":8060/logserver/woflow/").append(path);
            else
                stringbuilder = (new StringBuilder()).append("https://logserver.example:8061/logserver/woflow/").append(path);
            // The body is the JSON text, and the reply is handled asynchronously by a new
            // LogCallback. A new HttpClient2 is created for each call.
            httpclient2.request(stringbuilder.toString(), "POST", jsonobject.toString(), new LogCallback(this));
        }
        catch(Exception exception)
        {
            Logger2.error((new StringBuilder()).append("sendLog catch error, errorMsg:").append(exception != null ? exception.getMessage() : "").toString());
        }
    }
}
