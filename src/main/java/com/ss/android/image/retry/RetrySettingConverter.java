/*
 * Turns a JSON settings string into a RetrySettingModel for the settings framework. Integer flags
 * equal to 1 become true, and the two timeout arrays become integer lists. If the string fails to
 * parse or either array is absent, the default model from DefaultRetrySettingModel is returned
 * instead.
 */
package com.ss.android.image.retry;

import com.bytedance.news.common.settings.api.annotation.ITypeConverter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrySettingConverter implements ITypeConverter<RetrySettingModel> {

    @Override
    public RetrySettingModel to(String value) {
        RetrySettingModel model = new RetrySettingModel();        
        JSONObject settingJson = null;
        try {
            settingJson = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 解出来的是JSON
        if (settingJson != null) {
            // optInt gives 0 for a missing or non-numeric key, so absent flags read as false; only
            // exactly 1 turns a flag on, e.g. 2 stays false.
            model.open = settingJson.optInt("use_dynamic_strategy") == 1;
            model.connectTimeOuts = getListByJSON(settingJson, "retry_connect_timeout");
            model.readTimeOuts = getListByJSON(settingJson, "retry_read_timeout");
            model.repeatRequestOpen = settingJson.optInt("repeat_request_open") == 1;
            model.enableMd5Verify = settingJson.optInt("md5_verify_enable") == 1;
            // A missing array here discards the flags just read and falls through to the defaults.
            if (model.connectTimeOuts != null && model.readTimeOuts != null) {
                return model;
            }
        }
        return new DefaultRetrySettingModel().create();
    }

    private ArrayList<Integer> getListByJSON(JSONObject jsonObject, String key) {
        JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray != null) {
            int length = jsonArray.length();
            ArrayList<Integer> arrayList = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                try {
                    arrayList.add(jsonArray.getInt(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Stops at the first non-integer entry, keeping only earlier values, e.g.
                    // [3000, "x", 5000] gives [3000].
                    break;
                }
            }
            return arrayList;
        }
        return null;
    }

    /**
     * 和 to/value 是反向的过程，未实现
     *
     * @param settingModel 配置model
     * @return 始终为 null
     */
    @Override
    public String from(RetrySettingModel settingModel) {
        return null;
    }
}
