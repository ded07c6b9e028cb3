/* Stand-in for the Flutter engine (not the engine): a named channel of method calls between this
 * code and the Dart side. Calls and replies pass through the channel's MethodCodec both ways.
 * Calls from native code to Dart are answered by io.flutter.plugin.common.DartSide. */
package io.flutter.plugin.common;

import android.util.Log;

import io.flutter.plugin.a.j;
import io.flutter.plugin.a.k;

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

    /** Any of k.c, k.c_2 or MethodCallHandler; null removes the handler. */
    public void setMethodCallHandler(k.c handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingMethodCallHandler(handler));
    }

    /** Reply to one call; also the short names k.d and k.d_2. */
    public interface Result extends k.d_2 {
        static Result of(k.d r) {
            if (r == null || r instanceof Result) {
                return (Result) r;
            }
            return new Result() {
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
    }

    /** Handler of incoming calls; also the short names k.c and k.c_2. */
    public interface MethodCallHandler extends k.c_2 {
        void onMethodCall(MethodCall call, Result result);

        @Override
        default void onMethodCall(j call, k.d_2 result) {
            onMethodCall(MethodCall.of(call), Result.of(result));
        }
    }

    private abstract static class ReplyOnce implements Result {
        abstract boolean isDone();
    }

    /** The messenger-side handler: decodes the call, runs the handler, encodes its one reply. */
    final class IncomingMethodCallHandler implements BinaryMessenger.BinaryMessageHandler {
        private final k.c handler;

        IncomingMethodCallHandler(k.c handler) {
            this.handler = handler;
        }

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
                if (handler instanceof MethodCallHandler) {
                    ((MethodCallHandler) handler).onMethodCall(call, result);
                } else if (handler instanceof k.c_2) {
                    ((k.c_2) handler).onMethodCall(call, result);
                } else {
                    handler.onMethodCall(call, (k.d) result);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to handle method call " + name + "." + call.method, e);
                if (!result.isDone()) {
                    result.error("error", e.getMessage(), null);
                }
            }
        }
    }
}
