/* Stand-in for the in-house app-context service interface (com.bytedance.services.app.common.context.api). */
package com.bytedance.services.app.common.context.api;

import android.content.Context;

/** What the host app tells its modules about itself. */
public interface AppCommonContext {
    Context getContext();

    String getChannel();
}
