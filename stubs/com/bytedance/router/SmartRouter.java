/*
 * Stand-in for the in-house page router, here only its intent wrapping: activities wrap the intent
 * they were started with once (smartIntent) so link parameters read like extras (see SmartIntent).
 */
package com.bytedance.router;

import android.content.Intent;

public final class SmartRouter {
    private SmartRouter() {
    }

    public static boolean isSmartIntent(Intent intent) {
        return intent instanceof SmartIntent;
    }

    /** The intent wrapped (an empty one when there is none); an already wrapped intent is returned as is. */
    public static Intent smartIntent(Intent intent) {
        if (intent instanceof SmartIntent) {
            return intent;
        }
        return new SmartIntent(intent != null ? intent : new Intent());
    }
}
