/*
 * Stand-in for the in-house utility library's ICustomToast: something (an activity) that can show
 * its own toast popup, with or without an icon, for a given time.
 */
package com.bytedance.common.utility;

public interface ICustomToast {
    void showCustomToast(String text);

    void showCustomLongToast(int imgResId, String text);

    void showCustomToast(String text, int drawableId, int duration);

    void showCustomToast(int imgResId, String text);

    void showCustomToast(int imgResId, String text, int drawableId, int duration);

    void dismissCustomToast();
}
