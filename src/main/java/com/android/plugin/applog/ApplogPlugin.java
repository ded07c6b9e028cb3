/*
 * Bridges the Flutter "applog" method channel to an AppLogProtocol looked up from the shared
 * ProtocolProvider under "protocol_applog". Each call first fetches the protocol. If none is
 * registered, the handler tries once to load a default factory by reflection, registers it and
 * fetches again. With a protocol in hand, "onEventV3" and "onEvent" arguments are copied into an
 * ApplogParam whose ExecutionResult callback completes the Flutter Result with the map the
 * protocol returns. An empty event gets a code -1 map instead of a channel error, and an absent
 * protocol or unknown method gets notImplemented.
 */
package com.android.plugin.applog;

import android.content.Context;
import android.text.TextUtils;

import com.valneren.flutter.applogprotocol.AppLogProtocol;
import com.valneren.flutter.applogprotocol.ApplogParam;
import com.valneren.flutter.commonprotocol.ExecutionResult;
import com.valneren.flutter.em.ProtocolFactory;
import com.valneren.flutter.em.ProtocolProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.HashMap;
import java.util.Map;

public class ApplogPlugin implements MethodCallHandler {

    /**
     * Holds the application context, which is what the default factory's Context constructor
     * receives.
     */
    private Context mApplicationContext;
    /**
     * Set before the reflective load runs, so the default factory is attempted at most once per
     * plugin instance, whether or not it succeeds; it is only changed under the lock on this
     * instance.
     */
    private volatile boolean mResolveDefault = false;

    /** Plugin registration. */
    public static void registerWith(Registrar registrar) {
        // The channel name "applog" must match the name used on the Dart side, and each
        // registration builds a new handler instance with its own fallback flag.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "applog");
        channel.setMethodCallHandler(new ApplogPlugin(registrar.context()));
    }

    public ApplogPlugin(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    public void onMethodCall(MethodCall call, final Result result) {
        AppLogProtocol protocol =
          (AppLogProtocol) ProtocolProvider.getInstance().getProtocol("protocol_applog");

        if (protocol == null) {
            // Locking on the plugin serialises the one-time fallback so two concurrent calls
            // cannot both register a factory; when the flag is already set, protocol keeps the
            // null value read above.
            synchronized (this) {
                if (!mResolveDefault) {
                    mResolveDefault = true;
                    ProtocolFactory defaultFactory = loadDefaultImpl();
                    if (defaultFactory != null) {
                        ProtocolProvider.getInstance().registerProtocolFactory("protocol_applog", defaultFactory);
                        // Re-read through the provider after registration so the protocol comes
                        // from the newly registered factory.
                        protocol = (AppLogProtocol) ProtocolProvider.getInstance().getProtocol("protocol_applog");
                    }
                }
            }
        }

        if (protocol == null) {
            result.notImplemented();
            return;
        }

        if (call.method.equals("onEventV3")) {
            String event = call.argument("event");
            // TextUtils.isEmpty treats both a missing argument (null) and "" as empty; such calls
            // are answered with a success carrying an error map rather than a channel error.
            if (TextUtils.isEmpty(event)) {
                handleError("event can not be empty", result);
            } else {
                String extJsonStr = call.argument("extJsonStr");
                // The Flutter Result is completed only from the ExecutionResult callback, so the
                // reply reaches Dart when the protocol calls onResult with its map.
                protocol.onEventV3(ApplogParam.newApplogParam()
                  .result(new ExecutionResult() {
                      @Override
                      public void onResult(Map map) {
                          result.success(map);
                      }
                  })
                  .event(event)
                  .extJsonStr(extJsonStr)
                  .build());
            }
        } else if (call.method.equals("onEvent")) {
            String category = call.argument("category");
            String event = call.argument("event");
            if (TextUtils.isEmpty(event)) {
                handleError("event can not be empty", result);
            } else {
                String label = call.argument("label");
                // Numeric arguments are read as Number, so a Dart int arriving as Integer or as
                // Long both fit; value and extValue may be null.
                Number value = call.argument("value");
                Number extValue = call.argument("extValue");
                String extJsonStr = call.argument("extJsonStr");
                protocol.onEvent(ApplogParam.newApplogParam()
                  .result(new ExecutionResult() {
                      @Override
                      public void onResult(Map map) {
                          result.success(map);
                      }
                  })
                  .event(event)
                  .category(category)
                  .label(label)
                  .value(value)
                  .extValue(extValue)
                  .extJsonStr(extJsonStr)
                  .build());
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * Reports a validation failure through result.success with code -1 and the message, so Dart
     * receives a map rather than a PlatformException.
     */
    private void handleError(final String errMsg, Result result) {
        Map<String, Object> retMap = new HashMap<>();
        retMap.put("code", -1);
        retMap.put("errMsg", errMsg);
        result.success(retMap);
    }

    /**
     * Tries two factory class names in order and takes the first one found on the classpath, then
     * builds it through its Context constructor with the application context; returns null when
     * neither class exists or construction throws.
     */
    private ProtocolFactory loadDefaultImpl() {
        Class defaultImplClass = null;
        try {
            defaultImplClass = Class.forName("com.valneren.flutter.defaultapplog.DefaultAppLogFactory");
        } catch (ClassNotFoundException e) {
        }

        if (defaultImplClass == null) {
            // test bdtracker
            try {
                defaultImplClass = Class.forName("com.valneren.flutter.defaulbdtracker.DefaultBdTrackerFactory");
            } catch (ClassNotFoundException e) {
            }
        }

        ProtocolFactory defaultFactory = null;
        if (defaultImplClass != null) {
            try {
                // getConstructor needs a public constructor taking exactly one Context; any
                // reflection or cast failure is printed and turned into a null factory.
                defaultFactory = (ProtocolFactory) defaultImplClass.getConstructor(Context.class).newInstance(mApplicationContext);
            } catch (Exception e) {
                e.printStackTrace();
                defaultFactory = null;
            }
        }
        return defaultFactory;
    }
}
