/*
 * Bridges the Flutter "monitor" method channel to a MonitorProtocol fetched from the shared
 * ProtocolProvider under "protocol_monitor". When none is registered, the first call tries once to
 * construct and register a default factory by reflection, then fetches it again. Each supported
 * method reads its arguments, parses JSON-text arguments into JSONObject values on a MonitorParam
 * builder, and passes the built param to the matching protocol method. Most methods reply null
 * right after dispatch, while reportDartError and uploadAlog reply only when the protocol's
 * ExecutionResult reports back, turning code 0 into true.
 */
package com.android.plugin.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valneren.flutter.commonprotocol.ExecutionResult;
import com.valneren.flutter.em.ProtocolFactory;
import com.valneren.flutter.em.ProtocolProvider;
import com.valneren.flutter.monitorprotocol.MonitorParam;
import com.valneren.flutter.monitorprotocol.MonitorProtocol;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MonitorPlugin implements MethodCallHandler {

    /**
     * Argument keys of the channel calls; each must match the key the Dart side puts in its
     * arguments map.
     */
    private static final String KEY_LOG_TYPE = "logType";
    private static final String KEY_EXTRA_LOG = "extraLog";

    private static final String KEY_SERVICE_NAME = "serviceName";
    private static final String KEY_STATUS = "status";
    private static final String KEY_DURATION = "duration";

    private static final String KEY_CATEGORY = "category";
    private static final String KEY_METRIC = "metric";

    private static final String KEY_EXTRA_VALUES = "extraValues";
    private static final String KEY_EXTRA_STATUS = "extraStatus";
    private static final String KEY_EXT_VALUE = "extValue";
    private static final String KEY_METRIC_SWITCH_NAME = "metricSwitchName";
    private static final String KEY_SCENE = "scene";
    private static final String KEY_BEGIN_TIME = "beginTime";
    private static final String KEY_END_TIME = "endTime";

    private static final String KEY_DART_ERROR_DETAILS = "dartErrorDetails";

    private Context mApplicationContext;
    /**
     * Set before the reflective attempt, so the default monitor factory is tried at most once per
     * plugin instance; only changed under the lock on this instance.
     */
    private volatile boolean mResolveDefault = false;

    /** Plugin registration. */
    public static void registerWith(Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "monitor");
        channel.setMethodCallHandler(new MonitorPlugin(registrar.context()));
    }

    public MonitorPlugin(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    public void onMethodCall(MethodCall call, final Result result) {
        MonitorProtocol protocol =
          (MonitorProtocol) ProtocolProvider.getInstance().getProtocol("protocol_monitor");

        if (protocol == null) {
            // Locking on the plugin keeps two concurrent first calls from both registering a
            // factory; a thread that finds the flag already set keeps the null protocol read
            // above.
            synchronized (this) {
                if (!mResolveDefault) {
                    mResolveDefault = true;
                    // Any failure from class lookup to registration (class absent, no public
                    // Context constructor, constructor throwing, failed cast) is printed and
                    // leaves protocol null, and since the flag is already set it is not retried.
                    try {
                        Class<?> clazz;
                        clazz = Class.forName("com.valneren.flutter.defaultmonitor.DefaultMonitorFactory");
                        Constructor<?> constructor = clazz.getConstructor(Context.class);
                        ProtocolFactory defaultFactory = (ProtocolFactory) constructor.newInstance(mApplicationContext);
                        ProtocolProvider.getInstance().registerProtocolFactory("protocol_monitor", defaultFactory);
                        protocol = (MonitorProtocol) ProtocolProvider.getInstance().getProtocol("protocol_monitor");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (protocol == null) {
            // Logged under the "flutter" tag before answering notImplemented, so a missing monitor
            // backend shows in logcat.
            Log.e("flutter", "MonitorProtocol is null");
            result.notImplemented();
            return;
        }

        if (call.method.equals("monitorCommonLog")) {
            String logType = (String) call.argument(KEY_LOG_TYPE);
            String extraLog = (String) call.argument(KEY_EXTRA_LOG);

            MonitorParam.Builder builder = MonitorParam.newMonitorParam();

            // extraLog is JSON text; an empty or missing value skips it, and text that fails to
            // parse is dropped silently so the log is still sent without extra data.
            if (!TextUtils.isEmpty(extraLog)) {
                try {
                    builder.extJson(new JSONObject(extraLog));
                } catch (Exception e) {
                }
            }

            protocol.monitorCommonLog(builder.logType(logType).build());

            // The reply follows the dispatch at once, so Dart learns only that the call was handed
            // over, not whether the log was accepted.
            result.success(null);
        } else if (call.method.equals("monitorStatusRate")) {
            String serviceName = (String) call.argument(KEY_SERVICE_NAME);
            // status is cast straight to Integer, and a missing value is sent as 0.
            Integer status = (Integer) call.argument(KEY_STATUS);
            String extraLog = (String) call.argument(KEY_EXTRA_LOG);

            MonitorParam.Builder builder =
              MonitorParam.newMonitorParam().serviceName(serviceName).status(status == null ? 0 : status);

            if (!TextUtils.isEmpty(extraLog)) {
                try {
                    builder.extJson(new JSONObject(extraLog));
                } catch (Exception e) {
                }
            }

            protocol.monitorStatusRate(builder.build());

            result.success(null);
        } else if (call.method.equals("monitorDuration")) {
            String serviceName = (String) call.argument(KEY_SERVICE_NAME);
            String duration = (String) call.argument(KEY_DURATION);
            String extraLog = (String) call.argument(KEY_EXTRA_LOG);

            // Unlike monitorStatusRate, the parsed extraLog goes through builder.extraLog rather
            // than extJson; duration is itself JSON text, for example "{\"load\":120}" becomes an
            // object with one key.
            MonitorParam.Builder builder = MonitorParam.newMonitorParam().serviceName(serviceName);

            if (!TextUtils.isEmpty(duration)) {
                try {
                    builder.duration(new JSONObject(duration));
                } catch (Exception e) {
                }
            }
            if (!TextUtils.isEmpty(extraLog)) {
                try {
                    builder.extraLog(new JSONObject(extraLog));
                } catch (Exception e) {
                }
            }

            protocol.monitorDuration(builder.build());

            result.success(null);
        } else if (call.method.equals("monitorStatusAndDuration")) {
            String serviceName = (String) call.argument(KEY_SERVICE_NAME);
            Integer status = (Integer) call.argument(KEY_STATUS);
            String duration = (String) call.argument(KEY_DURATION);
            String extraLog = (String) call.argument(KEY_EXTRA_LOG);

            // Same status default of 0 as monitorStatusRate, combined with the duration and
            // extraLog handling of monitorDuration.
            MonitorParam.Builder builder =
              MonitorParam.newMonitorParam().serviceName(serviceName).status(status == null ? 0 : status);

            if (!TextUtils.isEmpty(duration)) {
                try {
                    builder.duration(new JSONObject(duration));
                } catch (Exception e) {
                }
            }

            if (!TextUtils.isEmpty(extraLog)) {
                try {
                    builder.extraLog(new JSONObject(extraLog));
                } catch (Exception e) {
                }
            }

            protocol.monitorStatusAndDuration(builder.build());

            result.success(null);
        } else if (call.method.equals("monitorPerformance")) {
            String serviceName = (String) call.argument(KEY_SERVICE_NAME);
            String extraValues = (String) call.argument(KEY_EXTRA_VALUES);
            String extraStatus = (String) call.argument(KEY_EXTRA_STATUS);
            String extValue = (String) call.argument(KEY_EXT_VALUE);
            String metricSwitchName = (String) call.argument(KEY_METRIC_SWITCH_NAME);

            MonitorParam.Builder builder =
              MonitorParam.newMonitorParam().serviceName(serviceName).metricSwitchName(metricSwitchName);

            if (!TextUtils.isEmpty(extraValues)) {
                try {
                    builder.extraValue(new JSONObject(extraValues));
                } catch (Exception e) {
                }
            }

            if (!TextUtils.isEmpty(extraStatus)) {
                try {
                    builder.extraStatus(new JSONObject(extraStatus));
                } catch (Exception e) {
                }
            }

            // The extValue argument is stored through builder.extraLog, so in monitorPerformance
            // the extra log slot carries extValue.
            if (!TextUtils.isEmpty(extValue)) {
                try {
                    builder.extraLog(new JSONObject(extValue));
                } catch (Exception e) {
                }
            }

            protocol.monitorPerformance(builder.build());

            result.success(null);
        } else if (call.method.equals("reportDartError")) {
            // errorMap collects the fields handed to the protocol as dart error details;
            // customData and customLongData are copied as whatever objects arrived, null included.
            Map<String, Object> errorMap = new HashMap<>();

            String errorString = (String) call.argument("errorString");
            // An empty or missing errorString ends the call with a code -1 map, and the protocol
            // is not called.
            if (TextUtils.isEmpty(errorString)) {
                Map<String, Object> retMap = new HashMap<>();
                retMap.put("code", -1);
                retMap.put("errMsg", "errorString is empty");
                result.success(retMap);
                return;
            }

            errorMap.put("errorString", errorString);
            errorMap.put("customData", call.argument("customData"));
            errorMap.put("customLongData", call.argument("customLongData"));

            protocol.reportDartError(MonitorParam.newMonitorParam()
              .dartErrorDetails(errorMap)
              .result(new ExecutionResult() {
                  @Override
                  public void onResult(Map map) {
                      // The callback unboxes the map's "code" to int and replies true only for 0,
                      // so Dart sees a boolean rather than the map.
                      int code = (int) map.get("code");
                      result.success(code == 0);
                  }
              }).build());
        } else if ("monitorEvent".equals(call.method)) {
            final String serviceName = (String) call.argument(KEY_SERVICE_NAME);
            String category = (String) call.argument(KEY_CATEGORY);
            String metric = (String) call.argument(KEY_METRIC);
            String extraLog = (String) call.argument(KEY_EXTRA_LOG);

            MonitorParam.Builder builder = MonitorParam.newMonitorParam().serviceName(serviceName);

            // category, metric and extraLog are each optional JSON texts, and a parse failure
            // drops only that one field.
            if (!TextUtils.isEmpty(category)) {
                try {
                    builder.category(new JSONObject(category));
                } catch (Exception e) {

                }
            }
            if (!TextUtils.isEmpty(metric)) {
                try {
                    builder.metric(new JSONObject(metric));
                } catch (Exception e) {

                }
            }
            if (!TextUtils.isEmpty(extraLog)) {
                try {
                    builder.extraLog(new JSONObject(extraLog));
                } catch (Exception e) {

                }
            }
            protocol.monitorEvent(builder.build());

            result.success(null);
        } else if ("uploadAlog".equals(call.method)) {
            String scene = (String) call.argument(KEY_SCENE);
            // Times arrive as any Number (a Dart int may come as Integer or Long) and are widened
            // with longValue; a missing time is passed as 0, so no beginTime gives beginTime(0).
            Long beginTime = call.argument(KEY_BEGIN_TIME) == null ? null : ((Number) call.argument(KEY_BEGIN_TIME)).longValue();
            Long endTime = call.argument(KEY_END_TIME) == null ? null : ((Number) call.argument(KEY_END_TIME)).longValue();

            // The reply waits for the upload callback: onResult with code 0 sends true, and any
            // other code sends false.
            protocol.uploadAlog(MonitorParam.newMonitorParam()
              .beginTime(beginTime == null ? 0 : beginTime)
              .endTime(endTime == null ? 0 : endTime)
              .scene(scene)
              .result(new ExecutionResult() {
                  @Override
                  public void onResult(Map map) {
                      int code = (int) map.get("code");
                      result.success(code == 0);
                  }
              })
              .build());

        } else {
            // Unknown method names are logged before notImplemented so a mismatch with the Dart
            // side is visible.
            Log.e("flutter", "MonitorPlugin can not find method");
            result.notImplemented();
        }
    }
}
