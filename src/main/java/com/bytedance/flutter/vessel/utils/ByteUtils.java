package com.bytedance.flutter.vessel.utils;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Turns a payload from the Dart side into bytes. Payloads arrive as byte arrays, as lists of
 * numbers (Gson gives Doubles, the standard codec Integers), as Gson arrays, or as text: a
 * "base64:" prefix marks Base64, any other text is taken as UTF-8.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static byte[] toArray(Object data) {
        if (data == null) {
            return null;
        }
        if (data instanceof byte[]) {
            return (byte[]) data;
        }
        if (data instanceof int[]) {
            int[] ints = (int[]) data;
            byte[] bytes = new byte[ints.length];
            for (int i = 0; i < ints.length; i++) {
                bytes[i] = (byte) ints[i];
            }
            return bytes;
        }
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            byte[] bytes = new byte[list.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = ((Number) list.get(i)).byteValue();
            }
            return bytes;
        }
        if (data instanceof JsonArray) {
            JsonArray array = (JsonArray) data;
            byte[] bytes = new byte[array.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = array.get(i).getAsByte();
            }
            return bytes;
        }
        if (data instanceof JsonElement && ((JsonElement) data).isJsonPrimitive()) {
            data = ((JsonElement) data).getAsString();
        }
        if (data instanceof String) {
            String text = (String) data;
            if (text.startsWith("base64:")) {
                return Base64.decode(text.substring("base64:".length()), Base64.DEFAULT);
            }
            return text.getBytes(StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("not a byte payload: " + data.getClass().getName());
    }
}
