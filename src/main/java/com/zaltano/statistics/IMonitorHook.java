package com.zaltano.statistics;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.facebook.imagepipeline.request.ImageRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Lets the host app add to image monitoring results. Only the arguments marked nullable may be
 * null, so ret is expected to be non-null.
 */
public interface IMonitorHook {

  /**
   * Called when monitoring of a request completes.
   *
   * @param imageRequest request
   * @param callerContext caller context
   * @param ret return value
   * @param extraMap extra data
   * @param fromNetwork whether the image was loaded from the network
   * @return pair
   */
  Pair<Boolean, Map<String, Object>> onMonitorCompleted(
      @Nullable ImageRequest imageRequest,
      @Nullable Object callerContext,
      String ret,
      @Nullable JSONObject extraMap,
      boolean fromNetwork);
}
