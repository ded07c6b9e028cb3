/*
 * Plain mutable holder for image retry settings, filled either by RetrySettingConverter or by
 * DefaultRetrySettingModel.
 */
package com.ss.android.image.retry;

import java.util.ArrayList;

public class RetrySettingModel {
    public boolean open;
    public ArrayList<Integer> connectTimeOuts;
    public ArrayList<Integer> readTimeOuts;
    public boolean repeatRequestOpen; // 是否开启连续重试
    public boolean enableMd5Verify; // 是否启用Md5校验
}
