package com.valneren.flutter.commonprotocol;

import java.util.Map;

/**
 * The one answer of a protocol call; the plugins pass the map on to the Dart side unchanged.
 */
public interface ExecutionResult {
    void onResult(Map map);
}
