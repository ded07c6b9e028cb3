/*
 * Runs a carrier flow-authentication session on Android. initSdk reads the IMSI and then checks
 * the cached phone number, province offer list, order status and proxy addresses in ConfigStore.
 * When a cache is missing or stale, it falls back to FlowServiceApi requests whose helper callback
 * classes call back in through the static access methods. Steps report through finishWithResult,
 * which ignores older sessions, drops progress codes, stores the outcome, rebuilds the page URL
 * and notifies listeners. On success, toggleProxy configures WoProxyUtils and onProxyResult saves
 * the proxy through ProxyController. State lives in one lazily created instance, a static session
 * counter and a shared main-looper handler that carries reports, retries and timeouts.
 */
package com.unicom.xiaowo.inner.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.unicom.xiaowo.inner.ipflow.api.FlowServiceApi;
import com.unicom.xiaowo.inner.ipflow.api.ResponseParser;
import com.unicom.xiaowo.inner.ipflow.auth.SignUtils;
import com.unicom.xiaowo.inner.ipflow.config.FlowConstants;
import com.unicom.xiaowo.inner.ipflow.upload.LogSender;
import com.unicom.xiaowo.inner.ipflow.upload.logging.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;
import com.unicom.xiaowo.inner.ipflow.http.HttpClient2;
import com.unicom.xiaowo.inner.ipflow.http.HttpConnector;
import com.unicom.xiaowo.inner.ipflow.http.OneKeyRegCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.StatusListener;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.model.LogParams;
import com.unicom.xiaowo.inner.ipflow.proxy.ProxyController;
import com.unicom.xiaowo.inner.ipflow.tools.DeviceInfo;
import com.unicom.xiaowo.inner.ipflow.tools.WoProxyUtils;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;
import com.unicom.xiaowo.inner.ui.FlowDialog;

