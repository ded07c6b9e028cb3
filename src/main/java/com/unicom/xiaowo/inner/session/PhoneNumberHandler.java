/*
 * Parses the phone-number HTTP response on the given looper. A usable number from the one_key_reg
 * object is stored in the SDK and in preferences, cached order data is reset, and the order-state
 * check follows. Every other outcome, including HTTP failure and malformed JSON, falls back to
 * FlowServiceApi.requestPhoneNumByNetInfo with the same callback.
 */
package com.unicom.xiaowo.inner.session;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.unicom.xiaowo.inner.ipflow.http.TextResponseHandler;
import com.unicom.xiaowo.inner.ipflow.interfaces.ActionCallback;
import com.unicom.xiaowo.inner.ipflow.api.FlowServiceApi;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class PhoneNumberHandler extends TextResponseHandler
{
  final IpFlowSdk sdk;
  final ActionCallback callback;
  final long startTime;

  PhoneNumberHandler(IpFlowSdk sdk, Looper looper, ActionCallback callback, long startTime)
  {
    super(looper);
    this.sdk = sdk;
    this.callback = callback;
    this.startTime = startTime;
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, String body)
  {
    try
    {
      JSONObject oneKeyReg = new JSONObject(body).optJSONObject("one_key_reg");
      // err_cd must be absent or empty; getString throws when user_acct is missing, which lands in
      // the JSONException fallback.
      if ((oneKeyReg != null) && (TextUtils.isEmpty(oneKeyReg.optString("err_cd"))))
      {
        if (!TextUtils.isEmpty(oneKeyReg.getString("user_acct")))
        {
          this.sdk.phoneNumber = oneKeyReg.getString("user_acct");
          Logger2.debug("PhoneNumber:" + this.sdk.phoneNumber);
          // Only exactly 11 characters are accepted; a 10-character account falls through to the
          // fallback even though phoneNumber has already been assigned.
          if (this.sdk.phoneNumber.length() == 11)
          {
            this.sdk.finishWithResult(9998, "获取手机号码成功，并缓存手机号码：" + this.sdk.phoneNumber, false, -1, null, this.startTime);
            this.sdk.prefs.setPhoneNumNotEncry(this.sdk.phoneNumber);
            // Saves a plain copy and a copy produced by decryptString from the plain number.
            this.sdk.prefs.setPhoneNumEncry(this.sdk.decryptString(this.sdk.context, this.sdk.phoneNumber));
            // Clears the order and can-order caches and sets their save times to 0, so no order
            // data saved for an earlier number stays cached.
            this.sdk.prefs.setFlowOrder("");
            this.sdk.prefs.setFlowOrderSaveTime(0L);
            this.sdk.prefs.setCanOrderInfo("");
            this.sdk.prefs.setCanOrderInfoSaveTime(0L);
            this.sdk.ensureOrderState(this.startTime);
            return;
          }
        }
      }
      // no usable number from the response: fall back to the network-info lookup
      FlowServiceApi.requestPhoneNumByNetInfo(this.sdk.context, this.callback);
    }
    catch (JSONException e)
    {
      Log.e("IpFlowSys", "getPhoneNumber catch JSONException e:" + e.getMessage());
      FlowServiceApi.requestPhoneNumByNetInfo(this.sdk.context, this.callback);
    }
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, String body, Throwable error)
  {
    FlowServiceApi.requestPhoneNumByNetInfo(this.sdk.context, this.callback);
  }
}
