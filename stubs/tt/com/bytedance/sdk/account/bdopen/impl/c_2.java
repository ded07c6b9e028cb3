/* Stand-in for the Toutiao open-login SDK (not the SDK): the app's client key (config). */
package tt.com.bytedance.sdk.account.bdopen.impl;

public class c_2 {
    public final String a;

    public c_2(String clientKey) {
        this.a = clientKey;
    }
}
