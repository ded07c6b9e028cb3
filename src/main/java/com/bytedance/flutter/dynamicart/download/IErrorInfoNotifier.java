/*
 * Receives readable error text, such as download or MD5 failures.
 */
package com.bytedance.flutter.dynamicart.download;

import android.support.annotation.MainThread;

public interface IErrorInfoNotifier {

    @MainThread
    void onErrorInfo(String errorinfo);

}
