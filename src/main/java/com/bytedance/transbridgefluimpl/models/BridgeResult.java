/*
 * Holds one immutable bridge answer: a code, a message and a JSON payload. Static factories fix
 * the code for each case. The success factory replaces a null payload with JsonNull, and the error
 * and not-implemented factories always use JsonNull. The Single-returning factories wrap the same
 * results for callers that answer reactively. toMap turns the payload into plain Java objects,
 * putting a payload that is not an object under "data".
 */
package com.bytedance.transbridgefluimpl.models;

import com.bytedance.transbridge.core.IBridgeResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import io.reactivex.Single;

/**
 * The answer of one bridge call: code 1 with a JSON payload, code 0 with an error message, or -2
 * when no method answers to the name.
 */
public class BridgeResult implements IBridgeResult {

    /**
     * Used by toMap for both the object case and the non-object case.
     */
    private static final Gson GSON = new Gson();

    private final int code;
    private final String message;
    private final JsonElement data;

    public BridgeResult(int code, String message, JsonElement data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static BridgeResult createSuccessBridgeResult(JsonElement data) {
        // A null payload becomes JsonNull, so toJson on a success built here never returns null.
        return new BridgeResult(CODE_SUCCESS, "success", data == null ? JsonNull.INSTANCE : data);
    }

    public static BridgeResult createErrorBridgeResult(String message) {
        return new BridgeResult(CODE_ERROR, message, JsonNull.INSTANCE);
    }

    /** An error named by the throwable's message, or by the throwable itself when it has none. */
    public static BridgeResult createErrorBridgeResult(Throwable throwable) {
        // A null throwable gives "unknown error". A throwable without a message falls back to its
        // toString, so new IllegalStateException() gives "java.lang.IllegalStateException".
        String message = throwable == null ? "unknown error" : throwable.getMessage();
        return createErrorBridgeResult(message != null ? message : String.valueOf(throwable));
    }

    public static BridgeResult createNotImplementedBridgeResult(String method) {
        // Keeps the full called name in the message so the caller sees which name missed.
        return new BridgeResult(CODE_NOT_IMPLEMENTED, "method not implemented: " + method, JsonNull.INSTANCE);
    }

    public static Single<IBridgeResult> createSingleSuccessBridgeResult(JsonElement data) {
        return Single.<IBridgeResult>just(createSuccessBridgeResult(data));
    }

    public static Single<IBridgeResult> createSingleErrorBridgeResult(String message) {
        return Single.<IBridgeResult>just(createErrorBridgeResult(message));
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String message() {
        return message;
    }

    @Override
    public Set<ResultType> type() {
        // Builds a fresh read-only set on each call, so callers cannot change what type() reports.
        return Collections.unmodifiableSet(EnumSet.of(ResultType.JSON));
    }

    @Override
    public JsonElement toJson() {
        return data;
    }

    /** The payload as a map; a payload that is not an object is put under "data". */
    @Override
    public Map<String, Object> toMap() {
        if (data != null && data.isJsonObject()) {
            // An object payload maps key by key. Gson reads untyped numbers as Double, so {"n":1}
            // gives n = 1.0.
            return GSON.fromJson(data, new TypeToken<Map<String, Object>>() {
            }.getType());
        }
        Map<String, Object> map = new HashMap<>();
        // Arrays and primitives go under "data", so [1,2] gives {data=[1.0, 2.0]}. JsonNull or a
        // null payload gives {data=null}, so the map is never empty.
        map.put("data", data == null || data.isJsonNull() ? null : GSON.fromJson(data, Object.class));
        return map;
    }

    @Override
    public String toString() {
        return "BridgeResult{code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
