/* Stand-in for the push SDK's message. */
package com.bytedance.push;

import org.json.JSONObject;

public class PushBody {
    public long id;
    public String title;
    public String text;
    public String open_url;
    public String extra;

    public PushBody() {
    }

    public PushBody(JSONObject o) {
        id = o.optLong("id");
        title = o.optString("title", null);
        text = o.optString("text", null);
        open_url = o.optString("open_url", null);
        extra = o.optString("extra", null);
    }

    @Override
    public String toString() {
        return "PushBody{id=" + id + ", title=" + title + ", open_url=" + open_url + "}";
    }
}
