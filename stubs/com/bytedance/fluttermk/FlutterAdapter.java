/*
 * Stand-in for the fluttermk SDK's FlutterAdapter: makes method channels for a view.
 */
package com.bytedance.fluttermk;

import android.view.View;

public interface FlutterAdapter {
    MethodChannelMk createMethodChannel(String channelName, View view);
}
