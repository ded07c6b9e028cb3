/* Stand-in for the Flutter engine (not the engine): a named channel of method calls between this
 * code and the Dart side. Calls and replies pass through the channel's MethodCodec both ways.
 * Calls from native code to Dart are answered by io.flutter.plugin.common.DartSide. */
package io.flutter.plugin.common;

import android.util.Log;

import java.nio.ByteBuffer;

public class MethodChannel {
    private static final String TAG = "MethodChannel";
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        // Null arguments throw here, while the real constructor does not throw for them.
        if (messenger == null || name == null || codec == null) {
            throw new IllegalArgumentException("messenger, name and codec are required");
        }
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public String getName() {
        return name;
    }

    public MethodCodec getCodec() {
        return codec;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, final Result callback) {
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : new BinaryMessenger.BinaryReply() {
                    @Override
                    public void reply(ByteBuffer reply) {
                        if (reply == null) {
                            callback.notImplemented();
                            return;
                        }
                        try {
                            callback.success(codec.decodeEnvelope(reply));
                        } catch (FlutterException e) {
                            callback.error(e.code, e.getMessage(), e.details);
                        }
                    }
                });
    }

    /** null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingMethodCallHandler(handler));
    }

    /** Reply to one call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** Handler of incoming calls. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private abstract static class ReplyOnce implements Result {
        abstract boolean isDone();
    }

    /** The messenger-side handler: decodes the call, runs the handler, encodes its one reply. */
    final class IncomingMethodCallHandler implements BinaryMessenger.BinaryMessageHandler {
        private final MethodCallHandler handler;

        IncomingMethodCallHandler(MethodCallHandler handler) {
            this.handler = handler;
        }

        /**
         * The real class has no such accessor; DartSide uses it to encode its calls with this
         * channel's codec.
         */
        MethodCodec codec() {
            return codec;
        }

        @Override
        public void onMessage(ByteBuffer message, final BinaryMessenger.BinaryReply reply) {
            final MethodCall call = codec.decodeMethodCall(message);
            final ReplyOnce result = new ReplyOnce() {
                private boolean done;

                private synchronized boolean first() {
                    if (done) {
                        // as the engine does: one call, one reply
                        throw new IllegalStateException("Reply already submitted");
                    }
                    done = true;
                    return true;
                }

                synchronized boolean isDone() {
                    return done;
                }

                @Override
                public void success(Object value) {
                    if (first()) {
                        reply.reply(codec.encodeSuccessEnvelope(value));
                    }
                }

                @Override
                public void error(String code, String msg, Object details) {
                    if (first()) {
                        reply.reply(codec.encodeErrorEnvelope(code, msg, details));
                    }
                }

                @Override
                public void notImplemented() {
                    if (first()) {
                        reply.reply(null);
                    }
                }
            };
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to handle method call " + name + "." + call.method, e);
                // This stub skips the error reply when the handler already answered and sends no
                // stack trace, while the real class replies with an error envelope that carries
                // the stack trace.
                if (!result.isDone()) {
                    result.error("error", e.getMessage(), null);
                }
            }
        }
    }
}
