/*
 * Holds the library's global state: the Config, the application Context, a LogHandler that uploads
 * logs, and an IEventDelegate the host supplies for network, session, header, posting and logging.
 * init must run before getConfig, getContext or getLogHandler, which throw otherwise, and calls
 * after the first are ignored. The handler's config getters and send read sConfig and
 * sEventDelegateImpl each time they run, so updateConfig changes channels, retries and expiry
 * without rebuilding the handler.
 */
package com.bytedance.frameworks.core.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.frameworks.baselib.log.LogHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class EventLib {
	final static String CHARSET_NAME = "UTF-8";
	private final static String CONTENT_TYPE = "application/json; charset=utf-8";
	/**
	 * Passed to executePost as maxSize: 32 * 1024 = 32768.
	 */
	private final static int MAX_LENGTH = 32 * 1024;
	private volatile static Config sConfig;

	private static Context sContext;
	private static boolean sInited = false;
	private static LogHandler sLogHandler;
	/**
	 * Until init supplies a delegate, the default reports no network and session -1 and sends
	 * nothing.
	 */
	private static IEventDelegate sEventDelegateImpl = new DefaultEventDelegateImpl();

	public static void init(Context context, Config config, IEventDelegate eventDelegate) {
		if (sInited) {
			return;
		}

		checkConfig(config);

		sContext = context.getApplicationContext();
		sConfig = config;
		if (eventDelegate != null) {
			sEventDelegateImpl = eventDelegate;
		}

		sLogHandler = new LogHandler(sContext, new LogHandler.BaseConfig() {
			@Override
			public String getLogType() {
				return sConfig.logType;
			}

			@Override
			public List<String> getChannels() {
				return sConfig.reportChannels;
			}

			@Override
			public int getMaxRetryCount() {
				// A value of 0 or below falls back to the LogHandler default; the retry interval
				// and expire time below work the same way.
				return sConfig.reportMaxRetryCount > 0 ? sConfig.reportMaxRetryCount : super.getMaxRetryCount();
			}

			@Override
			public long getRetryInterval() {
				return sConfig.reportRetryInterval > 0 ? sConfig.reportRetryInterval : super.getRetryInterval();
			}

			@Override
			public long getLogExpireTime() {
				return sConfig.logExpireTime > 0 ? sConfig.logExpireTime : super.getLogExpireTime();
			}

		}) {
			@Override
			protected boolean send(String url, byte[] bodyData) {
				// An empty URL or body fails without calling the delegate; otherwise the body is
				// posted as JSON with the gzip compress type.
				if (!TextUtils.isEmpty(url) && bodyData != null && bodyData.length > 0) {
					return sEventDelegateImpl.executePost(MAX_LENGTH, url, bodyData,
							IEventDelegate.COMPRESS_TYPE_GZIP, CONTENT_TYPE);
				} else {
					return false;
				}
			}
		};

		sInited = true;
	}

	/**
	 * A null config is ignored and an invalid one throws; a valid one is accepted only after init
	 * and with an unchanged logType.
	 */
	public static void updateConfig(Config config) {
		if (config == null) {
			return;
		}

		checkConfig(config);

		if (sConfig == null) {
			throw new RuntimeException("eventlib is not init.");
		}

		if (!sConfig.logType.equals(config.logType)) {
			throw new RuntimeException("logtype must be the same.");
		}

		sConfig = config;
	}

	/**
	 * A config must exist and name at least one report channel.
	 */
	private static void checkConfig(Config config) {
		if (config == null) {
			throw new RuntimeException("config is null.");
		}
		if (config.reportChannels == null || config.reportChannels.isEmpty()) {
			throw new RuntimeException("reportChannels is empty.");
		}
    }

	static Config getConfig() {
		if (sConfig != null) {
			return sConfig;
		}
		throw new RuntimeException("eventlib is not init.");
	}

	static Context getContext() {
		if (sContext != null) {
			return sContext;
		}
		throw new RuntimeException("eventlib is not init.");
	}

	static LogHandler getLogHandler() {
		if (sLogHandler != null) {
			return sLogHandler;
		}
		throw new RuntimeException("eventlib is not init.");
	}

	static int getNetworkType() {
		return sEventDelegateImpl.getNetworkType();
	}

	static long getSessionId() {
		return sEventDelegateImpl.getSessionId();
	}

	static Map<String, String> getCommonParams() {
		return sEventDelegateImpl.getCommonParams();
	}

	static boolean debug() {
		return sEventDelegateImpl.debug();
	}

	static void log(String msg) {
		sEventDelegateImpl.log(msg);
	}

	static JSONObject getHeader() {
		return sEventDelegateImpl.getHeader();
	}

	public static class DefaultEventDelegateImpl implements IEventDelegate {

		@Override
		public int getNetworkType() {
			return NET_NONE;
		}

		@Override
		public long getSessionId() {
			return -1;
		}

		@Override
		public Map<String, String> getCommonParams() {
			return null;
		}

		@Override
		public boolean executePost(int maxSize, String url, byte[] data, int compressType, String contentType) {
			return false;
		}

		@Override
		public boolean debug() {
			return false;
		}

		@Override
		public JSONObject getHeader() {
			return null;
		}

		@Override
		public void log(String msg) {
			// Logs only in debug mode, and the default debug() returns false, so the default
			// delegate writes nothing.
			if (debug()) {
				if (msg != null) {
					Log.e("Event", msg);
				}
			}
		}
	}

	/**
	 * Hooks the library reads through the static wrappers above; COMPRESS_TYPE_GZIP is the
	 * compressType that send passes to executePost.
	 */
	public interface IEventDelegate {
		int NET_NONE = 0;
		int NET_WIFI = 4;
		int NET_MOBILE = 1;
		int NET_MOBILE_2G = 2;
		int NET_MOBILE_3G = 3;
		int NET_MOBILE_4G = 5;

		int COMPRESS_TYPE_GZIP = 1;

		int getNetworkType();

		long getSessionId();

		Map<String, String> getCommonParams();

		boolean executePost(int maxSize, String url, byte[] data, int compressType, String contentType);

		boolean debug();

		JSONObject getHeader();

		void log(String msg);
	}
}
