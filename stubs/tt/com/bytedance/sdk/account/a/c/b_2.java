/* Stand-in for the Toutiao open-login SDK (not the SDK): a response (BaseResp); field a = error
 * code (0 ok, -2 cancelled), field b = error message; a() = cancelled, b() = success. */
package tt.com.bytedance.sdk.account.a.c;

public abstract class b_2 {
    public int a;
    public String b;

    public boolean a() {
        return a == -2;
    }

    public boolean b() {
        return a == 0;
    }

    /** The response type. */
    public abstract int c();
}
