/*
 * Holds a fixed code, message and data triple and renders it as JSON under the keys "code", "msg"
 * and "data". Success results carry the message "success"; error results carry no data.
 */
package com.bytedance.sdk.bridge.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bridge method's answer: code 1 success with data, 0 error with a message.
 */
public class BridgeResult {
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_ERROR = 0;

    private final int mCode;
    private final String mMessage;
    private final JSONObject mData;

    public BridgeResult(int code, String message, JSONObject data) {
        mCode = code;
        mMessage = message;
        mData = data;
    }

    public static BridgeResult createSuccessResult(JSONObject data) {
        return new BridgeResult(CODE_SUCCESS, "success", data);
    }

    public static BridgeResult createSuccessResult() {
        // Success with null data, which toJSON still renders as an empty object.
        return createSuccessResult(null);
    }

    public static BridgeResult createErrorResult(String message) {
        return new BridgeResult(CODE_ERROR, message, null);
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public JSONObject getData() {
        return mData;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", mCode);
            json.put("msg", mMessage);
            // The "data" key is always present. With org.json, putting a null message removes the
            // key, so createErrorResult(null) renders without "msg".
            json.put("data", mData == null ? new JSONObject() : mData);
        } catch (JSONException e) {
            // plain values
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
