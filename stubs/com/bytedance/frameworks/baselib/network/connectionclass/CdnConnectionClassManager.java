/*
 * Stand-in for the network base library's bandwidth estimate for CDN (image) requests: the same
 * moving average as ConnectionClassManager, kept apart for those requests.
 */
package com.bytedance.frameworks.baselib.network.connectionclass;

public class CdnConnectionClassManager extends ConnectionClassManager {
    private static final CdnConnectionClassManager INSTANCE = new CdnConnectionClassManager();

    public static CdnConnectionClassManager getInstance() {
        return INSTANCE;
    }
}
