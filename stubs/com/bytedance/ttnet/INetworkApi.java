/* Stand-in for TTNet's generic API: GET/POST to any URL, answered as text. */
package com.bytedance.ttnet;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.ExtraInfo;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.MaxLength;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.QueryMap;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedOutput;

import java.util.List;
import java.util.Map;

public interface INetworkApi {
    @GET
    Call<String> doGet(@AddCommonParam boolean addCommonParams, @MaxLength int maxLength, @Url String url,
                       @QueryMap Map<String, String> query, @HeaderList List<Header> headers, @ExtraInfo Object extraInfo);

    @POST
    Call<String> doPost(@MaxLength int maxLength, @Url String url, @QueryMap Map<String, String> query,
                        @Body TypedOutput body, @HeaderList List<Header> headers, @ExtraInfo Object extraInfo);
}
