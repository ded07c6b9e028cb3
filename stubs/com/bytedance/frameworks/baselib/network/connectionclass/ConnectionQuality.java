/* Stand-in for the network base library's bandwidth classes. */
package com.bytedance.frameworks.baselib.network.connectionclass;

public enum ConnectionQuality {
    POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN
}
