/* Stand-in for the Toutiao open-login SDK (not the SDK): a request (BaseReq); d = caller entry
 * activity, e = state. */
package tt.com.bytedance.sdk.account.a.c;

public abstract class a_2 {
    public String d;
    public String e;

    /** The request type. */
    public abstract int a();
}
