/* Stand-in for the analytics SDK's header hook, called on the header of each batch before sending. */
package com.bytedance.applog;

import org.json.JSONObject;

public interface IHeaderCustomTimelyCallback {
    void updateHeader(JSONObject header);
}
