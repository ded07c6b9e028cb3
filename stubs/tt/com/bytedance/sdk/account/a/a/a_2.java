/* Stand-in for the Toutiao open-login SDK (not the SDK): the caller's entry-activity callbacks. */
package tt.com.bytedance.sdk.account.a.a;

import android.content.Intent;

import tt.com.bytedance.sdk.account.a.c.b_2;

public interface a_2 {
    void onReq(tt.com.bytedance.sdk.account.a.c.a_2 req);

    void onResp(b_2 resp);

    void onErrorIntent(Intent intent);
}
