/*
 * Adapts the fluttermk channel abstractions onto one real Flutter MethodChannel. Outgoing
 * invokeMethod calls are forwarded, and their replies are translated back into ResultMk callbacks.
 * Incoming calls are wrapped as MethodCallStubImpl and ResultImpl before reaching the registered
 * handler. A handler that answers notImplemented has the call re-dispatched to a static fallback
 * handler. That fallback is shared by every instance, and each constructor call replaces it.
 */
package com.bytedance.flutter.vessel.transbridge.integrete;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.bytedance.fluttermk.FlutterAdapter;
import com.bytedance.fluttermk.MethodCallMk;
import com.bytedance.fluttermk.MethodChannelMk;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class VesselFlutterAdapter implements FlutterAdapter {

    private MethodChannel vesselChannel;
    /**
     * Static, so the last constructed adapter sets the fallback used by every ResultImpl,
     * including those of earlier adapters.
     */
    private static MethodChannelMk.MethodCallHandlerMk vesselMethodCallHandlerMk;

    public VesselFlutterAdapter(MethodChannel vesselChannel, MethodChannelMk.MethodCallHandlerMk methodCallHandlerMk) {
        this.vesselChannel = vesselChannel;
        vesselMethodCallHandlerMk = methodCallHandlerMk;
    }

    @Override
    public MethodChannelMk createMethodChannel(String channelName, View view) {
        // The channel name and view are ignored; every channel returned wraps the same Flutter
        // channel given at construction.
        return new MethodChannelImpl(vesselChannel);
    }

    public static class ResultImpl extends MethodChannelMk.ResultStub {

        private MethodChannel.Result mResult;
        /**
         * Kept so notImplemented can hand the original call to the fallback handler.
         */
        private MethodCall mMethod;

        public ResultImpl(MethodChannel.Result result, MethodCall method) {
            this.mResult = result;
            this.mMethod = method;
        }

        @Override
        public void success(@Nullable Object result) {
            mResult.success(result);
        }

        @Override
        public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
            mResult.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            // Re-dispatches the unhandled call to the shared fallback, wrapping the same Flutter
            // result so the caller still gets a reply. If the fallback also reports
            // notImplemented, that is passed straight to the Flutter result.
            vesselMethodCallHandlerMk.onMethodCall(new MethodCallStubImpl(mMethod), new ResultImpl(mResult, mMethod) {
                // Overridden so that a second notImplemented ends at Flutter instead of
                // re-dispatching to the fallback again.
                @Override
                public void notImplemented() {
                    mResult.notImplemented();
                }
            });
        }
    }

    /**
     * Read-only view of a Flutter MethodCall through the fluttermk call interface; each method
     * delegates to the wrapped call.
     */
    public static class MethodCallStubImpl extends MethodCallMk.MethodCallStub {
        private final MethodCall call;

        public MethodCallStubImpl(MethodCall call) {
            this.call = call;
        }

        @Override
        public String name() {
            return call.method;
        }

        @Nullable
        @Override
        public <T> T argument(String key) {
            return call.argument(key);
        }

        @Override
        public boolean hasArgument(String key) {
            return call.hasArgument(key);
        }

        @Override
        public Object arguments() {
            return call.arguments;
        }
    }

    /**
     * Inner class, so each instance keeps a reference to its adapter.
     */
    public class MethodChannelImpl extends MethodChannelMk.ChannelStub {
        private MethodChannel channel;

        public MethodChannelImpl(MethodChannel channel) {
            this.channel = channel;
        }

        @Override
        public void invokeMethod(@NonNull String method, Object arguments) {
            // Sends without a result callback, so any reply is discarded.
            channel.invokeMethod(method, arguments);
        }

        @Override
        public void invokeMethod(@NonNull String method, Object arguments, final MethodChannelMk.ResultMk resultMk) {
            channel.invokeMethod(method, arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    resultMk.success(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    resultMk.error(errorCode, errorMessage, errorDetails);
                }

                @Override
                public void notImplemented() {
                    resultMk.notImplemented();
                }
            });
        }

        @Override
        public void setMethodCallHandler(final MethodChannelMk.MethodCallHandlerMk methodCallHandlerMk) {
            // Replaces any handler already set on the Flutter channel; every incoming call is
            // wrapped afresh, keeping the call for the notImplemented fallback.
            channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                    methodCallHandlerMk.onMethodCall(new MethodCallStubImpl(call), new ResultImpl(result, call));
                }
            });
        }
    }
}
