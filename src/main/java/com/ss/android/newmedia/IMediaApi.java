/*
 * Declares an HTTP GET endpoint that returns a server model wrapping a list of URL paths, with the
 * caller capping the response data length.
 */
package com.ss.android.newmedia;

import com.bytedance.article.common.network.model.SsServerModel;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.MaxLength;
import com.ss.android.newmedia.helper.HiJackInterceptHelper;

import java.util.List;

public interface IMediaApi {
    @GET("/get_blacklist/")
    Call<SsServerModel<List<HiJackInterceptHelper.UrlPath>>> getHijackUrlPathStore(@MaxLength int dataMaxLength);
}
