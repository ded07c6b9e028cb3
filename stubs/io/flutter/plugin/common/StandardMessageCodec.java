/* Stand-in for the Flutter engine (not the engine): a binary codec for null, booleans, numbers,
 * strings, byte/int/long/double arrays, lists and maps. One tag byte per value; lengths and numbers
 * in native byte order. Subclasses may add types through writeValue/readValueOfType. */
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte BIGINT = 5;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 7;
    private static final byte BYTE_ARRAY = 8;
    private static final byte INT_ARRAY = 9;
    private static final byte LONG_ARRAY = 10;
    private static final byte DOUBLE_ARRAY = 11;
    private static final byte LIST = 12;
    private static final byte MAP = 13;
    private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.toByteArray());
        return buffer;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.order(ByteOrder.nativeOrder());
        Object value = readValue(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    protected static void writeInt(ByteArrayOutputStream stream, int v) {
        for (int i = 0; i < 4; i++) {
            int shift = LITTLE_ENDIAN ? 8 * i : 8 * (3 - i);
            stream.write((v >>> shift) & 0xff);
        }
    }

    protected static void writeLong(ByteArrayOutputStream stream, long v) {
        for (int i = 0; i < 8; i++) {
            int shift = LITTLE_ENDIAN ? 8 * i : 8 * (7 - i);
            stream.write((int) (v >>> shift) & 0xff);
        }
    }

    protected static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
        // Lengths here are always a fixed four-byte int; Flutter's StandardMessageCodec writes
        // sizes in a variable form (one byte below 254, else a marker byte followed by two or four
        // bytes), so bytes from this stub do not match the engine's.
        writeInt(stream, bytes.length);
        stream.write(bytes, 0, bytes.length);
    }

    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            stream.write(INT);
            writeInt(stream, ((Number) value).intValue());
        } else if (value instanceof Long) {
            stream.write(LONG);
            writeLong(stream, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            // No padding is written before a double or before array elements; Flutter's codec
            // aligns doubles and long/double arrays to 8 bytes and int arrays to 4.
            stream.write(DOUBLE);
            writeLong(stream, Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof BigInteger) {
            stream.write(BIGINT);
            writeBytes(stream, ((BigInteger) value).toString(16).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof CharSequence) {
            stream.write(STRING);
            writeBytes(stream, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(BYTE_ARRAY);
            writeBytes(stream, (byte[]) value);
        } else if (value instanceof int[]) {
            stream.write(INT_ARRAY);
            int[] a = (int[]) value;
            writeInt(stream, a.length);
            for (int v : a) {
                writeInt(stream, v);
            }
        } else if (value instanceof long[]) {
            stream.write(LONG_ARRAY);
            long[] a = (long[]) value;
            writeInt(stream, a.length);
            for (long v : a) {
                writeLong(stream, v);
            }
        } else if (value instanceof double[]) {
            stream.write(DOUBLE_ARRAY);
            double[] a = (double[]) value;
            writeInt(stream, a.length);
            for (double v : a) {
                writeLong(stream, Double.doubleToLongBits(v));
            }
        } else if (value instanceof List) {
            stream.write(LIST);
            List<?> list = (List<?>) value;
            writeInt(stream, list.size());
            for (Object o : list) {
                writeValue(stream, o);
            }
        } else if (value instanceof Map) {
            stream.write(MAP);
            Map<?, ?> map = (Map<?, ?>) value;
            writeInt(stream, map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeValue(stream, e.getKey());
                writeValue(stream, e.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value + " (" + value.getClass().getName() + ")");
        }
    }

    protected final Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return readValueOfType(buffer.get(), buffer);
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        // Reads a fixed four-byte length and skips no alignment padding, matching this stub's
        // writer rather than Flutter's variable-size, aligned format.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return bytes;
    }

    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case BIGINT:
                return new BigInteger(new String(readBytes(buffer), StandardCharsets.UTF_8), 16);
            case DOUBLE:
                return buffer.getDouble();
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTE_ARRAY:
                return readBytes(buffer);
            case INT_ARRAY: {
                int[] a = new int[buffer.getInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = buffer.getInt();
                }
                return a;
            }
            case LONG_ARRAY: {
                long[] a = new long[buffer.getInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = buffer.getLong();
                }
                return a;
            }
            case DOUBLE_ARRAY: {
                double[] a = new double[buffer.getInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = buffer.getDouble();
                }
                return a;
            }
            case LIST: {
                int n = buffer.getInt();
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int n = buffer.getInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: type " + type);
        }
    }
}
