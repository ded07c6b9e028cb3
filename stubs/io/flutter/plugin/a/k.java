/* Stand-in for the Flutter engine (not the engine): short name of MethodChannel. k.c/k.c_2 are the
 * call handlers, k.d/k.d_2 the replies; the plain MethodChannel.MethodCallHandler and
 * MethodChannel.Result extend them, so either name takes the other. */
package io.flutter.plugin.a;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;

public class k extends MethodChannel {

    public k(BinaryMessenger messenger, String name) {
        super(messenger, name);
    }

    public k(BinaryMessenger messenger, String name, MethodCodec codec) {
        super(messenger, name, codec);
    }

    /** invokeMethod without a reply. */
    public void a(String method, Object arguments) {
        invokeMethod(method, arguments);
    }

    /** invokeMethod. */
    public void a(String method, Object arguments, d_2 callback) {
        invokeMethod(method, arguments, d_2.wrap(callback));
    }

    /** Reply to one call. */
    public interface d {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface d_2 extends d {
        static d_2 of(d r) {
            if (r == null || r instanceof d_2) {
                return (d_2) r;
            }
            return new d_2() {
                @Override
                public void success(Object result) {
                    r.success(result);
                }

                @Override
                public void error(String code, String message, Object details) {
                    r.error(code, message, details);
                }

                @Override
                public void notImplemented() {
                    r.notImplemented();
                }
            };
        }

        static MethodChannel.Result wrap(d r) {
            return MethodChannel.Result.of(r);
        }
    }

    /** Handler of incoming calls. */
    public interface c {
        void onMethodCall(j call, d result);
    }

    public interface c_2 extends c {
        void onMethodCall(j call, d_2 result);

        @Override
        default void onMethodCall(j call, d result) {
            onMethodCall(call, d_2.of(result));
        }
    }
}
