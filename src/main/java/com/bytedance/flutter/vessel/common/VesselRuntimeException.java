package com.bytedance.flutter.vessel.common;

/**
 * A vessel failure whose message is what the Dart side is told.
 */
public class VesselRuntimeException extends RuntimeException {
    public VesselRuntimeException(String message) {
        super(message);
    }

    public VesselRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
