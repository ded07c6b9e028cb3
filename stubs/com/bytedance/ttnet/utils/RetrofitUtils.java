/*
 * Stand-in for TTNet's service factory: createSsService(base, Api.class) gives a proxy whose methods
 * (annotated @GET/@POST/@HTTP with @Url, @QueryMap, @HeaderList, @MaxLength, @Body, @Method, @PartMap
 * (multipart), @AddCommonParam) make
 * the HTTP request over HttpURLConnection. The app's common parameters are added through
 * NetworkParams, each request is reported to its monitor hook with an HttpRequestInfo, and the body
 * is handed back as String, TypedInput, byte[] or (JSON through Gson) the declared type.
 */
package com.bytedance.ttnet.utils;

import android.net.Uri;

import com.bytedance.common.utility.CommonHttpException;
import com.bytedance.frameworks.baselib.network.connectionclass.ConnectionClassManager;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Callback;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.ExtraInfo;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.HTTP;
import com.bytedance.retrofit2.http.PartMap;
import com.bytedance.retrofit2.mime.MultipartTypedOutput;
import com.bytedance.retrofit2.http.Headers;
import com.bytedance.retrofit2.http.MaxLength;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.QueryMap;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;
import com.bytedance.ttnet.config.AppConfig;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.http.RequestContext;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RetrofitUtils {

    /** One prepared request. */
    public static final class Request {
        public String method = "GET";
        public String url;
        public List<Header> headers = new ArrayList<>();
        public TypedOutput body;
        public int maxLength = -1;
        public boolean addCommonParams = true;
        public Object extraInfo;
        public Type resultType = String.class;
    }

    /** A Retrofit over baseUrl; its services are those of createSsService. */
    public static com.bytedance.retrofit2.Retrofit createSsRetrofit(String baseUrl, List<?> interceptors,
            com.bytedance.retrofit2.Converter.Factory factory) {
        // The interceptors argument is ignored here, so no interceptor runs on these requests,
        // unlike TTNet, whose createSsRetrofit applies the interceptors it is given.
        return new com.bytedance.retrofit2.Retrofit(baseUrl, factory);
    }

    @SuppressWarnings("unchecked")
    public static <S> S createSsService(final String baseUrl, Class<S> service) {
        return (S) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("toString") ? service.getName() + "@" + baseUrl : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : Boolean.valueOf(proxy == args[0]);
            }
            final Request r = build(baseUrl, method, args);
            return new SsCall<>(r);
        });
    }

    @SuppressWarnings("unchecked")
    static Request build(String baseUrl, Method method, Object[] args) throws Exception {
        Request r = new Request();
        String path = "";
        GET get = method.getAnnotation(GET.class);
        POST post = method.getAnnotation(POST.class);
        if (get != null) {
            path = get.value();
        } else if (post != null) {
            r.method = "POST";
            path = post.value();
        }
        HTTP http = method.getAnnotation(HTTP.class);
        if (http != null) {
            r.method = http.method();
            path = http.path();
        }
        MultipartTypedOutput multipart = null;
        Headers fixed = method.getAnnotation(Headers.class);
        if (fixed != null) {
            for (String h : fixed.value()) {
                int i = h.indexOf(':');
                if (i > 0) {
                    r.headers.add(new Header(h.substring(0, i).trim(), h.substring(i + 1).trim()));
                }
            }
        }
        Type ret = method.getGenericReturnType();
        if (ret instanceof ParameterizedType) {
            r.resultType = ((ParameterizedType) ret).getActualTypeArguments()[0];
        }
        String url = null;
        Map<String, String> query = null;
        Annotation[][] anns = method.getParameterAnnotations();
        for (int i = 0; args != null && i < args.length; i++) {
            for (Annotation a : anns[i]) {
                Object v = args[i];
                if (a instanceof Url) {
                    url = (String) v;
                } else if (a instanceof QueryMap) {
                    query = (Map<String, String>) v;
                } else if (a instanceof HeaderList && v != null) {
                    r.headers.addAll((List<Header>) v);
                } else if (a instanceof MaxLength) {
                    r.maxLength = (Integer) v;
                } else if (a instanceof AddCommonParam) {
                    r.addCommonParams = (Boolean) v;
                } else if (a instanceof ExtraInfo) {
                    r.extraInfo = v;
                } else if (a instanceof com.bytedance.retrofit2.http.Method && v != null
                        && r.method.equals("{" + ((com.bytedance.retrofit2.http.Method) a).value() + "}")) {
                    r.method = ((String) v).toUpperCase();
                } else if (a instanceof PartMap && v != null) {
                    if (multipart == null) {
                        multipart = new MultipartTypedOutput();
                    }
                    for (Map.Entry<String, TypedOutput> part : ((Map<String, TypedOutput>) v).entrySet()) {
                        multipart.addPart(part.getKey(), part.getValue());
                    }
                } else if (a instanceof Body && v != null) {
                    r.body = v instanceof TypedOutput ? (TypedOutput) v
                            : v instanceof byte[] ? new TypedByteArray("application/octet-stream", (byte[]) v)
                            : new TypedByteArray("application/json; charset=utf-8",
                            (v instanceof String ? (String) v : new Gson().toJson(v)).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        if (multipart != null) {
            r.body = multipart;
        }
        if (url == null || url.isEmpty()) {
            url = join(baseUrl, path);
        } else if (!url.startsWith("http")) {
            url = join(baseUrl, url);
        }
        if (query != null && !query.isEmpty()) {
            Uri.Builder b = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> e : query.entrySet()) {
                b.appendQueryParameter(e.getKey(), e.getValue());
            }
            url = b.build().toString();
        }
        if (r.addCommonParams) {
            url = NetworkParams.addCommonParams(url, false);
        }
        r.url = url;
        return r;
    }

    private static String join(String base, String path) {
        if (base == null || base.isEmpty()) {
            return path;
        }
        if (!base.startsWith("http")) {
            base = "https://" + base;
        }
        if (path == null || path.isEmpty()) {
            return base;
        }
        return base.replaceAll("/+$", "") + (path.startsWith("/") ? path : "/" + path);
    }

    /** Runs one request; reports it to the monitor hook; throws CommonHttpException on a non-2xx status. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static SsResponse<Object> execute(Request r) throws Exception {
        HttpRequestInfo info = new HttpRequestInfo();
        RequestContext rc = new RequestContext();
        info.reqContext = rc;
        info.extraInfo = r.extraInfo instanceof JSONObject ? (JSONObject) r.extraInfo : null;
        long start = System.currentTimeMillis();
        info.requestStart = start;
        NetworkParams.MonitorProcessHook hook = NetworkParams.getMonitorProcessHook();
        String service = Uri.parse(r.url).getPath();
        HttpURLConnection conn = null;
        try {
            URL u = new URL(r.url);
            try {
                info.remoteIp = InetAddress.getByName(u.getHost()).getHostAddress();
            } catch (Exception ignored) {
            }
            info.dnsTime = System.currentTimeMillis() - start;
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(r.method);
            for (Header h : r.headers) {
                conn.setRequestProperty(h.getName(), h.getValue());
            }
            if (r.body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", r.body.mimeType());
                try (OutputStream out = conn.getOutputStream()) {
                    r.body.writeTo(out);
                }
                info.sentByteCount = r.body.length();
            }
            int code = conn.getResponseCode();
            info.responseBack = System.currentTimeMillis();
            info.ttfbMs = info.responseBack - start;
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                    if (r.maxLength > 0 && buf.size() > r.maxLength) {
                        throw new CommonHttpException(code, "body larger than " + r.maxLength);
                    }
                }
                in.close();
            }
            long end = System.currentTimeMillis();
            info.completeReadResponse = end;
            info.requestEnd = end;
            info.receiveTime = end - info.responseBack;
            info.totalTime = end - start;
            info.receivedByteCount = buf.size();
            ConnectionClassManager.getInstance().addBandwidth(buf.size(), end - start);
            if (code < 200 || code >= 300) {
                throw new com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException(code, "HTTP " + code);
            }
            List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    for (String v : e.getValue()) {
                        headers.add(new Header(e.getKey(), v));
                    }
                }
            }
            byte[] bytes = buf.toByteArray();
            Object body;
            if (r.resultType == String.class) {
                body = new String(bytes, StandardCharsets.UTF_8);
            } else if (r.resultType == byte[].class) {
                body = bytes;
            } else if (r.resultType == TypedInput.class) {
                body = new TypedByteArray(conn.getContentType(), bytes);
            } else {
                body = new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), r.resultType);
            }
            if (hook != null) {
                hook.monitorApiOk(start, end, service, r.url, info);
            }
            return new SsResponse<>(r.url, code, headers, body);
        } catch (Exception e) {
            info.requestEnd = System.currentTimeMillis();
            info.totalTime = info.requestEnd - start;
            if (hook != null) {
                hook.monitorApiError(start, info.requestEnd, service, r.url, info, e);
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads url into dir/name (into internalDir/name when dir cannot be written), through a
     * temporary file renamed on success. remoteIp[0] gets the server's address and size[0] the
     * bytes written. Returns false when the body exceeds maxSize, the task is cancelled or no
     * folder is writable; a non-2xx answer throws HttpResponseException. md5, when it is a
     * 32-digit hex string different from the file name, must match the body's MD5. The publisher
     * is told the percentage done.
     */
    public static boolean downloadFile(int maxSize, String url, String dir, String internalDir, String name,
            com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher<String> publisher, String md5,
            com.bytedance.frameworks.baselib.network.http.util.TaskInfo taskInfo, List<Header> headers,
            String[] remoteIp, int[] size) throws Exception {
        java.io.File folder = null;
        for (String d : new String[]{dir, internalDir}) {
            if (d == null || d.isEmpty()) {
                continue;
            }
            java.io.File f = new java.io.File(d);
            if ((f.isDirectory() || f.mkdirs()) && f.canWrite()) {
                folder = f;
                break;
            }
        }
        if (folder == null || name == null || name.isEmpty()) {
            return false;
        }
        URL u = new URL(url);
        try {
            if (remoteIp != null && remoteIp.length > 0) {
                remoteIp[0] = InetAddress.getByName(u.getHost()).getHostAddress();
            }
        } catch (Exception ignored) {
        }
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        java.io.File tmp = new java.io.File(folder, name + ".tmp");
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (headers != null) {
                for (Header h : headers) {
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException(code, "HTTP " + code);
            }
            long total = conn.getContentLengthLong();
            if (maxSize > 0 && total > maxSize) {
                return false;
            }
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            long written = 0;
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new java.io.FileOutputStream(tmp)) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    if (taskInfo != null && taskInfo.isCanceled()) {
                        return false;
                    }
                    written += n;
                    if (maxSize > 0 && written > maxSize) {
                        return false;
                    }
                    out.write(b, 0, n);
                    digest.update(b, 0, n);
                    if (publisher != null && total > 0) {
                        int percent = (int) (written * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publisher.publishProgress(String.valueOf(percent));
                        }
                    }
                }
            }
            if (size != null && size.length > 0) {
                size[0] = (int) Math.min(Integer.MAX_VALUE, written);
            }
            if (md5 != null && md5.matches("[0-9a-fA-F]{32}") && !md5.equals(name)) {
                StringBuilder hex = new StringBuilder();
                for (byte x : digest.digest()) {
                    hex.append(String.format("%02x", x));
                }
                if (!hex.toString().equalsIgnoreCase(md5)) {
                    return false;
                }
            }
            java.io.File target = new java.io.File(folder, name);
            target.delete();
            return tmp.renameTo(target);
        } finally {
            tmp.delete();
            conn.disconnect();
        }
    }

    static final class SsCall<T> implements Call<T> {
        private final Request mRequest;
        private volatile boolean mCanceled;

        SsCall(Request r) {
            mRequest = r;
        }

        public Request request() {
            return mRequest;
        }

        @SuppressWarnings("unchecked")
        @Override
        public SsResponse<T> execute() throws Exception {
            if (mCanceled) {
                throw new java.io.IOException("Canceled");
            }
            return (SsResponse<T>) (SsResponse<?>) RetrofitUtils.execute(mRequest);
        }

        @Override
        public void enqueue(final Callback<T> callback) {
            new Thread(() -> {
                try {
                    if (callback instanceof com.bytedance.retrofit2.ExpandCallback) {
                        ((com.bytedance.retrofit2.ExpandCallback<T>) callback).onAsyncPreRequest(
                                new com.bytedance.retrofit2.RequestBuilder(mRequest));
                    }
                    SsResponse<T> resp = execute();
                    if (callback instanceof com.bytedance.retrofit2.ExpandCallback) {
                        ((com.bytedance.retrofit2.ExpandCallback<T>) callback).onAsyncResponse(this, resp);
                    }
                    if (callback != null) {
                        callback.onResponse(this, resp);
                    }
                } catch (Throwable t) {
                    if (callback != null) {
                        callback.onFailure(this, t);
                    }
                }
            }, "ttnet-call").start();
        }

        @Override
        public void cancel() {
            // Cancelling only sets this flag, which execute checks before the request starts; a
            // request already running is not stopped, unlike Retrofit's Call.cancel, which also
            // aborts a request in flight.
            mCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mCanceled;
        }
    }
}
