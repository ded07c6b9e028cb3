/* Stand-in for the Toutiao open-login SDK (not the SDK): the authorization request (a_2: j = scope)
 * and response (b_2: d = auth code, e = state), type 1. */
package tt.com.bytedance.sdk.account.a.c;

public final class c_2 {
    public static final int TYPE = 1;

    private c_2() {
    }

    public static class a_2 extends tt.com.bytedance.sdk.account.a.c.a_2 {
        public String j;

        @Override
        public int a() {
            return TYPE;
        }
    }

    public static class b_2 extends tt.com.bytedance.sdk.account.a.c.b_2 {
        public String d;
        public String e;

        @Override
        public int c() {
            return TYPE;
        }
    }
}
