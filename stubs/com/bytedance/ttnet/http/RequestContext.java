/* Stand-in for TTNet's per-request context. */
package com.bytedance.ttnet.http;

public class RequestContext {
    public int cdn_request_num;
    public int https_to_http;
    public long timeout_connect;
    public long timeout_read;
}
