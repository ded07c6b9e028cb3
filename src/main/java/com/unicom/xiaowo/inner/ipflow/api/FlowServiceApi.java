/*
 * Builds and sends signed POST requests to the proxy service, plus one unsigned GET for the
 * province list, and hands each reply to a matching HttpCallback. Every request method first
 * replaces the shared static config with a new ConfigStore for the given context and reads the
 * channel and app id from it. It then builds signParams (timestamp, channel, version, sign, app
 * id) and dataParams (device and request data). ProvinceCallback and UserCheckCallback read
 * FlowServiceApi.config when the reply arrives, so they see whichever store the latest request
 * installed. The debug mode in the config picks test or production hosts.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.unicom.xiaowo.inner.ipflow.config.FlowConstants;
import com.unicom.xiaowo.inner.ipflow.listener.FlowInfoListener;
import com.unicom.xiaowo.inner.ipflow.listener.PhoneCheckListener;
import com.unicom.xiaowo.inner.ipflow.listener.ServerInfoListener;
import com.unicom.xiaowo.inner.ipflow.upload.logging.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.http.HttpClient2;
import com.unicom.xiaowo.inner.ipflow.http.HttpConnector;
import com.unicom.xiaowo.inner.ipflow.http.RequestParams;
import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.tools.DeviceInfo;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlowServiceApi
{
	/**
	 * Returns the cpid from the shared config, so config must be assigned before this runs; every
	 * request method assigns it on its first line.
	 */
	private static String getChannel(Context context)
	{
		return config.getCpid();
	}

	private static String buildUrl(String path)
	{
		return baseUrl() + path;
	}

	/**
	 * Hashes timestamp, channel, the fixed version "3.0" and app id joined in that order; e.g.
	 * timestamp 0305140709, channel C1 and app id A1 hash the text 0305140709C13.0A1. The "3.0"
	 * here must match the version field put into signParams.
	 */
	private static String sign(String channel, String timestamp, String appId)
	{
		new String();
		return DeviceInfo.hash(timestamp + channel + "3.0" + appId);
	}

	/**
	 * It is null until the first request method runs, and baseUrl, forbidUrl, getChannel and two
	 * of the callbacks all depend on it.
	 */
	static ConfigStore config;

	/**
	 * Asks getRegionInfo.do for the region. On success ProvinceCallback stores the returned
	 * province in config, so result may be null when only that stored value is wanted.
	 */
	public static void requestRegionInfo(Context context, SdkResult result)
	{
		config = new ConfigStore(context);
		String strTimestamp = timestamp();
		String strChannel = getChannel(context);
		String strAppId = config.getAppid();
		String strSign = sign(strChannel, strTimestamp, strAppId);
		RequestParams signParams = new RequestParams();
		signParams.reset();
		signParams.put("reqTime", strTimestamp);
		signParams.put("channel", strChannel);
		signParams.put("version", "3.0");
		signParams.put("sign", strSign);
		signParams.put("appid", strAppId);
		RequestParams dataParams = new RequestParams();
		dataParams.reset();
		dataParams.put("osType", "Android");
		dataParams.put("sysVersion", String.valueOf(FlowConstants.osVersion));
		dataParams.put("sdkVersion", "1.0_20170502");
		new HttpClient2(new HttpConnector()).request(buildUrl("getRegionInfo.do"), "POST", signParams, dataParams, new ProvinceCallback(result));
	}

	/**
	 * Asks the server for the phone number behind the current network connection; PhoneNumCallback
	 * passes back that number or an empty string.
	 */
	public static void requestPhoneNumByNetInfo(Context context, ActionCallback callback)
	{
		config = new ConfigStore(context);
		String strTimestamp = timestamp();
		String strChannel = getChannel(context);
		String strAppId = config.getAppid();
		String strSign = sign(strChannel, strTimestamp, strAppId);
		RequestParams signParams = new RequestParams();
		signParams.reset();
		signParams.put("reqTime", strTimestamp);
		signParams.put("channel", strChannel);
		signParams.put("version", "3.0");
		signParams.put("sign", strSign);
		signParams.put("appid", strAppId);
		RequestParams dataParams = new RequestParams();
		dataParams.reset();
		dataParams.put("osType", "Android");
		dataParams.put("sysVersion", String.valueOf(FlowConstants.osVersion));
		dataParams.put("sdkVersion", "1.0_20170502");
		// request key: fixed prefix followed by 26 random hex digits
		String unikey = "010005";
		char[] hexDigits = 
		{ 
				'0', '1', '2', '3', '4', '5', 
				'6', '7', '8', '9', 'a', 'b', 
				'c', 'd', 'e', 'f' 
		};
		SecureRandom random = new SecureRandom();
		// There are 26 draws, each a pick from the 16 digits, so the key is always 32 characters:
		// 6 from the prefix plus 26.
		for (int i = 0; i < 26; i++) {
			unikey += hexDigits[random.nextInt(hexDigits.length)];
		}
		// The key travels in the URL query rather than in either parameter set.
		new HttpClient2(new HttpConnector()).request(buildUrl("getPhoneNumByNetInfo.do?unikey=" + unikey), "POST", signParams, dataParams, new PhoneNumCallback(callback));
	}

	/**
	 * Requests flow traffic for the stored encrypted phone; imei and imsi are added only when
	 * non-null, so the server may get neither.
	 */
	public static void requestUserFlowTraffic(Context context, String imsi, SdkResult result)
	{
		config = new ConfigStore(context);
		String strTimestamp = timestamp();
		String strImei = DeviceInfo.getImei(context);
		String strChannel = getChannel(context);
		String strAppId = config.getAppid();
		String strSign = sign(strChannel, strTimestamp, strAppId);
		RequestParams signParams = new RequestParams();
		signParams.reset();
		signParams.put("reqTime", strTimestamp);
		signParams.put("channel", strChannel);
		signParams.put("version", "3.0");
		signParams.put("sign", strSign);
		signParams.put("appid", strAppId);
		RequestParams dataParams = new RequestParams();
		dataParams.reset();
		dataParams.put("phone", config.getPhoneNumEncry());
		if (strImei != null)
		{
			dataParams.put("imei", strImei);
		}
		if (imsi != null)
		{
			dataParams.put("imsi", imsi);
		}
		dataParams.put("osType", "Android");
		dataParams.put("sysVersion", String.valueOf(FlowConstants.osVersion));
		dataParams.put("sdkVersion", "1.0_20170502");
		new HttpClient2(new HttpConnector()).request(buildUrl("getUserFlowTraffic.do"), "POST", signParams, dataParams, new FlowTrafficCallback(result));
	}

	/**
	 * Checks the user with chkUser.do. phone must not be null, since its length is read.
	 * UserCheckCallback decodes the reply with the encryption key it finds in config at reply
	 * time.
	 */
	public static void checkUser(Context context, String phone, String imsi, PhoneCheckListener listener)
	{
		config = new ConfigStore(context);
		String strTimestamp = timestamp();
		String strChannel = getChannel(context);
		String strImei = DeviceInfo.getImei(context);
		String strAppId = config.getAppid();
		String strSign = sign(strChannel, strTimestamp, strAppId);
		RequestParams signParams = new RequestParams();
		signParams.reset();
		signParams.put("reqTime", strTimestamp);
		signParams.put("channel", strChannel);
		signParams.put("version", "3.0");
		signParams.put("sign", strSign);
		signParams.put("appid", strAppId);
		RequestParams dataParams = new RequestParams();
		dataParams.reset();
		if (strImei != null)
		{
			dataParams.put("imei", strImei);
		}
		if (imsi != null)
		{
			dataParams.put("imsi", imsi);
		}
		String strEncryp;
		// a 24-character value is sent as given, otherwise the stored phone is used
        if (phone.length() != 24) {
			strEncryp = config.getPhoneNumEncry();
        }else {
        	strEncryp = phone;
        }
		dataParams.put("phone", strEncryp);
		dataParams.put("osType", "Android");
		dataParams.put("sysVersion", String.valueOf(FlowConstants.osVersion));
		dataParams.put("sdkVersion", "1.0_20170502");
		dataParams.put("idkey", config.getIdKey());
		// a last request time older than 15 days is sent as "0"
		String strSpan = System.currentTimeMillis() - config.getLastGetTokenTime() >= 1296000000L ? "0" : String.valueOf(config.getLastGetTokenTime());
		// The threshold 1296000000 ms is 15 × 86,400,000 ms. A stored time 20 days old is sent as
		// "0", and one 3 days old as its millisecond value. A stored 0 also gives "0", because the
		// gap is then the whole current epoch time.
		dataParams.put("lastReqTime", strSpan);
		new HttpClient2(new HttpConnector()).request(buildUrl("chkUser.do"), "POST", signParams, dataParams, new UserCheckCallback(listener));
	}

	/**
	 * Unlike checkUser and requestServerInfo, phone is sent exactly as passed, with no length
	 * check and no fallback to the stored value.
	 */
	public static void requestUserFlowInfo(Context context, String phone, String imsi, FlowInfoListener listener)
	{
		config = new ConfigStore(context);
		String strTimestamp = timestamp();
		String strChannel = getChannel(context);
		String strImei = DeviceInfo.getImei(context);
		String strAppId = config.getAppid();
		String strSign = sign(strChannel, strTimestamp, strAppId);
		RequestParams signParams = new RequestParams();
		signParams.reset();
		signParams.put("reqTime", strTimestamp);
		signParams.put("channel", strChannel);
		signParams.put("version", "3.0");
		signParams.put("sign", strSign);
		signParams.put("appid", strAppId);
		RequestParams dataParams = new RequestParams();
		dataParams.reset();
		if (strImei != null)
		{
			dataParams.put("imei", strImei);
		}
		if (imsi != null)
		{
			dataParams.put("imsi", imsi);
		}
		dataParams.put("phone", phone);
		dataParams.put("osType", "Android");
		dataParams.put("sysVersion", String.valueOf(FlowConstants.osVersion));
		dataParams.put("sdkVersion", "1.0_20170502");
		new HttpClient2(new HttpConnector()).request(buildUrl("getUserFlowInfo.do"), "POST", signParams, dataParams, new FlowInfoCallback(listener));
	}

	/**
	 * Requests server info; phone must be non-null, as in checkUser. The encryption key is read
	 * once up front and passed to ServerInfoCallback, which uses it to parse the reply.
	 */
	public static void requestServerInfo(Context context, String phone, String imsi, ServerInfoListener listener)
	{
		config = new ConfigStore(context);
		String strTimestamp = timestamp();
		String  strChannel = getChannel(context);
		String strKey = config.getEntrcyKey();
		String strImei = DeviceInfo.getImei(context);
		String strAppId = config.getAppid();
		String strSign = sign(strChannel, strTimestamp, strAppId);
		RequestParams signParams = new RequestParams();
		signParams.reset();
		signParams.put("reqTime", strTimestamp);
		signParams.put("channel", strChannel);
		signParams.put("version", "3.0");
		signParams.put("sign", strSign);
		signParams.put("appid", strAppId);
		RequestParams dataParams = new RequestParams();
		dataParams.reset();
		if (strImei != null)
		{
			dataParams.put("imei", strImei);
		}
		if (imsi != null)
		{
			dataParams.put("imsi", imsi);
		}
		 String strEncryp;
		 // a 24-character value is sent as given, otherwise the stored phone is used
	     if (phone.length() != 24) {
				strEncryp = config.getPhoneNumEncry();
	     }else {
	      	strEncryp = phone;
	      }
		dataParams.put("phone", strEncryp);
		dataParams.put("osType", "Android");
		dataParams.put("sysVersion", String.valueOf(FlowConstants.osVersion));
		dataParams.put("sdkVersion", "1.0_20170502");
		// If encrypting the stored token throws, the error is printed and the request goes out
		// without a token field.
		try
		{
			dataParams.put("token", CryptoUtils.encrypt(config.getTokenInfo(), config.getEntrcyKey()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		dataParams.put("protocol", "1,2");
		dataParams.put("proxy", String.valueOf(1));
		dataParams.put("domain", "");
		new HttpClient2(new HttpConnector()).request(buildUrl("getServerInfo.do"), "POST", signParams, dataParams, new ServerInfoCallback(listener,strKey));
	}

	/**
	 * Formats the current local time as MMddHHmmss with no year, e.g. 5 March 14:07:09 becomes
	 * 0305140709. This text is both the reqTime field and the first part of the signed string.
	 */
	@SuppressLint({"SimpleDateFormat"})
	private static String timestamp()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Fetches the province list with a GET that has an empty body and no signature, and sends the
	 * phone unencrypted as usercode. forbidUrl already holds a query string, so each added field
	 * starts with &.
	 */
	public static void requestProvinceList(Context context, ActionCallback callback)
	{
		config = new ConfigStore(context);
		String strChannel = getChannel(context);
		String strAppId = config.getAppid();
		String strUrl = forbidUrl() + "&usercode=" + config.getPhoneNumNotEncry() + "&cpid=" + strChannel + "&appid=" + strAppId;
		new HttpClient2(new HttpConnector()).requestRaw(strUrl, "GET", "", new ProvinceListCallback(callback));
	}

	/**
	 * Here only debug mode 1 selects the test host, while forbidUrl treats every mode except 0 as
	 * test. With mode 2, for example, proxy calls go to production and province list calls go to
	 * the test host.
	 */
	private static String baseUrl()
	{
		if (config.getDebugMode() == 1) return "https://" + FlowConstants.testServer("203.0.113.1") + ":9093/wf-service/proxy/";
		return "https://flowproxy.example:9093/wf-service/proxy/";
	}

	private static String forbidUrl()
	{
		if (config.getDebugMode() == 0) return "https://flowstore.example:8180/server/store/servicedata.do?serviceid=getPidProvinceForbid";
		return "https://" + FlowConstants.testServer("203.0.113.2") + ":50010/server/store/servicedata.do?serviceid=getPidProvinceForbid";
	}
}
