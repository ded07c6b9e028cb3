/*
 * Contract for receiving an ApplogParam through two separate event methods.
 */
package com.valneren.flutter.applogprotocol;

public interface AppLogProtocol {
    void onEvent(ApplogParam param);

    void onEventV3(ApplogParam param);
}
