/* Stand-in for the push manager's app hooks. */
package com.ss.android.pushmanager.app;

public class MessageAppHooks {
    public interface PushHook {
        /** Whether the push services should avoid being restarted after they were killed. */
        boolean needControlFlares();
    }
}
