/*
 * Stand-in for the fluttermk SDK's MethodChannelMk: an engine-neutral method channel with its
 * result and handler types.
 */
package com.bytedance.fluttermk;

public interface MethodChannelMk {

    void invokeMethod(String method, Object arguments);

    void invokeMethod(String method, Object arguments, ResultMk result);

    void setMethodCallHandler(MethodCallHandlerMk handler);

    interface ResultMk {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    interface MethodCallHandlerMk {
        void onMethodCall(MethodCallMk call, ResultMk result);
    }

    abstract class ChannelStub implements MethodChannelMk {
    }

    abstract class ResultStub implements ResultMk {
    }
}
