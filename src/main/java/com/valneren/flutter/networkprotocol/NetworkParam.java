/*
 * Holds the arguments of one network call for NetworkProtocol. Unlike MonitorParam's builder, this
 * Builder writes straight into the instance it returns, so it allows only one build(); a second
 * call throws IllegalStateException. Setter calls made after build() still change the param
 * already handed out.
 */
package com.valneren.flutter.networkprotocol;

import com.valneren.flutter.commonprotocol.ExecutionResult;

import java.util.List;
import java.util.Map;

/**
 * Carrier of one network call, built with newNetworkParam(); unset fields stay null.
 */
public class NetworkParam {
    public String method;
    public String url;
    public byte[] body;
    public Map header;
    public ExecutionResult result;
    public String path;
    public String fileName;
    /**
     * Boxed Double, so an unset timeout stays null rather than 0.
     */
    public Double timeout;
    public Map queryMap;
    public List stringParts;
    public List binaryParts;
    public List fileParts;

    private NetworkParam() {
    }

    public static Builder newNetworkParam() {
        return new Builder();
    }

    public static final class Builder {
        private final NetworkParam p = new NetworkParam();
        /**
         * Set by the first build(); it keeps the same instance from being handed out twice.
         */
        private boolean built;

        private Builder() {
        }

        public NetworkParam build() {
            if (built) {
                throw new IllegalStateException("build() was already called");
            }
            built = true;
            return p;
        }

        public Builder method(String v) { p.method = v; return this; }

        public Builder url(String v) { p.url = v; return this; }

        public Builder body(byte[] v) { p.body = v; return this; }

        public Builder header(Map v) { p.header = v; return this; }

        public Builder result(ExecutionResult v) { p.result = v; return this; }

        public Builder path(String v) { p.path = v; return this; }

        public Builder fileName(String v) { p.fileName = v; return this; }

        public Builder timeout(Double v) { p.timeout = v; return this; }

        public Builder queryMap(Map v) { p.queryMap = v; return this; }

        public Builder stringParts(List v) { p.stringParts = v; return this; }

        public Builder binaryParts(List v) { p.binaryParts = v; return this; }

        public Builder fileParts(List v) { p.fileParts = v; return this; }
    }
}
