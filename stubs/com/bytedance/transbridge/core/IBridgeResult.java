/*
 * Stand-in for the transbridge SDK's IBridgeResult (the answer of one bridge call): a code
 * (1 success, 0 error, -2 not implemented), a message and the payload as JSON or as a map.
 */
package com.bytedance.transbridge.core;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

public interface IBridgeResult {

    int CODE_SUCCESS = 1;
    int CODE_ERROR = 0;
    int CODE_NOT_IMPLEMENTED = -2;

    /** The forms the payload can be read in. */
    enum ResultType {
        JSON, MAP
    }

    int code();

    String message();

    Set<ResultType> type();

    JsonElement toJson();

    Map<String, Object> toMap();
}
