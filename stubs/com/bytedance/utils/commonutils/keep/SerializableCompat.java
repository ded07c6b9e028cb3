/* Stand-in for the in-house "keep" marker (com.bytedance.utils.commonutils.keep.SerializableCompat): a Serializable whose members are kept by the shrinker. */
package com.bytedance.utils.commonutils.keep;

import java.io.Serializable;

public interface SerializableCompat extends Serializable {
}
