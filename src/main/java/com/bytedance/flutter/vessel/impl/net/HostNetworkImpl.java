/*
 * Carries HTTP calls from Flutter over a Retrofit client. request sends one call whose verb, URL,
 * headers and base64 body come from a JsonObject, and postMultiPart builds a multipart POST from
 * string, binary and file parts. Both enqueue the call and reply once through the RCallBack with a
 * map. handleSuccess fills status_code, headers and body, and the failure path fills status_code,
 * code and error_message. Downloads and uploads are delegated to the HostTaskImpl registered for
 * IHostTaskService, which is fetched on first use and then kept in a field.
 */
package com.bytedance.flutter.vessel.impl.net;

import android.util.Base64;
import android.util.Pair;
import android.view.View;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.network.IHostNetworkService;
import com.bytedance.flutter.vessel.host.api.network.IHostTaskService;
import com.bytedance.flutter.vessel.utils.ByteUtils;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Callback;
import com.bytedance.retrofit2.Converter;
import com.bytedance.retrofit2.Retrofit;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.HTTP;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.Method;
import com.bytedance.retrofit2.http.Multipart;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.PartMap;
import com.bytedance.retrofit2.http.QueryMap;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedFile;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;
import com.bytedance.retrofit2.mime.TypedString;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostNetworkImpl implements IHostNetworkService {

    private final static String BASE_API_URL = "http://api.example";

    private final static String METHOD_GET = "GET";
    /**
     * Value of "code" in every failure map.
     */
    private final static int CODE_UNKNOWN_ERROR = -1;
    private final static int CODE_SUCCESS = 0;
    private final static String KEY_CODE = "code";

    /**
     * Null until the first download or upload call fills it from VesselServiceRegistry.
     */
    private HostTaskImpl hostTaskImpl;


    public interface ITTNetApi {
        @POST
        @Multipart
        Call<TypedInput> postMultiPart(@Url String path, @QueryMap Map<String, String> queryMap, @HeaderList List<Header> headerList, @PartMap Map<String, TypedOutput> partMap);

        @HTTP(method = "{CUSTOM}")
        Call<TypedInput> executeNetwork(@Method(value = "CUSTOM") String method, @Url String url, @HeaderList List<Header> headerList, @Body TypedOutput body);

        @HTTP(method = "{CUSTOM}")
        Call<TypedInput> doRequest(@Method(value = "CUSTOM") String method, @Url String url, @HeaderList List<Header> headerList, @Body TypedOutput body);

    }

    /**
     * Turns args.header into a Header list and picks out its Content-Type value, matching the name
     * in any case. With no header object it returns (null, null). For example,
     * {"content-type":"text/plain"} gives one Header and contentType "text/plain". If several
     * names differ only in case, the one iterated last wins.
     */
    private Pair<List<Header>, String> generateHeader(JsonObject args) {
        Map headerMap = null;
        if (GsonUtils.isNotNull(args.get("header"))) {
            headerMap = GsonUtils.fromJsonToMap(args.get("header"));
        }

        String contentType = null;
        List<Header> headerList = null;
        if (headerMap != null) {
            headerList = new LinkedList<>();
            Set<Map.Entry> set = headerMap.entrySet();
            for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                headerList.add(new Header((String) entry.getKey(), (String) entry.getValue()));
                if ("Content-Type".equalsIgnoreCase((String) entry.getKey())) {
                    contentType = (String) entry.getValue();
                }
            }
        }
        return new Pair<>(headerList, contentType);
    }

    @Override
    public void postMultiPart(final View flutterView, JsonObject args, final Calls.RCallBack<Map> callBack) {
        Gson gson = new Gson();
        // url is required: for a missing key JsonObject.get returns null and getAsString then
        // throws before any request is built.
        String url = args.get("url").getAsString();
        //header
        Map headerMap = null;
        if (GsonUtils.isNotNull(args.get("header"))) {
            headerMap = gson.fromJson(args.get("header").getAsJsonObject(), new TypeToken<Map<String, String>>() {
            }.getType());
        }
        //queryMap
        Map queryMap = new HashMap();
        // queryMap starts as an empty map, unlike the header map and the three part lists, which
        // stay null when absent.
        if (GsonUtils.isNotNull(args.get("queryMap"))) {
            queryMap = gson.fromJson(args.get("queryMap").getAsJsonObject(), new TypeToken<Map<String, String>>() {
            }.getType());
        }

        //stringParts list
        List stringParts = null;
        if (GsonUtils.isNotNull(args.get("stringParts"))) {
            stringParts = gson.fromJson(args.get("stringParts").getAsJsonArray(), new TypeToken<List<Map<String, String>>>() {
            }.getType());
        }

        //binaryParts list
        List binaryParts = null;
        if (GsonUtils.isNotNull(args.get("binaryParts"))) {
            binaryParts = gson.fromJson(args.get("binaryParts").getAsJsonArray(), new TypeToken<List<Map<String, String>>>() {
            }.getType());
        }

        //fileParts list
        List fileParts = null;
        if (GsonUtils.isNotNull(args.get("fileParts"))) {
            fileParts = gson.fromJson(args.get("fileParts").getAsJsonArray(), new TypeToken<List<Map<String, String>>>() {
            }.getType());
        }

        List<Header> headerList = null;
        // Headers are copied as given; unlike request, no Content-Type is picked out here.
        if (headerMap != null) {
            headerList = new LinkedList<>();
            Set<Map.Entry> set = headerMap.entrySet();
            for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                headerList.add(new Header((String) entry.getKey(), (String) entry.getValue()));
            }
        }

        // A new Retrofit is built on each call; the anonymous Converter.Factory overrides nothing,
        // and the API methods work directly with TypedInput and TypedOutput.
        Retrofit retrofit = RetrofitUtils.createSsRetrofit(BASE_API_URL, null, new Converter.Factory() {
        });

        ITTNetApi api = retrofit.create(ITTNetApi.class);

        //组装 parts
        Map<String, TypedOutput> partsMap = new HashMap<>();
        // Parts are keyed by each entry's "key", so a repeated key keeps only the last part put.
        // String parts go in first, then binary parts, then file parts, so a file part replaces a
        // string part that has the same key.
        if (stringParts != null) {
            for (Iterator iterator = stringParts.iterator(); iterator.hasNext(); ) {
                Map part = (Map) iterator.next();
                String key = (String) part.get("key");
                partsMap.put(key, new TypedString((String) part.get("data")));
            }
        }
        if (binaryParts != null) {
            for (Iterator iterator = binaryParts.iterator(); iterator.hasNext(); ) {
                Map part = (Map) iterator.next();
                // Binary data is turned into bytes by ByteUtils.toArray and sent with the part's
                // mimeType and fileName.
                partsMap.put((String) part.get("key"), new TypedByteArray((String) part.get("mimeType"), ByteUtils.toArray(part.get("data")), (String) part.get("fileName")));
            }
        }
        if (fileParts != null) {
            for (Iterator iterator = fileParts.iterator(); iterator.hasNext(); ) {
                Map part = (Map) iterator.next();
                // For file parts, "data" holds a local path, which is wrapped as a File with the
                // given mimeType.
                partsMap.put((String) part.get("key"), new TypedFile((String) part.get("mimeType"), new File((String) part.get("data"))));
            }
        }

        Call<TypedInput> call = api.postMultiPart(url, queryMap, headerList, partsMap);
        call.enqueue(new Callback<TypedInput>() {
            @Override
            public void onResponse(Call<TypedInput> call, SsResponse<TypedInput> ssResponse) {
                handleSuccess(ssResponse, callBack);
            }

            @Override
            public void onFailure(Call<TypedInput> call, Throwable t) {
                // Status 600 is reported when the throwable is not an HttpResponseException;
                // otherwise the status carried by the exception is kept.
                int status_code = 600;
                if (t instanceof HttpResponseException) {
                    HttpResponseException responseException = (HttpResponseException) t;
                    status_code = responseException.getStatusCode();
                }
                Map map = new HashMap();
                map.put("status_code", status_code);
                map.put("code", CODE_UNKNOWN_ERROR);
                // A null throwable still produces a message, so the map always has all three keys.
                map.put("error_message", t != null ? t.getLocalizedMessage() : "Unknown error");
                callBack.onResult(map);
            }
        });

    }

    @Override
    public void request(final View flutterView, JsonObject args, final Calls.RCallBack<Map> callBack) {
        String method = METHOD_GET;
        if (GsonUtils.isNotNull(args.get("method"))) {
            // The verb is upper-cased, so "post" becomes "POST"; without a method key the call is
            // a GET.
            method = args.get("method").getAsString().toUpperCase();
        }
        byte[] data = null;
        if (GsonUtils.isNotNull(args.get("data"))) {
            // Body data arrives as base64 text. Base64.decode throws IllegalArgumentException on
            // malformed input, before any call is made.
            data = Base64.decode(args.get("data").getAsString(), Base64.DEFAULT);
        }
        final String url = args.get("url").getAsString();
        //header
        Pair<List<Header>, String> pair = generateHeader(args);
        List<Header> headerList = pair.first;
        String contentType = pair.second;

        TypedByteArray body = null;
        // Without data no body is sent. With data, the bytes are labelled with the Content-Type
        // taken from the request headers, which is null when none was given.
        if (data != null) {
            body = new TypedByteArray(contentType, data);
        }

        // Unlike postMultiPart, the service is created in one step by createSsService.
        ITTNetApi api = RetrofitUtils.createSsService(BASE_API_URL, ITTNetApi.class);
        Call<TypedInput> call = api.doRequest(method, url, headerList, body);
        call.enqueue(new Callback<TypedInput>() {
            @Override
            public void onResponse(Call<TypedInput> call, SsResponse<TypedInput> ssResponse) {
                handleSuccess(ssResponse, callBack);
            }

            @Override
            public void onFailure(Call<TypedInput> call, Throwable t) {
                // Same mapping as the multipart failure path: 600 unless the throwable is an
                // HttpResponseException.
                int status_code = 600;
                if (t instanceof HttpResponseException) {
                    HttpResponseException responseException = (HttpResponseException) t;
                    status_code = responseException.getStatusCode();
                }
                Map map = new HashMap();
                map.put("status_code", status_code);
                map.put("code", CODE_UNKNOWN_ERROR);
                map.put("error_message", t != null ? t.getLocalizedMessage() : "Unknown error");
                callBack.onResult(map);
            }
        });
    }

    /**
     * Builds the reply map for an answered call: status_code always, headers when the response has
     * any, and body only for byte-array bodies.
     */
    private void handleSuccess(SsResponse<TypedInput> ssResponse, Calls.RCallBack<Map> callBack) {
        Map map = new HashMap();
        //status_code
        map.put("status_code", ssResponse.code());
        //header
        if (ssResponse.headers() != null) {
            Map headerMap = new HashMap();
            for (Header header : ssResponse.headers()) {
                headerMap.put(header.getName(), header.getValue());
                // A header named exactly "Content-Type" is also stored under "content-type", so
                // the caller can look it up in lower case; other spellings are stored only under
                // their own name.
                if (("Content-Type").equals(header.getName())) {
                    headerMap.put("content-type", header.getValue());
                }
            }
            map.put("headers", headerMap);
        }
        //body
        if (ssResponse.body() != null && ssResponse.body() instanceof TypedByteArray) {
            TypedByteArray typedByteArray = (TypedByteArray) ssResponse.body();
            byte[] data = typedByteArray.getBytes();
            map.put("body", data);
        }
        callBack.onResult(map);
    }

    @Override
    public int doDownloadFile(View flutterView, JsonObject args) {
        if (hostTaskImpl == null) {
            // The cast needs the registered IHostTaskService to be a HostTaskImpl; any other
            // implementation makes this line throw ClassCastException.
            hostTaskImpl = (HostTaskImpl) VesselServiceRegistry.getService(IHostTaskService.class);
        }
        return hostTaskImpl.doDownloadFile(flutterView, args);
    }

    @Override
    public long doUploadFile(View flutterView, JsonObject args) {
        if (hostTaskImpl == null) {
            hostTaskImpl = (HostTaskImpl) VesselServiceRegistry.getService(IHostTaskService.class);
        }
        return hostTaskImpl.doUploadFile(flutterView, args);
    }
}
