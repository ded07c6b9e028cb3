/*
 * Serves the "tt_network" Flutter method channel by turning each call into a NetworkParam and
 * passing it to the network protocol registered under "protocol_network". registerWith binds a new
 * instance to the channel. If no protocol is registered, onMethodCall tries once per instance to
 * load and register a default factory by reflection. Each supported method reads its arguments,
 * rejects missing required ones through handleError, and gives the protocol a callback that
 * replies to Dart with whatever map the protocol produces. Unknown methods and an unavailable
 * protocol get notImplemented.
 */
package com.bytedance.flutter.plugin.network;

import android.content.Context;
import android.text.TextUtils;

import com.valneren.flutter.commonprotocol.ExecutionResult;
import com.valneren.flutter.em.ProtocolFactory;
import com.valneren.flutter.em.ProtocolProvider;
import com.valneren.flutter.networkprotocol.NetworkParam;
import com.valneren.flutter.networkprotocol.NetworkProtocol;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter plugin that forwards network calls to the registered NetworkProtocol.
 */
public class NetworkPlugin implements MethodChannel.MethodCallHandler {

    /**
     * Set once the default factory load has been attempted, whether or not it worked, so a failed
     * load is not retried on later calls.
     */
    private volatile boolean mResolveDefault = false;

    /**
     * Application context rather than the registrar's, so the reflectively built default factory
     * gets a long-lived context.
     */
    private Context mApplicationContext;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel =
                new MethodChannel(registrar.messenger(), "tt_network");
        channel.setMethodCallHandler(new NetworkPlugin(registrar.context()));
    }

    public NetworkPlugin(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        NetworkProtocol networkProtocol = (NetworkProtocol) ProtocolProvider.getInstance().getProtocol("protocol_network");
        if (networkProtocol == null) {
            synchronized (this) {
                // Checked inside the lock so that concurrent first calls attempt the default
                // factory only once.
                if (!mResolveDefault) {
                    mResolveDefault = true;
                    try {
                        // The default factory is looked up by class name and must expose a public
                        // constructor taking a Context; a missing class or a failing constructor
                        // is only printed, leaving networkProtocol null.
                        Class<?> clsLocation = Class.forName("com.valneren.flutter.defaultnetwork.DefaultNetworkFactory");
                        ProtocolFactory factory = null;
                        Constructor<?> construct = clsLocation.getConstructor(Context.class);
                        factory = (ProtocolFactory) construct.newInstance(mApplicationContext);
                        ProtocolProvider.getInstance().registerProtocolFactory("protocol_network", factory);
                        networkProtocol = (NetworkProtocol) ProtocolProvider.getInstance().getProtocol("protocol_network");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Still null when no protocol is registered and no default could be loaded during this
        // call.
        if (networkProtocol == null) {
            result.notImplemented();
            return;
        }
        // Both method and url must be non-empty; headers and body are optional and reach the
        // builder as null when absent.
        if (call.method.equals("send")) {
            final String method = call.argument("method");
            final String url = call.argument("url");
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method)) {
                handleError(result, "url or text can not be empty");
                return;
            }
            final Map headers = call.argument("headers");
            final byte[] body = call.argument("body");
            // The reply to Dart is deferred until the protocol invokes the ExecutionResult
            // callback with its result map.
            networkProtocol.send(NetworkParam.newNetworkParam()
                    .method(method)
                    .url(url)
                    .body(body)
                    .header(headers)
                    .result(new ExecutionResult() {
                        @Override
                        public void onResult(Map value) {
                            result.success(value);
                        }
                    }).build());
        } else if (call.method.equals("downloadFile")) {
            // url and fileName are required here; headers and path may be null.
            final String url = call.argument("url");
            final String fileName = call.argument("fileName");
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
                handleError(result, "url or fileName can not be empty");
                return;
            }
            final Map headers = call.argument("headers");
            final String path = call.argument("path");
            networkProtocol.downloadFile(NetworkParam.newNetworkParam()
                    .result(new ExecutionResult() {
                        @Override
                        public void onResult(Map value) {
                            result.success(value);
                        }
                    })
                    .path(path)
                    .header(headers)
                    .fileName(fileName)
                    .url(url)
                    .build());
        } else if (call.method.equals("getFilePath")) {
            // Both path and fileName are required here, unlike downloadFile, where path is
            // optional.
            final String path = call.argument("path");
            final String fileName = call.argument("fileName");
            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(path)) {
                handleError(result, "fileName or path can not be empty");
                return;
            }
            networkProtocol.getFilePath(NetworkParam.newNetworkParam()
                    .fileName(fileName)
                    .path(path)
                    .result(new ExecutionResult() {
                        @Override
                        public void onResult(Map value) {
                            result.success(value);
                        }
                    })
                    .build());
        } else if (call.method.equals("postMultiPart")) {
            final String url = call.argument("url");
            if (TextUtils.isEmpty(url)) {
                handleError(result, "url can not be empty");
                return;
            }
            final Map queryMap = call.argument("queryMap");
            final Map headers = call.argument("headers");
            // A Dart double arrives as a Java Double, so timeout is read as a Double and stays
            // null when not given.
            final Double timeout = call.argument("timeout");
            // The three part lists are passed through as untyped lists, and their element layout
            // is left to the protocol.
            final List stringParts = call.argument("stringParts");
            final List binaryParts = call.argument("binaryParts");
            final List fileParts = call.argument("fileParts");
            networkProtocol.postMultiPart(NetworkParam.newNetworkParam()
                    .result(new ExecutionResult() {
                        @Override
                        public void onResult(Map value) {
                            result.success(value);
                        }
                    })
                    .url(url)
                    .timeout(timeout)
                    .header(headers)
                    .queryMap(queryMap)
                    .stringParts(stringParts)
                    .binaryParts(binaryParts)
                    .fileParts(fileParts)
                    .build());
        } else if (call.method.equals("getCommonParams")) {
            // Takes no arguments; only the callback is set.
            networkProtocol.getCommonParams(NetworkParam.newNetworkParam()
                    .result(new ExecutionResult() {
                        @Override
                        public void onResult(Map value) {
                            result.success(value);
                        }
                    })
                    .build());
        } else {
            result.notImplemented();
        }
    }

    /**
     * Validation failures are replied through success, not error, as a map with code -1 and
     * errMsg, so the Dart side must inspect code rather than catch an exception.
     */
    private void handleError(MethodChannel.Result result, String errMsg) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("code", -1);
        resultMap.put("errMsg", errMsg);
        result.success(resultMap);
    }
}
