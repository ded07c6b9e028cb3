/*
 * Supplies the fallback retry settings: dynamic strategy off, three connect and three read
 * timeouts, consecutive requests on and MD5 checks off. RetrySettingConverter also returns this
 * model whenever parsing fails or a timeout array is absent.
 */
package com.ss.android.image.retry;

import com.bytedance.news.common.settings.api.annotation.IDefaultValueProvider;

import java.util.ArrayList;

public class DefaultRetrySettingModel implements IDefaultValueProvider<RetrySettingModel> {

    @Override
    public RetrySettingModel create() {
        RetrySettingModel model = new RetrySettingModel();
        model.open = false;
        ArrayList<Integer> list = new ArrayList<>(3);
        list.add(3000);
        list.add(5000);
        list.add(15000);
        model.connectTimeOuts = list;
        ArrayList<Integer> list2 = new ArrayList<>(3);
        list2.add(5000);
        list2.add(5000);
        list2.add(15000);
        model.readTimeOuts = list2;
        model.repeatRequestOpen = true;//默认使用连续请求
        model.enableMd5Verify = false;
        return model;
    }
}
