/*
 * Implements the host UI service with plain Android Toasts. It suppresses a repeat of the same
 * message within 2500 ms of the last show or hide. It keeps the most recent toast so it can be
 * cancelled. The loading indicator methods do nothing.
 */
package com.bytedance.flutter.vessel.host.impl;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.bytedance.flutter.vessel.host.api.IHostUIService;
import com.google.gson.JsonObject;

public class DefaultUIImpl implements IHostUIService {

    private final int SHOW_INTERVAL = 2500;
    private final int SLOW_DURATION = 2000;
    private String lastStr = null;
    private long lastToastTime = 0;
    private Toast toast = null;

    @Override
    public void showToast(Context context, String message, int duration, JsonObject extra) {
      // 2500ms间隔内重复内容不再显示
      if (TextUtils.equals(message, lastStr) && (SystemClock.uptimeMillis() - lastToastTime) < SHOW_INTERVAL) {
        return;
      }
      // A duration up to 2000 ms maps to LENGTH_SHORT and longer ones to LENGTH_LONG. For example,
      // 2000 is short and 2001 is long.
      int durationType = duration <= SLOW_DURATION ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
      toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
      toast.setText(message);
      toast.setDuration(durationType);
      toast.show();

      lastStr = message;
      lastToastTime = SystemClock.uptimeMillis();
    }

    @Override
    public void hideToast(Context context, JsonObject extra) {
      if (toast == null) {
        return;
      }

      toast.cancel();
      // Hiding also restarts the repeat window, so showing the same message again within 2500 ms
      // is skipped.
      lastToastTime = SystemClock.uptimeMillis();
    }

    @Override
    public void showLoading(Context context, JsonObject extra) {

    }

    @Override
    public void hideLoading(Context context, JsonObject extra) {
    }
}
