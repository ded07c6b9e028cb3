/* Stand-in for the middleware's header hook (legacy name of the analytics header callback). */
package com.service.middleware.applog;

import org.json.JSONObject;

public interface IHeaderCustomTimelyCallback {
    void updateHeader(JSONObject header);
}
