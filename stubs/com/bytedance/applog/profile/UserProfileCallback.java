/* Stand-in for the analytics SDK's profile upload callback. */
package com.bytedance.applog.profile;

public interface UserProfileCallback {
    void onSuccess();

    void onFail(int code);
}
