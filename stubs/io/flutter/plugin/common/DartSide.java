/* Stand-in for the Flutter engine (not the engine): plays the Dart side of every channel.
 *
 * - Each engine (FlutterNativeView / FlutterEngine) owns a DartSide.Messenger; handlers that the
 *   native code sets for a channel are kept there.
 * - invokeJson(channel, method, json) / invoke(channel, method, args): the Dart side calls a method
 *   channel; JSON arguments become Map/List/String/Integer/Long/Double/Boolean/null, and
 *   {"$bytes": "text"} or {"$base64": "..."} become byte[] (Dart's Uint8List). The call is encoded with
 *   that channel's own MethodCodec, handed to the handler as bytes, and the reply envelope is
 *   decoded with the same codec into the returned Reply (success value, error, or notImplemented).
 *   The handler runs on the main looper (inline when called there, else posted), and may answer
 *   later from any thread; Reply.isDone() tells when it has.
 * - Messages from native code to Dart (invokeMethod, events, lifecycle) are printed, kept in
 *   SENT, and answered as Dart with no handler would: null, i.e. notImplemented.
 */
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DartSide {

    /** Every message native code sent to Dart, as "channel: decoded message". */
    public static final List<String> SENT = new CopyOnWriteArrayList<>();
    /** Whether SENT lines are also printed to standard output. */
    public static volatile boolean print = true;

    private static final List<WeakReference<Messenger>> ENGINES = new CopyOnWriteArrayList<>();

    private DartSide() {
    }

    /** The answer to one Dart-side call. */
    public static final class Reply {
        public final String channel;
        public final String method;
        private volatile boolean done;
        /** "success", "error" or "notImplemented" once done. */
        public volatile String kind;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        Reply(String channel, String method) {
            this.channel = channel;
            this.method = method;
        }

        public boolean isDone() {
            return done;
        }

        synchronized void finish(String kind, Object value, String code, String message, Object details) {
            this.kind = kind;
            this.value = value;
            this.errorCode = code;
            this.errorMessage = message;
            this.errorDetails = details;
            this.done = true;
            notifyAll();
        }

        /** Waits (off the main thread) until the reply arrives or the time is up. */
        public synchronized boolean await(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!done && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return done;
        }

        @Override
        public String toString() {
            if (!done) {
                return "pending";
            } else if ("success".equals(kind)) {
                return "success " + toJson(value);
            } else if ("error".equals(kind)) {
                return "error " + errorCode + " " + errorMessage + (errorDetails == null ? "" : " " + toJson(errorDetails));
            }
            return kind;
        }
    }

    /** The message hub of one engine. */
    public static class Messenger implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        private final String label;

        public Messenger(String label) {
            this.label = label;
            ENGINES.add(new WeakReference<>(this));
        }

        /** Removes this engine from the Dart side's view; its handlers are dropped. */
        public void dispose() {
            handlers.clear();
            for (WeakReference<Messenger> ref : ENGINES) {
                if (ref.get() == null || ref.get() == this) {
                    ENGINES.remove(ref);
                }
            }
        }

        public boolean hasHandler(String channel) {
            return handlers.containsKey(channel);
        }

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            String line = channel + ": " + describe(channel, readable(message));
            SENT.add(line);
            if (print) {
                System.out.println("[flutter -> dart] " + line);
            }
            if (callback != null) {
                callback.reply(null);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        BinaryMessageHandler handler(String channel) {
            return handlers.get(channel);
        }

        @Override
        public String toString() {
            return "DartSide.Messenger(" + label + ")";
        }
    }

    /** The newest live engine that has a handler for the channel, else the newest engine. */
    public static Messenger engineFor(String channel) {
        Messenger newest = null;
        for (int i = ENGINES.size() - 1; i >= 0; i--) {
            Messenger m = ENGINES.get(i).get();
            if (m == null) {
                continue;
            }
            if (m.hasHandler(channel)) {
                return m;
            }
            if (newest == null) {
                newest = m;
            }
        }
        return newest;
    }

    /** The channel names that currently have a handler in any live engine. */
    public static List<String> channels() {
        List<String> names = new ArrayList<>();
        for (WeakReference<Messenger> ref : ENGINES) {
            Messenger m = ref.get();
            if (m != null) {
                for (String name : m.handlers.keySet()) {
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    /** The Dart side calls method on channel with arguments given as JSON text (null/empty = none). */
    public static Reply invokeJson(String channel, String method, String jsonArguments) {
        return invoke(channel, method, jsonArguments == null || jsonArguments.trim().isEmpty()
                ? null : fromJson(jsonArguments));
    }

    /** The Dart side calls method on channel with arguments (Map/List/String/numbers/Boolean/null). */
    public static Reply invoke(final String channel, final String method, final Object arguments) {
        final Reply reply = new Reply(channel, method);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                deliver(reply, channel, method, arguments);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
        return reply;
    }

    private static void deliver(final Reply reply, String channel, String method, Object arguments) {
        Messenger engine = engineFor(channel);
        BinaryMessenger.BinaryMessageHandler handler = engine == null ? null : engine.handler(channel);
        if (handler == null) {
            reply.finish("notImplemented", null, null, null, null);
            return;
        }
        final MethodCodec codec = handler instanceof MethodChannel.IncomingMethodCallHandler
                ? ((MethodChannel.IncomingMethodCallHandler) handler).codec() : StandardMethodCodec.INSTANCE;
        ByteBuffer message = readable(codec.encodeMethodCall(new MethodCall(method, arguments)));
        try {
            handler.onMessage(message, new BinaryMessenger.BinaryReply() {
                @Override
                public void reply(ByteBuffer envelope) {
                    if (reply.isDone()) {
                        return;
                    }
                    if (envelope == null) {
                        reply.finish("notImplemented", null, null, null, null);
                        return;
                    }
                    try {
                        reply.finish("success", codec.decodeEnvelope(readable(envelope)), null, null, null);
                    } catch (FlutterException e) {
                        reply.finish("error", null, e.code, e.getMessage(), e.details);
                    } catch (RuntimeException e) {
                        reply.finish("error", null, "decode", String.valueOf(e), null);
                    }
                }
            });
        } catch (RuntimeException e) {
            // an exception escaping the handler reaches Dart as a PlatformException
            reply.finish("error", null, "error", String.valueOf(e), null);
        }
    }

    /**
     * A codec's output as the engine sends it: the bytes before position() (a buffer left at
     * position 0 is taken whole), as a new buffer at position 0.
     */
    public static ByteBuffer readable(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer dup = buffer.duplicate();
        if (dup.position() != 0) {
            dup.flip();
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(dup.remaining());
        copy.put(dup);
        copy.flip();
        return copy;
    }

    private static String describe(String channel, ByteBuffer message) {
        if (message == null) {
            return "null";
        }
        try {
            return String.valueOf(StandardMethodCodec.INSTANCE.decodeMethodCall(message.duplicate()));
        } catch (RuntimeException ignored) {
            // not a standard method call
        }
        try {
            Object envelope = StandardMethodCodec.INSTANCE.decodeEnvelope(message.duplicate());
            return "event " + toJson(envelope);
        } catch (FlutterException e) {
            return "error event " + e.code + " " + e.getMessage();
        } catch (RuntimeException ignored) {
            // not a standard envelope
        }
        try {
            return String.valueOf(StandardMessageCodec.INSTANCE.decodeMessage(message.duplicate()));
        } catch (RuntimeException ignored) {
            // not a standard message
        }
        String text = StringCodec.INSTANCE.decodeMessage(message.duplicate());
        return text.replaceAll("[\\x00-\\x08]", "");
    }

    /** JSON text to Map / List / String / Integer / Long / Double / Boolean / null. */
    public static Object fromJson(String json) {
        try {
            return plain(new JSONTokener(json.trim()).nextValue());
        } catch (Exception e) {
            throw new IllegalArgumentException("bad JSON: " + json, e);
        }
    }

    private static Object plain(Object v) throws Exception {
        if (v == null || v == JSONObject.NULL) {
            return null;
        } else if (v instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) v;
            // Dart bytes (Uint8List) have no JSON form: {"$bytes": "utf-8 text"} or {"$base64": "..."}
            if (o.length() == 1 && o.has("$bytes")) {
                return o.getString("$bytes").getBytes("UTF-8");
            } else if (o.length() == 1 && o.has("$base64")) {
                return android.util.Base64.decode(o.getString("$base64"), android.util.Base64.DEFAULT);
            }
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, plain(o.get(key)));
            }
            return map;
        } else if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                list.add(plain(a.get(i)));
            }
            return list;
        }
        return v;
    }

    /** A value (maps, lists, arrays, JSON and Gson trees, scalars) as JSON text, for printing. */
    public static String toJson(Object value) {
        try {
            Object w = JSONObject.wrap(value instanceof byte[] ? new String((byte[]) value, "UTF-8") : value);
            if (w == null) {
                return String.valueOf(value);
            }
            if (w instanceof JSONObject || w instanceof JSONArray) {
                return w.toString();
            }
            if (w == JSONObject.NULL) {
                return "null";
            }
            if (w instanceof String) {
                return JSONObject.quote((String) w);
            }
            return String.valueOf(w);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }
}