import java.io.UnsupportedEncodingException;
import java.util.MissingFormatArgumentException;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpFlowSdk {
	/**
	 * The single instance, created on the first getInstance call and reused afterwards.
	 */
	private static IpFlowSdk IFS=null;

	public static IpFlowSdk getInstance() {
		if(IFS==null) {
			IFS=new IpFlowSdk();
		}
		return IFS;
	}

	/**
	 * Persistent store for every cached value: ids, keys, phone numbers, order and province
	 * caches, proxy addresses and their timestamps. It is null until initSdk, reportAuthResult,
	 * setDebugMode or getMode creates it.
	 */
	ConfigStore prefs;
	private String imsi = "";
	String phoneNumber = "";
	String pageUrl = "";
	boolean useOneKey = false;
	private boolean needInitCache = true;
	LogSender logSender;
	/**
	 * Last delivered result code. It starts at the progress code, so needInitCheck treats a fresh
	 * instance as not yet authenticated.
	 */
	private int resultCode = CODE_FREQUENT_CALL_IPFLOW;
	private String resultMessage = "";
	/**
	 * Current step of the flow (one of the STAGE_ values). finishWithResult resets it to
	 * STAGE_UNKNOW after each delivered result.
	 */
	int stage = 0;
	/**
	 * Shared by retryLater and retryOrFinish and reset to 0 before each new request chain, so a
	 * chain gets at most three delayed retries.
	 */
	int retryCount = 0;
	private int retryDelayMs = 3000;
	Context context;
	private StatusListener listener = null;
	SdkResult resultCallback;
	/**
	 * Default callback handed to fetchOrderInfo when reportAuthResult re-checks the order after a
	 * flow query.
	 */
	public SdkResult defaultResult = new ResultForwarder(this);
	static final int STAGE_UNKNOW = 0;
	private static final int STAGE_INIT = 1003;
	private static final int STAGE_ORDER_STATUS = 1011;
	private static final int STAGE_FLOW_ORDER = 1012;
	static boolean initFlag = false;
	/**
	 * Incremented by every initSdk. Each request carries the value it started with, and
	 * finishWithResult drops results whose value no longer matches, so replies from an older
	 * session are ignored.
	 */
	static long sessionId = 0;
	/**
	 * Message code for the init timeout that initSdk posts 120000 ms (two minutes) ahead.
	 * finishWithResult removes it, together with message 5, once a real result arrives.
	 */
	static final int MSG_INIT_TIMEOUT = 4;
	private static int serviceState = IpFlowSdk.SERVICE_CLOSE;
	@SuppressLint({"HandlerLeak"})
	static Handler handler = null;
	/**
	 * One-shot flag: when set, the next result that matches the session is swallowed and the flag
	 * is cleared.
	 */
	boolean skipResult;
	/**
	 * Time of the last successful order or activation, or -1 when none is pending.
	 * flushDelayedMessage reads it and clears it.
	 */
	private static long lastOrderTime = -1L;
	private static WoProxyUtils proxyUtils = null;

	FlowDialog dialog;

	private void initProxyUtils() {
		if(proxyUtils == null) {
			proxyUtils = new WoProxyUtils();}
	}

	/**
	 * The handler must exist before ProxyController.init receives it. At this point context has
	 * not been set yet; initSdk sets it later.
	 */
	private IpFlowSdk() {
		initProxyUtils();
		initHandler();
		ProxyController.init(handler, this.context);
	}

	private boolean hasIdKey() {
		return !TextUtils.isEmpty(prefs.getIdKey());
	}

	/**
	 * Returns a format template with six %s slots: base path, phone number, OS type, OS version,
	 * spid and appid. An unknown action gets "", so the page URL then holds only the server base
	 * and the service status.
	 */
	private String getUrlTemplate(int type) {
		switch(type) {
			case ACTION_ORDER:
				return "%s/order.html?phoneNumber=%s&osType=%s&osVer=%s&spid=%s&appid=%s";
			case ACTION_UNORDER:
				return "%s/unorder.html?phoneNumber=%s&osType=%s&osVer=%s&spid=%s&appid=%s";
			case ACTION_ACTIVE:
				return "%s/active.html?phoneNumber=%s&osType=%s&osVer=%s&spid=%s&appid=%s";
			case ACTION_FLOWQUERY:
				return "%s/flowquery.html?phoneNumber=%s&osType=%s&osVer=%s&spid=%s&appid=%s";
			default:
				break;
		}
		return "";
	}

	/**
	 * Maps an ACTION_ code to the urlId used in the server's H5 URL list. Unknown codes give "-1".
	 */
	private String getActionName(int type) {
		switch(type) {
			case ACTION_ORDER:
				return "order";
			case ACTION_UNORDER:
				return "unorder";
			case ACTION_ACTIVE:
				return "active";
			case ACTION_FLOWQUERY:
				return "flowquery";
			default:
				break;
		}

		return "-1";
	}

	/**
	 * Builds the pinfo parameter from the cached province offer list. Only entries whose canUse is
	 * true are kept, with pname and canUse removed. Example:
	 * [{"pname":"A","canUse":true,"id":1},{"pname":"B","canUse":false}] gives [{"id":1}]. It
	 * returns "" when nothing is cached and "[]" when no entry is usable.
	 */
	private String buildPinfo() {
		String tokenList = prefs.getCanOrderInfo();
		JSONArray jsonArray2 = new JSONArray();
		String name = "";

		try {
			if(TextUtils.isEmpty(tokenList)) {
				return "";
			} else {
				JSONArray jsonArray = new JSONArray(tokenList);

				for(int i = 0; i < jsonArray.length(); ++i) {
					JSONObject json = (JSONObject)jsonArray.get(i);
					if(json != null && json.has("pname")) {
						name = json.getString("pname");
						json.remove("pname");
					}

					// getBoolean throws when canUse is missing. The catch below then ends the loop
					// and returns the entries collected so far.
					if(json.getBoolean("canUse")) {
						name = name + json.getString("canUse");
						json.remove("canUse");
						jsonArray2.put(json);
					}

					Logger2.info("xiaowo:" + name);
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}

		return jsonArray2.toString();
	}

	/**
	 * Debug mode 0 selects the production server. Any other value selects the test host on port
	 * 9093.
	 */
	private String getServerUrl() {
		int debugMode = prefs.getDebugMode();
		if(debugMode == 0) {
			return "https://flow-service.example/FlowServer/";
		} else {
			return "https://" + FlowConstants.testServer("203.0.113.1") + ":9093/FlowServer/";
		}
	}

	/**
	 * Runs after a real start or close of the proxy. mode 0 means open: the proxy is saved and
	 * success is reported, or the result is reported as error 9997. Close results are only logged
	 * and, on success, the saved proxy is cleared. Both then send a woflow0024 report.
	 */
	private void onProxyResult(int resultCode, int mode, String[] addrs, String[] baseUrls, SdkResult callback, long taskSessionId) {
		if(this.dialog != null) {
			this.dialog.refresh();
		}
		ProxyController.reset();
		if(mode == 0) {
			if(resultCode == 0) {
				// Expects exactly two entries. toggleProxy passes either the split HTTP info or
				// the server and backup hosts.
				ProxyController.saveProxy(this.context, baseUrls[0], baseUrls[1]);
				Logger2.info("Service start success.");
				finishWithResult(resultCode, "鉴权成功", true, ACTION_FLOWQUERY, callback, taskSessionId);
				// Only after a successful start are pending order or activation messages released.
				this.flushDelayedMessage();
			} else {
				Logger2.info("Service start failed.");
				finishWithResult(CODE_ERROR_IPFLOW, "免流开启失败", true, ACTION_FLOWQUERY, callback, taskSessionId);
			}
		} else {
			if(resultCode == 0) {
				ProxyController.clearProxy(this.context);
				Logger2.info("Service stop success.");
			} else {
				Logger2.info("Service stop failed.");
			}
		}

		LogParams logParams = new LogParams();
		logParams.setLogId("woflow0024");
		logParams.setBusiness(String.valueOf(BUSINESS_PROXY_IPFLOW));
		// The report carries the SDK's last stored result code, replaced by 1016 when one-key mode
		// is on and that code is 0. The proxy's own result goes into extra.
		logParams.setResultCode(this.resultCode + "");
		if(this.useOneKey && this.resultCode == 0) {
			logParams.setResultCode("1016");
		}

		logParams.setDetail(mode + "");
		logParams.setExtra(String.valueOf(resultCode));
		logParams.setOneKey(useOneKey +"");
		logParams.setPhone(prefs.getPhoneNumNotEncry());
		logParams.setEventName("WoFlowReauth");
		this.sendReport(logParams);
	}

	/**
	 * Central result sink. In order, it checks the session, the one-shot skip flag and the
	 * progress code. Then it cancels both pending timeouts, persists the code, closes the service
	 * for failure codes, rebuilds the page URL when includeCode is true, and notifies listeners.
	 * stage is an ACTION_ code used to pick the page.
	 */
	void finishWithResult(int resultCode, String resultMessage, boolean includeCode, int stage, SdkResult sdkResult, long taskSessionId) {
		if(taskSessionId != sessionId) {
			return;
		}

		if(this.skipResult) {
			this.skipResult = false;
			return;
		}

		// Progress messages are not delivered
		if(resultCode == CODE_FREQUENT_CALL_IPFLOW) {
			return;
		} else if(resultCode != CODE_FREQUENT_CALL_IPFLOW) {
			initHandler();
			handler.removeMessages(MSG_INIT_TIMEOUT);
			handler.removeMessages(5);
			prefs.setAuthInfo(resultCode);
		}

		this.resultCode = resultCode;
		this.resultMessage = resultMessage;

		// Codes 0, 1016, 9997 and 1013 keep the service state. Any other failure, such as 1002 or
		// 1005, marks the service closed.
		if(resultCode != 0 && resultCode != CODE_PROXY_IPFLOW && resultCode != CODE_ERROR_IPFLOW && resultCode != 1013) {
			this.setServiceStatus(this.context, SERVICE_CLOSE, sdkResult, taskSessionId);
		}

		if(includeCode) {
			this.updateUrl(this.getActionName(stage), stage, taskSessionId);
		}

		// The session listener takes precedence over resultCallback. The per-call sdkResult below
		// is notified in either case.
		if(this.listener != null) {
			this.listener.onStatus(resultCode, resultMessage);
		} else if(this.resultCallback != null) {
			Logger2.info("xiaowo:"+resultCode);
			this.resultCallback.onResult(resultCode, resultMessage);
		}

		if(sdkResult != null) {
			sdkResult.onResult(resultCode, resultMessage);
		}

		this.stage = STAGE_UNKNOW;
	}

	/**
	 * Opens or closes the proxy. With refresh set, only new connection info is pushed and no start
	 * happens. With reportResult or refresh set, it returns before onProxyResult, so nothing is
	 * saved or reported.
	 */
	void toggleProxy(int mode, boolean reportResult, boolean refresh, SdkResult callback, long taskSessionId) {
		int resultCode = -1;
		String[] addrs = null;
		String[] baseUrls = null;
		initProxyUtils();
		if(mode == SERVICE_OPEN) {
			// Cached values have the form host:port. An empty cache splits to a single empty
			// element, so it fails the length check and takes the fallback branch.
			addrs = prefs.getTcpInfo().split(":");
			baseUrls = prefs.getHttpInfo().split(":");
			String pid = ResponseParser.extractPid(prefs.getFlowOrder());
			String base = prefs.getPhoneNumEncry();
			String appId = prefs.getAppid();
			long ts = System.currentTimeMillis();
			if(addrs != null && addrs.length == 2 && baseUrls != null && baseUrls.length == 2) {
				if(refresh) {
					Logger2.info("Refresh tcp info.");
				}
				Logger2.debug(addrs[0].replace(".", "") + addrs[1]);
				// The signature is computed from the encrypted phone, product id, appid, cached
				// token and the current time. The same timestamp is sent next to it, and the port
				// must parse as an integer or this call throws.
				proxyUtils.setConnInfo(addrs[0], Integer.valueOf(addrs[1]), "xiaowo", base, pid, appId, SignUtils.buildSign(base, pid, appId, prefs.getTokenInfo(), ts), String.valueOf(ts), SignUtils.getNonce());
				if(!refresh) {
					resultCode = proxyUtils.start();
				}

				if(reportResult || refresh) {
					return;
				}
			} else {
				// Without cached addresses, the host configured in FlowConstants is the only way
				// left to connect.
				if(TextUtils.isEmpty(FlowConstants.serverHost)) {
					finishWithResult(CODE_ERROR_IPFLOW, "免流开启失败", true, ACTION_FLOWQUERY, callback, taskSessionId);
					Logger2.info("Service start failed.");
					Logger2.info("Server url list is null");

					return;
				}

				if(refresh) {
					Logger2.info("Refresh tcp info.");
				}

				proxyUtils.setConnInfo(FlowConstants.serverHost, Integer.valueOf(FlowConstants.serverPort), "xiaowo", base, pid, appId, SignUtils.buildSign(base, pid, appId, prefs.getTokenInfo(), ts), String.valueOf(ts), SignUtils.getNonce());
				if(!refresh) {
					resultCode = proxyUtils.start();
				}

				if(reportResult || refresh) {
					return;
				}

				// These become the pair that onProxyResult saves when the start succeeds.
				baseUrls = new String[]{FlowConstants.serverHost, FlowConstants.backupHost};
			}
		} else {
			Logger2.info("proxy close()");
			resultCode = proxyUtils.close();
			if(reportResult) {
				return;
			}
		}

		this.onProxyResult(resultCode, mode, addrs, baseUrls, callback, taskSessionId);
	}

	// Accessors used by the helper classes of this package
	static String access$3200(IpFlowSdk sdk, Context context, String text) {
		return sdk.decryptString(context, text);
	}

	static void access$3400(IpFlowSdk sdk, int resultCode, String resultMessage, boolean includeCode, int stage, SdkResult callback, long taskSessionId) {
		sdk.finishWithResult(resultCode, resultMessage, includeCode, stage, callback, taskSessionId);
	}

	static void access$3500(IpFlowSdk sdk, int mode, boolean reportResult, boolean refresh, SdkResult callback, long taskSessionId) {
		sdk.toggleProxy(mode, reportResult, refresh, callback, taskSessionId);
	}

	static void access$3700(IpFlowSdk sdk, Context context, int status, SdkResult callback, long taskSessionId) {
		sdk.setServiceStatus(context, status, callback, taskSessionId);
	}

	static void access$3800(IpFlowSdk sdk, LogParams params) {
		sdk.sendReport(params);
	}

	static void access$3900(IpFlowSdk sdk, SdkResult callback, int resultCode, String resultMessage, long taskSessionId) {
		sdk.retryOrFinish(callback, resultCode, resultMessage, taskSessionId);
	}

	static void access$4600(IpFlowSdk sdk, SdkResult callback, long taskSessionId) {
		sdk.fetchOrderInfo(callback, taskSessionId);
	}

	static void access$5000(IpFlowSdk sdk, SdkResult resultCallback, long taskSessionId) {
		sdk.postDelayedCallback(resultCallback, taskSessionId);
	}

	static void access$5600(IpFlowSdk sdk, long taskSessionId) {
		sdk.ensureOrderState(taskSessionId);
	}

	/**
	 * Reaches ensureOrderState directly when a phone number is cached. Otherwise it first asks the
	 * network for the number through TokenCallback.
	 */
	private void ensurePhoneCached(long taskSessionId) {
		if(this.isPhoneCached(taskSessionId)) {
			this.ensureOrderState(taskSessionId);
		} else {
			TokenCallback callback = new TokenCallback(this, taskSessionId);
			FlowServiceApi.requestPhoneNumByNetInfo(this.context, callback);
		}

	}

	/**
	 * Persists the new status and mirrors it in the static serviceState. The follow-up work is
	 * posted to the main handler, so it runs after the current message instead of re-entering the
	 * caller.
	 */
	void setServiceStatus(Context context, int status, SdkResult callback, long taskSessionId) {
		prefs.setServiceInfo(status);
		serviceState = status;
		initHandler();
		handler.post(new DelayedRequestTask(this, status, callback, taskSessionId));
	}



	/**
	 * Sets pageUrl for the given action. When the server sent an H5 URL list, the entry whose
	 * urlId matches is used, and the last match wins. Otherwise the URL comes from getServerUrl
	 * plus the local template. Auth codes 1012, 1013 and 1017 to 1019 add a timeout flag for the
	 * flow-query page (1019 gives timeout=2). The list branch checks only 1012 and 1013.
	 */
	private void updateServiceUrl(Context context, String actionCode, int actionId, long taskSessionId) {
		try {
			int authInfo = prefs.getAuthInfo();
			String h5UrlList = prefs.getH5UrlList();
			if(!TextUtils.isEmpty(h5UrlList) && !"[]".equals(h5UrlList)) {
				JSONArray jsonArray = new JSONArray(h5UrlList);

				for(int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = (JSONObject)jsonArray.get(i);
					if(actionCode.equals(jsonObject.getString("urlId"))) {
						// The server template gets the same seven arguments as buildUrl. If it has
						// more %s slots than that, String.format throws the exception caught
						// below.
						String url = String.format(jsonObject.getString("url") + "&serviceStatus=%s", prefs.getAppid(), prefs.getPhoneNumNotEncry(), "Android", FlowConstants.osVersion, prefs.getCpid(), prefs.getAppid(), prefs.getServiceInfo() + "");
						if(actionId == 3 && (authInfo == 1013 || authInfo == 1012)) {
							url = url + "&timeout=1";
						}

						String pinfo = buildPinfo();
						pageUrl = url + "&pinfo=" + (TextUtils.isEmpty(pinfo) ? "" : Uri.encode(pinfo));
					}
				}
			} else {
				String timeout = "";
				if(actionId == 3 && (authInfo == 1013 || authInfo == 1012 || authInfo == 1017|| authInfo == 1018|| authInfo == 1019)) {
					timeout = "&timeout=1";
					if(authInfo==1019) {
						timeout="&timeout=2";
					}
				}

				String pinfo = buildPinfo();
				String query = timeout + "&pinfo=" + (TextUtils.isEmpty(pinfo) ? "" : Uri.encode(pinfo));
				String url = this.getServerUrl();
				String target = this.getUrlTemplate(actionId) + "&serviceStatus=%s";
				pageUrl = this.buildUrl(url, target) + query;
			}
		} catch(JSONException e) {
			e.printStackTrace();
		} catch(MissingFormatArgumentException e) {
			// Sent with the progress code, so finishWithResult drops it and pageUrl keeps its
			// previous value.
			this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "地址出错，请初始化SDK", false, -1, (SdkResult)null, taskSessionId);
		}

	}

	/**
	 * Queued on the main-looper handler as message 0, so the report is handled on the main thread
	 * after the caller returns.
	 */
	void sendReport(LogParams params) {
		Message msg = new Message();
		msg.what = 0;
		msg.obj = params;
		initHandler();
		handler.sendMessage(msg);
	}

	/**
	 * Created lazily and held statically, so every call site shares one main-thread handler and
	 * its pending messages.
	 */
	private void initHandler() {
		if(handler != null) {
			return;
		}

		handler = new SessionHandler(this, Looper.getMainLooper());
	}

	/**
	 * Posts {"one_key_reg":{"imsi":...}} with a random 32-hex-character unikey to the account
	 * service. On an encoding or JSON error, only a log line is written and the listener is never
	 * called.
	 */
	private void registerOneKey(OneKeyRegCallback listener) {
		JSONObject requestBody = new JSONObject();
		JSONObject param = new JSONObject();

		try {
			param.put("imsi", this.imsi);
			requestBody.put("one_key_reg", param);
			StringEntity stringEntity = new StringEntity(requestBody.toString(), "UTF-8");
			String uuid = UUID.randomUUID().toString();
			String urlSuffix = "one_key_reg" + "?unikey=" + uuid.replace("-", "");
			Logger2.debug("request url: https://account.example/user/uac/user/" + urlSuffix);
			Logger2.debug("request param: " + requestBody.toString());
			HttpClient2 client = new HttpClient2(new HttpConnector());
			client.post(this.context, urlSuffix, "one_key_reg", stringEntity, listener);
		} catch(UnsupportedEncodingException e) {
			Log.e("IpFlowSys", "oneKeyRegAndLogin() catch UnsupportedEncodingException e:" + e.getMessage());
		} catch(JSONException e) {
			Log.e("IpFlowSys", "oneKeyRegAndLogin() catch JSONException e:" + e.getMessage());
		}

	}

	/**
	 * Chains ReqCallback behind a PhoneNumberHandler on the main looper, so the reply of the
	 * one-key registration is handled there. It always returns true.
	 */
	private boolean handleOneKey(long taskSessionId) {
		ReqCallback reqListener = new ReqCallback(this, taskSessionId);
		PhoneNumberHandler handler = new PhoneNumberHandler(this, Looper.getMainLooper(), reqListener, taskSessionId);
		this.registerOneKey(handler);
		return true;
	}

	/**
	 * Up to three retries of the server-info request, 3000 ms apart. On the fourth failure the
	 * code is delivered as the final result for the flow-query page.
	 */
	final void retryLater(SdkResult resultCallback, int resultCode, String resultMessage, long taskSessionId) {
		if(this.retryCount < 3) {
			++this.retryCount;
			// handler is created in the constructor, so it is non-null here.
			handler.postDelayed(new RetryServerInfoTask(this, resultCallback, taskSessionId), this.retryDelayMs);
		} else {
			boolean initialized = initFlag;
			this.finishWithResult(resultCode, resultMessage, true, ACTION_FLOWQUERY, resultCallback, taskSessionId);
		}

	}

	private void postDelayedCallback(SdkResult callback, long taskSessionId) {
		handler.postDelayed(new RetryAuthTask(this, callback, taskSessionId), this.retryDelayMs);
	}

	/**
	 * Decides whether initSdk must run the full flow. In one-key mode, that is true unless the
	 * last code was 1016. Otherwise it is true on the first call (needInitCache starts true),
	 * after any non-zero result, or when the service is not open. Afterwards needInitCache equals
	 * useOneKey, so with one-key off, a later call after a 0 result on an open service can reuse
	 * that result.
	 */
	private boolean needInitCheck(long taskSessionId) {
		if(this.useOneKey) {
			boolean needInit = this.resultCode != CODE_PROXY_IPFLOW;
			Logger2.debug(this.resultCode + ":needInit=" + needInit);
			this.needInitCache = this.useOneKey;
			return needInit;
		} else {
			boolean needInit = this.needInitCache || this.resultCode != 0 || serviceState != SERVICE_OPEN;
			Logger2.debug(this.resultCode + ":needInit=" + needInit);
			this.needInitCache = this.useOneKey;
			return needInit;
		}
	}

	/**
	 * Stores the device IMSI, read through the legacy path below API level 21.
	 */
	private void loadProvince(Context context) {
		if(FlowConstants.osVersion < 21) {
			this.imsi = DeviceInfo.getImsiLegacy(context);
		} else {
			this.imsi = DeviceInfo.getImsi(context);
		}

	}

	/**
	 * Each call starts a new thread, so host resolution stays off the main thread.
	 */
	private void runAsync(String hosts, ActionCallback callback) {
		(new Thread(new HostResolveTask(this, hosts, callback))).start();
	}

	private void updateUrl(String actionCode, int action, long taskSessionId) {
		this.updateServiceUrl(this.context, actionCode, action, taskSessionId);
	}

	private void queryPhoneNumber(SdkResult callback, boolean auto, long taskSessionId) {
		FlowCallback flowCallback = new FlowCallback(this, callback, taskSessionId, auto);
		this.runAsync(FlowConstants.serverHost, flowCallback);
	}

	/**
	 * Side effect: loads the cached plain phone number into phoneNumber, which queryOrderStatus
	 * and the order lookups read later.
	 */
	private boolean isPhoneCached(long taskSessionId) {
		this.phoneNumber = this.prefs.getPhoneNumNotEncry();
		if(TextUtils.isEmpty(this.phoneNumber)) {
			this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "手机号码未缓存", false, -1, null, taskSessionId);
			return false;
		} else {
			this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "手机号码已缓存：" + this.phoneNumber, false, -1, (SdkResult)null, taskSessionId);
			return true;
		}
	}

	/**
	 * Valid only when both TCP and HTTP info are cached and were saved less than 86400000 ms (24
	 * hours) ago. Missing info returns false without a message.
	 */
	private boolean isIpCacheValid(long taskSessionId) {
		if(TextUtils.isEmpty(this.prefs.getTcpInfo()) || TextUtils.isEmpty(this.prefs.getHttpInfo())) {
			return false;
		} else {
			long tokenTime = this.prefs.getGetAddressTime();
			if(System.currentTimeMillis() - tokenTime > 86400000L) {
				this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "IP地址缓存已失效", false, -1, null, taskSessionId);
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * The order cache lives 24 hours. For example, a save 25 hours ago reports the cache as
	 * expired and returns false.
	 */
	private boolean isOrderCacheValid(long taskSessionId) {
		String reason = "";
		if(TextUtils.isEmpty(this.prefs.getFlowOrder())) {
			reason = "订购关系未缓存";
		} else {
			long saveTime = this.prefs.getFlowOrderSaveTime();
			if(System.currentTimeMillis() - saveTime > 86400000L) {
				reason = "订购关系缓存已失效";
			} else {
				return true;
			}
		}

		this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, reason, false, -1, (SdkResult)null, taskSessionId);
		return false;
	}

	/**
	 * The province offer cache expires after 3600000 ms (one hour), much sooner than the order and
	 * address caches.
	 */
	private boolean isProvinceCacheValid(long taskSessionId) {
		String reason = "";
		if(TextUtils.isEmpty(this.prefs.getCanOrderInfo())) {
			reason = "省份订购信息未缓存";
		} else {
			long saveTime = this.prefs.getCanOrderInfoSaveTime();
			if(System.currentTimeMillis() - saveTime > 3600000L) {
				reason = "省份订购信息缓存已失效";
			} else {
				return true;
			}
		}

		this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, reason, false, -1, (SdkResult)null, taskSessionId);
		return false;
	}

	/**
	 * With valid addresses, the service is opened directly, except in one-key mode, where nothing
	 * happens here. Without them, the phone number and hosts are queried again.
	 */
	final void checkCachedPhone(SdkResult resultCallback, long taskSessionId) {
		if(this.isIpCacheValid(taskSessionId)) {
			if(!this.useOneKey) {
				initFlag = false;
				this.setServiceStatus(this.context, SERVICE_OPEN, resultCallback, taskSessionId);
			}
		} else {
			this.queryPhoneNumber(resultCallback, false, taskSessionId);
		}
	}

	final void checkOrderState(long taskSessionId) {
		this.stage = STAGE_ORDER_STATUS;
		if(this.isOrderCacheValid(taskSessionId)) {
			this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "订购关系已缓存", false, -1, (SdkResult)null, taskSessionId);
			LogParams logParams = new LogParams();
			// "no_order_info" is the marker that reportAuthResult writes after an unsubscription.
			// It counts as a cached no-order state until it expires.
			if("no_order_info".equals(this.prefs.getFlowOrder())) {
				logParams.setLogId("woflow0023");
				logParams.setStep("1");
				logParams.setEventName("WoFlowNoOrder");
				logParams.setOneKey(useOneKey+"");
				this.sendReport(logParams);
				Logger2.info("xiaowo:0023-1");
				this.finishWithResult(this.getSubscribeResult(), "无订购关系", true, ACTION_ORDER, (SdkResult)null, taskSessionId);
			} else {
				logParams.setLogId("woflow0022");
				logParams.setStep("1");
				logParams.setEventName("WoFlowGetFlowOrder");
				logParams.setOneKey(useOneKey+"");
				this.sendReport(logParams);
				this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "有订购关系", false, -1, (SdkResult)null, taskSessionId);
				this.retryCount = 0;
				this.queryOrderInfo(taskSessionId);
			}
		} else {
			this.retryCount = 0;
			this.queryOrderStatus(taskSessionId);
		}

	}

	/**
	 * Schedules message 1 so that at least 3000 ms pass after the last order. Example: an order
	 * 1200 ms ago gives a delay of 1800 ms; one 5000 ms ago gives 0.
	 */
	final void flushDelayedMessage() {
		if(lastOrderTime > 0L) {
			long delta = System.currentTimeMillis() - lastOrderTime;
			handler.sendEmptyMessageDelayed(1, delta < 3000L ? 3000L - delta : 0L);
			lastOrderTime = -1L;
		}

	}

	/**
	 * 1004 means the province offers something the user can order. 1015 means nothing usable is
	 * cached, and that case is also reported as woflow0023 step 3.
	 */
	final int getSubscribeResult() {
		String pinfo = this.buildPinfo();
		int result;
		if(!TextUtils.isEmpty(pinfo) && !pinfo.equals("[]")) {
			result = CODE_LATEST_ONLINE_DURATION_ABNORMAL;
		} else {
			LogParams params = new LogParams();
			params.setLogId("woflow0023");
			params.setStep("3");
			params.setEventName("WoFlowNoOrder");
			params.setOneKey(useOneKey+"");
			Logger2.info("xiaowo:0023-3");
			this.sendReport(params);
			result = CODE_NO_ACTIVE_OR_ORDER_IPFLOW;
		}

		return result;
	}

	/**
	 * Needs phoneNumber to have been loaded by isPhoneCached or onPhoneNumberResult. Without it,
	 * the phone failure 1003 is delivered.
	 */
	final void queryOrderStatus(final long taskSessionId) {
		if(TextUtils.isEmpty(this.phoneNumber)) {
			this.finishWithResult(CODE_PHONE_FAILED, "获取手机号码失败", true, ACTION_ORDER, (SdkResult)null, taskSessionId);
		} else {
			this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "正在查询订购关系", false, -1, (SdkResult)null, taskSessionId);
			OrderStatusCallback callback = new OrderStatusCallback(this, taskSessionId);
			FlowServiceApi.requestUserFlowInfo(this.context, prefs.getPhoneNumEncry(), imsi, callback);
		}
	}

	final void queryOrderInfo(final long taskSessionId) {
		this.fetchOrderInfo((SdkResult)null, taskSessionId);
	}

	/**
	 * An empty id key means the number was never activated, so 1005 is delivered with stage 2,
	 * which selects the activation page.
	 */
	void fetchOrderInfo(final SdkResult callback, final long taskSessionId) {
		if(!this.hasIdKey()) {
			LogParams params = new LogParams();
			params.setLogId("woflow0025");
			params.setStep("1");
			params.setEventName("WoFlowNeedActive");
			params.setOneKey(useOneKey+"");
			this.sendReport(params);
			Logger2.info("xiaowo:0025-1");
			this.finishWithResult(CODE_NO_ORDER, "IDKEY为空，请激活", true, 2, callback, taskSessionId);
		} else {
			this.stage = STAGE_FLOW_ORDER;
			OrderCallback orderCallback = new OrderCallback(this, taskSessionId, callback);
			// The phone number is sent in the form returned by decryptString, that is, run through
			// CryptoUtils.encrypt with the stored key.
			FlowServiceApi.checkUser(this.context, this.decryptString(this.context, this.phoneNumber), this.imsi, orderCallback);
		}
	}

	final void queryProvince(SdkResult callback, long taskSessionId) {
		FlowInfoCallback flowInfoCallback = new FlowInfoCallback(this, callback, taskSessionId);
		FlowServiceApi.requestServerInfo(this.context, this.decryptString(this.context, this.phoneNumber), this.imsi, flowInfoCallback);
	}

	/**
	 * Order checking depends on a fresh province list. A stale list is fetched first, and
	 * CdnUrlCallback continues the flow.
	 */
	final void ensureOrderState(long taskSessionId) {
		if(this.isProvinceCacheValid(taskSessionId)) {
			this.checkOrderState(taskSessionId);
		} else {
			CdnUrlCallback callback = new CdnUrlCallback(this, taskSessionId);
			FlowServiceApi.requestProvinceList(this.context, callback);
		}

	}

	/**
	 * Returns CryptoUtils.encrypt of the text under the stored key. Empty input, or any exception
	 * from the cipher, gives "".
	 */
	String decryptString(Context context, String text) {
		String key = "";
		if(TextUtils.isEmpty(text)) {
			return "";
		} else {
			try {
				key = CryptoUtils.encrypt(text, this.prefs.getEntrcyKey());
			} catch(Exception e) {
				e.printStackTrace();
			}

			return key;
		}
	}

	private String buildUrl(String baseUrl, String path) {
		return String.format(baseUrl + path, this.prefs.getAppid(), this.prefs.getPhoneNumNotEncry(), "Android", FlowConstants.osVersion, this.prefs.getCpid(), this.prefs.getAppid(), this.prefs.getServiceInfo() + "");
	}

	/**
	 * Runs RecheckTask after the same 3000 ms retry delay.
	 */
	final void scheduleRecheck(long taskSessionId) {
		handler.postDelayed(new RecheckTask(this, taskSessionId), (long)this.retryDelayMs);
	}

	/**
	 * Applies the outcome of an order (status 0), unsubscription (1), activation (2) or flow query
	 * (3) reported with code. On success it resets the caches that outcome invalidates, closes the
	 * service, and for statuses 0 to 2 restarts initSdk. The final message uses the progress code,
	 * so it is not delivered.
	 */
	public void reportAuthResult(Context context, int status, int code, String phoneNumber, String idKey) {
		LogParams params = new LogParams();
		params.setLogId("woflow0024");
		params.setBusiness(String.valueOf(status));
		params.setResultCode(String.valueOf(code));
		params.setDetail(phoneNumber);
		params.setExtra(idKey);
		params.setOneKey(this.useOneKey+"");
		params.setEventName("WoFlowReauth");
		this.sendReport(params);
		Logger2.debug("type=" + status + ", resCode=" + code + ", phoneNumber=" + phoneNumber + ", idKey=" + idKey);
		if(this.prefs == null) {
			this.prefs = new ConfigStore(context);
		}

		String msg = "";

		// Requires a previous initSdk, which stored cpid, appid and the key.
		if(!TextUtils.isEmpty(this.prefs.getCpid()) && !TextUtils.isEmpty(this.prefs.getAppid()) && !TextUtils.isEmpty(this.prefs.getEntrcyKey())) {
			this.resultCode = CODE_FREQUENT_CALL_IPFLOW;
			this.setServiceStatus(this.context, SERVICE_CLOSE, null, sessionId);
			boolean reinit = false;
			switch(status) {
				case 0:
					if(code == 0) {
						if(!TextUtils.isEmpty(phoneNumber)) {
							this.prefs.setPhoneNumNotEncry(phoneNumber);
							this.prefs.setPhoneNumEncry(this.decryptString(context, phoneNumber));
							// A successful order creates a new id key from an MD5 of the phone
							// number and the current time.
							this.prefs.setIdKey(DeviceInfo.md5(phoneNumber + System.currentTimeMillis()));
						}

						this.prefs.setFlowOrder("");
						this.prefs.setFlowOrderSaveTime(0L);
						this.prefs.setTokenInfo("");
						this.prefs.setLastGetTokenTime(0L);
						this.prefs.setTcpInfo("");
						this.prefs.setHttpInfo("");
						this.prefs.setImsi(this.imsi);
					}

					msg = code == 0 ? "订购状态" : "订购";
					if(code == 0) {
						lastOrderTime = System.currentTimeMillis();
						reinit = true;
					}
					break;
				case 1:
					if(code == 0) {
						if(!TextUtils.isEmpty(phoneNumber)) {
							this.prefs.setPhoneNumNotEncry(phoneNumber);
							this.prefs.setPhoneNumEncry(this.decryptString(context, phoneNumber));
						}

						this.prefs.setCanOrderInfo("");
						this.prefs.setCanOrderInfoSaveTime(0L);
						// Stores the no-order marker with the current time, so order checks skip
						// the network for the next 24 hours.
						this.prefs.setFlowOrder("no_order_info");
						this.prefs.setFlowOrderSaveTime(System.currentTimeMillis());
						this.prefs.setIdKey("");
						this.prefs.setTokenInfo("");
						this.prefs.setLastGetTokenTime(0L);
						this.prefs.setTcpInfo("");
						this.prefs.setHttpInfo("");
						this.prefs.setProvinceInfo("");
					}

					msg = code == 0 ? "退订状态" : "退订";
					if(code == 0) {
						reinit = true;
					}
					break;
				case 2:
					if(code == 0) {
						if(!TextUtils.isEmpty(phoneNumber)) {
							this.prefs.setPhoneNumNotEncry(phoneNumber);
							this.prefs.setPhoneNumEncry(this.decryptString(context, phoneNumber));
						}

						if(!TextUtils.isEmpty(idKey) && !"undefined".equals(idKey)) {
							this.prefs.setIdKey(idKey);
						}

						this.prefs.setImsi(this.imsi);
						this.prefs.setCanOrderInfo("");
						this.prefs.setCanOrderInfoSaveTime(0L);
						this.prefs.setFlowOrder("");
						this.prefs.setFlowOrderSaveTime(-1L);
						this.prefs.setTokenInfo("");
						this.prefs.setLastGetTokenTime(0L);
						this.prefs.setTcpInfo("");
						this.prefs.setHttpInfo("");
						msg = "激活状态";
					} else {
						msg = "激活";
					}
					if(code == 0) {
						lastOrderTime = System.currentTimeMillis();
						reinit = true;
					}
					break;
				case 3:
					// Without a timeout flag, only the flow-query URL is rebuilt. With one, a 120
					// s timeout (message 5) is armed and the order is looked up again with a fresh
					// retry budget.
					if(this.pageUrl.indexOf("timeout=") == -1) {
						this.updateServiceUrl(this.context, this.getActionName(3), 3, sessionId);
					} else {
						Message msg2 = new Message();
						msg2.what = 5;
						msg2.obj = sessionId;
						handler.sendMessageDelayed(msg2, 120000L);
						lastOrderTime = System.currentTimeMillis();
						this.retryCount = 0;
						this.fetchOrderInfo(this.defaultResult, sessionId);
					}
					break;
				default:
					break;
			}

			// A successful order, unsubscription or activation starts the SDK again with the stored settings
			if(reinit) {
				// Passes stored cpid as appId and stored appid as cpId. initSdk writes each
				// parameter back under the same key, so the stored values keep their places.
				this.initSdk(context, this.prefs.getCpid(), this.prefs.getAppid(), this.prefs.getEntrcyKey(), this.prefs.getImsi(), this.useOneKey, this.resultCallback);
			}

			msg = msg + (code == 0 ? "刷新成功" : "失败");
		} else {
			msg = "请先初始化SDK";
		}

		this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, msg, false, -1, (SdkResult)null, sessionId);
	}

	/**
	 * Retries the auth request up to three times, 3000 ms apart. Code 1019 is never retried. The
	 * final result also releases any delayed order message.
	 */
	void retryOrFinish(SdkResult callback, int resultCode, String resultMessage, long taskSessionId) {
		if(this.retryCount < 3 && resultCode != 1019) {
			++this.retryCount;
			handler.postDelayed(new RetryAuthRequestTask(this, callback, taskSessionId), this.retryDelayMs);
		} else {
			this.finishWithResult(resultCode, resultMessage, true, ACTION_FLOWQUERY, callback, taskSessionId);
			this.flushDelayedMessage();
		}

	}

	/**
	 * Only one dialog is kept: any open dialog is closed before the new one is shown.
	 */
	public void showUrlDialog(Context context, String url) {
		Logger2.debug("url=" + url);
		if(this.dialog != null) {
			this.dialog.close();
			this.dialog = null;
		}

		this.dialog = new FlowDialog(context, url);
		this.dialog.show();
	}

	/**
	 * Shows pageUrl as last built by updateServiceUrl.
	 */
	public void showWebDialog(Context context) {
		Logger2.debug("url=" + this.pageUrl);
		if(this.dialog != null) {
			this.dialog.close();
			this.dialog = null;
		}

		this.dialog = new FlowDialog(context, this.pageUrl);
		this.dialog.show();
	}

	public void setWebViewInfo(WebView webView, boolean showToast) {
		Logger2.debug("IcSys setInfo(view)");
		ProxyController.setInfo(webView, prefs, showToast);
	}

	public void setDebugMode(Context context, int mode) {
		if(this.prefs == null) {
			this.prefs = new ConfigStore(context);
		}

		this.prefs.setDebugMode(mode);
		WoProxyUtils utils = new WoProxyUtils();
		utils.setDebugMode(mode);
	}

	public int getMode(Context context) {
		if(this.prefs == null) {
			this.prefs = new ConfigStore(context);
		}

		return this.prefs.getDebugMode();
	}

	public void getProvince(SdkResult callback) {
		Logger2.debug("IcSys getProvince");
		FlowServiceApi.requestRegionInfo(this.context, callback);
	}

	public void getFlowInfo(SdkResult callback) {
		Logger2.debug("IcSys getFlowInfo");
		FlowServiceApi.requestUserFlowTraffic(this.context, this.imsi, callback);
	}

	/**
	 * Opens the proxy only when the last stored auth code is 0 and one-key mode is off.
	 * reportResult is true, so onProxyResult never runs and nothing is saved or reported.
	 */
	public void setProxy() {
		Logger2.debug("IcSys setProxy");
		if(this.prefs == null) {
			Logger2.debug("Please init sdk first");
			this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "请先初始化SDK", false, -1, (SdkResult)null, sessionId);
			return;
		}

		if(this.prefs.getAuthInfo() == 0) {
			if(!this.useOneKey) {
				this.toggleProxy(SERVICE_OPEN, true, false, (SdkResult)null, sessionId);
			}
		} else {
			Logger2.info("auth error");
		}
	}

	public void startProxyService(Context context, int port) {
		initHandler();
		ProxyController.startService(context, port, handler);
	}

	/**
	 * Re-applies the current service state. forceRefresh acts as reportResult and resetProxy as
	 * refresh, so resetProxy only pushes new connection info without restarting.
	 */
	public void refresh(boolean forceRefresh, boolean resetProxy) {
		this.toggleProxy(serviceState, forceRefresh, resetProxy, (SdkResult)null, sessionId);
	}

	/**
	 * A new phone number invalidates the order and province caches of the previous one, so both
	 * are cleared before ensureOrderState runs. An empty number delivers 1003 and clears the
	 * cached numbers.
	 */
	protected void onPhoneNumberResult(String phoneNumber, long taskSessionId) {
		if(TextUtils.isEmpty(phoneNumber)) {
			this.finishWithResult(CODE_PHONE_FAILED, "获取手机号码失败", true, ACTION_ORDER, (SdkResult)null, taskSessionId);
			this.prefs.setPhoneNumEncry("");
			this.prefs.setPhoneNumNotEncry("");
		} else {
			this.phoneNumber = phoneNumber;
			this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "获取手机号码成功，并缓存手机号码：" + this.phoneNumber, false, -1, (SdkResult)null, taskSessionId);
			this.prefs.setPhoneNumNotEncry(this.phoneNumber);
			this.prefs.setPhoneNumEncry(this.decryptString(this.context, this.phoneNumber));
			this.prefs.setFlowOrder("");
			this.prefs.setFlowOrderSaveTime(0L);
			this.prefs.setCanOrderInfo("");
			this.prefs.setCanOrderInfoSaveTime(0L);
			this.ensureOrderState(taskSessionId);
		}

	}

	/**
	 * The empty IMSI makes initSdk read the IMSI from the device.
	 */
	public boolean initSdkWithFlag(Context context, String appId, String cpId, String cpKey, boolean useOneKey, SdkResult callback) {
		return this.initSdk(context, appId, cpId, cpKey, "", useOneKey, callback);
	}

	/**
	 * Starts a new session: stores the ids under swapped keys (appId as cpid, cpId as appid) and
	 * arms a 120 s timeout. It then branches on the IMSI: none goes to the phone path; unchanged
	 * or first seen goes to the cached checks; changed gives 1005 (activate) for a carrier IMSI
	 * and 1002 otherwise. It always returns true.
	 */
	public boolean initSdk(Context context, String appId, String cpId, String cpKey, String imsi, boolean useOneKey, SdkResult callback) {
		Logger2.debug("IcSys init");
		Logger2.info("1.0_20170502");
		LogParams params = null;
		++sessionId;
		// This local shadows the static counter and fixes the session for every call below.
		long sessionId = IpFlowSdk.sessionId;
		this.listener = new LogResultListener(this);
		this.context = context;
		this.prefs = new ConfigStore(context);
		this.prefs.setCpid(appId);
		this.prefs.setAppid(cpId);
		this.prefs.setEntrcyKey(cpKey);
		ProxyController.setEnabled(true);
		this.resultCallback = callback;
		this.useOneKey = useOneKey;
		int result;
		String reason;
		int status;
		if(this.useOneKey) {
			this.setServiceStatus(this.context, SERVICE_CLOSE, null, sessionId);
		}

		if(TextUtils.isEmpty(imsi)) {
			loadProvince(context);
		} else {
			this.imsi = imsi;
		}

		Logger2.debug("imsi:" + this.imsi);
		params = new LogParams();
		params.setLogId("woflow0021");
		params.setEventName("WoFlowGetImsi");
		params.setOneKey(this.useOneKey+"");
		this.sendReport(params);
		this.stage = STAGE_INIT;
		this.skipResult = false;
		this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "检查是否缓存过手机号码", false, -1, null, sessionId);
		initHandler();
		Message message = new Message();
		message.what = MSG_INIT_TIMEOUT;
		message.obj = sessionId;
		handler.sendMessageDelayed(message, 120000L);
		if(TextUtils.isEmpty(this.imsi)){
			ensurePhoneCached(sessionId);
		}else{
			if(TextUtils.isEmpty(this.prefs.getImsi()) || this.imsi.equals(this.prefs.getImsi())) {
				this.prefs.setImsi(this.imsi);
				if(!this.needInitCheck(sessionId)) {
					// Re-delivers the last stored result without any network work.
					this.finishWithResult(this.resultCode, this.resultMessage, true, ACTION_FLOWQUERY, null, sessionId);
					return true;
				}
				if(!this.isPhoneCached(sessionId)) {
					this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "检查是否为联通号码", false, -1, (SdkResult)null, sessionId);
					if(DeviceInfo.isUnicomImsi(this.imsi)) {
						this.finishWithResult(CODE_FREQUENT_CALL_IPFLOW, "该手机号码为联通号码", false, -1, (SdkResult)null, sessionId);
						this.handleOneKey(sessionId);
						return true;
					}

					result = CODE_NOT_UNICOM_NUMBER;
					reason = "该手机号码非联通号码";
					status = -1;
					this.finishWithResult(result, reason, true, status, (SdkResult)null, sessionId);
					return true;
				}else{
					this.ensureOrderState(sessionId);
					return true;
				}
			}else{
				if(DeviceInfo.isUnicomImsi(this.imsi)) {
					params = new LogParams();
					params.setLogId("woflow0025");
					params.setStep("2");
					params.setEventName("WoFlowNeedActive");
					params.setOneKey(this.useOneKey+"");
					this.sendReport(params);
					Logger2.info("xiaowo:0025-2");
					result = CODE_NO_ORDER;
					reason = "手机号码已变更，请激活";
					status = AUTH_TYPE_ACTIVATE;
					this.finishWithResult(result, reason, true, status, (SdkResult)null, sessionId);
					return true;
				}else {
					result = CODE_NOT_UNICOM_NUMBER;
					reason = "该手机号码非联通号码";
					status = -1;
					this.finishWithResult(result, reason, true, status, (SdkResult)null, sessionId);
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * Values for serviceState and the proxy mode: 0 opens and 1 closes.
	 */
	static final int SERVICE_OPEN = 0;
	static final int SERVICE_CLOSE = 1;

	final static int CODE_NO_ORDER = 1005;
	final static int CODE_PROXY_IPFLOW = 1016;
	final static int CODE_ERROR_IPFLOW = 9997;
	/**
	 * Progress code: finishWithResult drops it before any storage or callback, so these messages
	 * never reach a listener.
	 */
	final static int CODE_FREQUENT_CALL_IPFLOW = 9998;
	final static int CODE_LATEST_ONLINE_DURATION_ABNORMAL = 1004;
	final static int CODE_NO_ACTIVE_OR_ORDER_IPFLOW = 1015;
	final static int CODE_NOT_UNICOM_NUMBER = 1002;
	final static int CODE_PHONE_FAILED = 1003;
	
	final static int AUTH_TYPE_ACTIVATE = 2;
	
	final static int ACTION_ORDER = 0;
	final static int ACTION_UNORDER = 1;
	final static int ACTION_ACTIVE = 2;
	final static int ACTION_FLOWQUERY = 3;
	
	final static int BUSINESS_PROXY_IPFLOW = 99;
	
}
