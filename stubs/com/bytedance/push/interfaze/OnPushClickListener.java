/* Stand-in for the push SDK's click listener. */
package com.bytedance.push.interfaze;

import android.content.Context;

import com.bytedance.push.PushBody;

public interface OnPushClickListener {
    Void onClickPush(Context context, int pushType, PushBody body);
}
