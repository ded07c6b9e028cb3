package com.bytedance.flutter.vessel.host.api;

import android.content.Context;

import java.util.Map;

/**
 * Opens a schema (URL) or an app by package name for the Dart side.
 */
public interface IHostRouteService {
    /** @return whether something was opened */
    boolean handleSchema(Context context, String schemaOrPackage, Map<String, Object> extras);
}
