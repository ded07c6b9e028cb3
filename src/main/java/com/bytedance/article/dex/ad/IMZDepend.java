/*
 * Declares click, display and video tracking calls that take the ad model as JSON; display and
 * video have overloads taking the ad view and return a long.
 */
package com.bytedance.article.dex.ad;

import android.content.Context;
import android.view.View;

/** Ad tracking (Miaozhen) through its SDK adapter. */
public interface IMZDepend {

    void adTrackClick(Context context, String adModelJson);

    long adTrackDisplay(Context context, String adModelJson);

    long adTrackVideo(Context context, String adModelJson);

    long adTrackDisplay(Context context, String adModelJson, View adView);

    long adTrackVideo(Context context, String adModelJson, View adView);

    void adTrackStop(long mLogExtra);

    void setLogState(boolean enable);

    void reSendReport(Context context);
}
