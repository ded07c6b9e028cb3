/*
 * Three calls (send, downloadFile, postMultiPart) run on a shared worker pool and reply through
 * the param's ExecutionResult from that worker thread. getFilePath and getCommonParams answer at
 * once on the caller's thread. Every worker catches its exceptions and turns them into a code -1
 * map through fail, so each asynchronous call gets exactly one reply. All requests go through one
 * static client; postMultiPart derives a client from it only when a timeout is given. resolve maps
 * path and fileName to a file for both downloadFile and getFilePath.
 */
package com.valneren.flutter.defaultnetwork;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import com.bytedance.applog.AppLog;
import com.valneren.flutter.commonprotocol.ExecutionResult;
import com.valneren.flutter.networkprotocol.NetworkParam;
import com.valneren.flutter.networkprotocol.NetworkProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

/**
 * The default network protocol of the "tt_network" channel, over the app's HTTP client (OkHttp).
 * Every answer is a map with "code" 0, or -1 and "errMsg":
 * - send: {code, status_code, headers, body (bytes)}; any HTTP status counts as an answer.
 * - downloadFile: saves the body to path/fileName (a relative or missing path is taken under the
 *   app's files dir); {code, status_code, filePath, size}; a non-2xx status is an error.
 * - getFilePath: {code, filePath, exists}.
 * - postMultiPart: a multipart/form-data POST of stringParts, binaryParts and fileParts (each part
 *   {key, data, mimeType?, fileName?}; binary data as bytes, a list of numbers or Base64 text; file
 *   data is the file's path), queryMap added to the URL, timeout in seconds; answered like send.
 * - getCommonParams: {code, params} with the app, device and tracker ids a request carries.
 */
public class DefaultNetwork implements NetworkProtocol {
    /**
     * A cached pool reuses idle threads and starts a new one when none is free, so each request in
     * flight holds its own thread while it blocks.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Shared by every instance; the write timeout keeps OkHttp's default.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final Context context;

    public DefaultNetwork(Context context) {
        this.context = context;
    }

    @Override
    public void send(final NetworkParam param) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Upper-cased so that, e.g., "post" matches the HttpMethod checks below and
                    // OkHttp's method validation.
                    String method = param.method.toUpperCase(Locale.US);
                    RequestBody body = null;
                    // GET and HEAD take no body, so any given body is dropped. For other methods a
                    // body is sent when given, or as zero bytes when the method demands one: a
                    // POST with no body sends an empty body, while a DELETE with no body sends
                    // none.
                    if (HttpMethod.permitsRequestBody(method)) {
                        byte[] bytes = param.body != null ? param.body : new byte[0];
                        if (param.body != null || HttpMethod.requiresRequestBody(method)) {
                            body = RequestBody.create(contentType(param.header), bytes);
                        }
                    }
                    // An invalid URL or a body that does not suit the method throws here and is
                    // answered through fail.
                    Request.Builder request = new Request.Builder().url(param.url).method(method, body);
                    addHeaders(request, param.header);
                    // Any HTTP status, 404 or 500 included, is answered with code 0; only
                    // transport failures give -1.
                    answer(param.result, execute(CLIENT, request.build()));
                } catch (Exception e) {
                    fail(param.result, e);
                }
            }
        });
    }

    @Override
    public void downloadFile(final NetworkParam param) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The target is resolved before any network call, so a fileName that leaves
                    // its folder fails without a request.
                    File target = resolve(param.path, param.fileName);
                    Request.Builder request = new Request.Builder().url(param.url);
                    addHeaders(request, param.header);
                    // The try-with-resources also closes the response on the early return for a
                    // non-2xx status.
                    try (Response response = CLIENT.newCall(request.build()).execute()) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("status_code", response.code());
                        if (!response.isSuccessful()) {
                            map.put("code", -1);
                            map.put("errMsg", "HTTP " + response.code());
                            param.result.onResult(map);
                            return;
                        }
                        File dir = target.getParentFile();
                        // Directories are created only when the parent is missing; if that fails,
                        // nothing is downloaded.
                        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                            throw new IOException("cannot create " + dir);
                        }
                        // The body goes to a ".part" sibling first, so an existing target is
                        // replaced only after the whole body has arrived.
                        File part = new File(target.getPath() + ".part");
                        long size = 0;
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buf = new byte[8192];
                            // size counts the bytes actually written, not a declared
                            // Content-Length.
                            for (int n; (n = in.read(buf)) != -1; ) {
                                out.write(buf, 0, n);
                                size += n;
                            }
                        }
                        // && binds tighter than ||: an existing target that cannot be deleted
                        // fails without trying the rename; otherwise the failure comes from
                        // renameTo.
                        if (target.exists() && !target.delete() || !part.renameTo(target)) {
                            throw new IOException("cannot write " + target);
                        }
                        map.put("code", 0);
                        map.put("filePath", target.getAbsolutePath());
                        map.put("size", size);
                        param.result.onResult(map);
                    }
                } catch (Exception e) {
                    fail(param.result, e);
                }
            }
        });
    }

    @Override
    public void getFilePath(NetworkParam param) {
        // A bad fileName throws from resolve straight to the caller, since this method has no try.
        File file = resolve(param.path, param.fileName);
        Map<String, Object> map = new HashMap<>();
        map.put("code", 0);
        map.put("filePath", file.getAbsolutePath());
        // True only for a regular file; a directory at that path gives false.
        map.put("exists", file.isFile());
        param.result.onResult(map);
    }

    @Override
    public void postMultiPart(final NetworkParam param) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // HttpUrl.parse returns null for text that is not an http or https URL.
                    HttpUrl base = HttpUrl.parse(param.url);
                    if (base == null) {
                        throw new IllegalArgumentException("bad url: " + param.url);
                    }
                    HttpUrl.Builder url = base.newBuilder();
                    if (param.queryMap != null) {
                        for (Object o : param.queryMap.entrySet()) {
                            Map.Entry e = (Map.Entry) o;
                            // Keys and values are turned to text, e.g. 5 becomes "5"; a null value
                            // adds the name without "=value".
                            url.addQueryParameter(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                        }
                    }
                    MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    // Counted over all three lists; an empty form is refused before any request.
                    int parts = 0;
                    for (Map part : maps(param.stringParts)) {
                        form.addFormDataPart(key(part), String.valueOf(part.get("data")));
                        parts++;
                    }
                    for (Map part : maps(param.binaryParts)) {
                        // A null fileName gives a part without a filename.
                        form.addFormDataPart(key(part), (String) part.get("fileName"),
                                RequestBody.create(mediaType(part), bytes(part.get("data"))));
                        parts++;
                    }
                    for (Map part : maps(param.fileParts)) {
                        // The file must already exist, which is checked before any request is
                        // made.
                        File file = new File(String.valueOf(part.get("data")));
                        if (!file.isFile()) {
                            throw new IOException("no such file: " + file);
                        }
                        form.addFormDataPart(key(part), part.get("fileName") != null ? (String) part.get("fileName") : file.getName(),
                                RequestBody.create(mediaType(part), file));
                        parts++;
                    }
                    if (parts == 0) {
                        throw new IllegalArgumentException("no parts to post");
                    }
                    Request.Builder request = new Request.Builder().url(url.build()).post(form.build());
                    addHeaders(request, param.header);
                    OkHttpClient client = CLIENT;
                    // Seconds become milliseconds on all three timeouts, e.g. 3 gives 3000 ms; a
                    // null or non-positive timeout keeps the shared client.
                    if (param.timeout != null && param.timeout > 0) {
                        long ms = (long) (param.timeout * 1000);
                        client = CLIENT.newBuilder().connectTimeout(ms, TimeUnit.MILLISECONDS)
                                .readTimeout(ms, TimeUnit.MILLISECONDS).writeTimeout(ms, TimeUnit.MILLISECONDS).build();
                    }
                    answer(param.result, execute(client, request.build()));
                } catch (Exception e) {
                    fail(param.result, e);
                }
            }
        });
    }

    @Override
    public void getCommonParams(NetworkParam param) {
        Map<String, Object> params = new HashMap<>();
        // appMeta returns null when the manifest has no such meta-data entry.
        params.put("aid", appMeta("APP_ID"));
        params.put("channel", appMeta("CHANNEL"));
        params.put("app_name", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("version_name", info.versionName);
            // If the package lookup fails, version_name and version_code are left out of the map.
            params.put("version_code", String.valueOf(info.versionCode));
        } catch (Exception e) {
            // version unknown
        }
        params.put("device_platform", "android");
        params.put("os", "android");
        params.put("os_api", String.valueOf(Build.VERSION.SDK_INT));
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_type", Build.MODEL);
        params.put("device_brand", Build.BRAND);
        params.put("language", Locale.getDefault().getLanguage());
        // Height first, e.g. "2340*1080" on a portrait screen.
        params.put("resolution", context.getResources().getDisplayMetrics().heightPixels + "*"
                + context.getResources().getDisplayMetrics().widthPixels);
        params.put("device_id", AppLog.getDid());
        params.put("iid", AppLog.getIid());
        Map<String, Object> map = new HashMap<>();
        map.put("code", 0);
        map.put("params", params);
        param.result.onResult(map);
    }

    private String appMeta(String key) {
        try {
            android.os.Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData;
            // Meta-data values may be numbers, so an integer 1234 comes back as "1234".
            Object v = meta == null ? null : meta.get(key);
            return v == null ? null : String.valueOf(v);
        } catch (Exception e) {
            return null;
        }
    }

    private File resolve(String path, String fileName) {
        File dir;
        // Empty or null path gives filesDir/tt_network, a leading "/" is taken as is, and anything
        // else goes under filesDir: "cache/img" gives filesDir/cache/img.
        if (path == null || path.isEmpty()) {
            dir = new File(context.getFilesDir(), "tt_network");
        } else if (path.startsWith("/")) {
            dir = new File(path);
        } else {
            dir = new File(context.getFilesDir(), path);
        }
        File file = new File(dir, fileName);
        try {
            // Canonical paths resolve "..": with dir filesDir/tt_network, fileName "../a.bin"
            // becomes filesDir/a.bin and is refused, as is a fileName that resolves to the folder
            // itself.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                throw new IllegalArgumentException("fileName leaves its folder: " + fileName);
            }
        } catch (IOException e) {
            // Wrapped so resolve throws only unchecked exceptions.
            throw new IllegalArgumentException(e);
        }
        return file;
    }

    private static Map<String, Object> execute(OkHttpClient client, Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            Map<String, Object> map = new HashMap<>();
            map.put("code", 0);
            map.put("status_code", response.code());
            Map<String, String> headers = new HashMap<>();
            // Names are stored in lower case; for a repeated header only the value OkHttp's
            // header() returns is kept.
            for (String name : response.headers().names()) {
                headers.put(name.toLowerCase(Locale.US), response.header(name));
            }
            map.put("headers", headers);
            // The body is read fully into memory while the response is still open; a missing body
            // becomes an empty array.
            map.put("body", response.body() == null ? new byte[0] : response.body().bytes());
            return map;
        }
    }

    private static void addHeaders(Request.Builder request, Map headers) {
        if (headers == null) {
            return;
        }
        for (Object o : headers.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Entries with a null key or value are skipped; header() replaces an earlier value of
            // the same name.
            if (e.getKey() != null && e.getValue() != null) {
                request.header(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }

    private static MediaType contentType(Map headers) {
        if (headers != null) {
            for (Object o : headers.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // The first key matching "content-type" in any case wins; if its text cannot be
                // parsed, MediaType.parse gives null and the body is sent without a type.
                if ("content-type".equalsIgnoreCase(String.valueOf(e.getKey())) && e.getValue() != null) {
                    return MediaType.parse(String.valueOf(e.getValue()));
                }
            }
        }
        return MediaType.parse("application/octet-stream");
    }

    private static MediaType mediaType(Map part) {
        // A missing or unparseable mimeType falls back to application/octet-stream.
        Object type = part.get("mimeType");
        MediaType parsed = type == null ? null : MediaType.parse(String.valueOf(type));
        return parsed != null ? parsed : MediaType.parse("application/octet-stream");
    }

    private static String key(Map part) {
        Object key = part.get("key");
        // A part without a key fails the whole request.
        if (key == null || String.valueOf(key).isEmpty()) {
            throw new IllegalArgumentException("a part has no key");
        }
        return String.valueOf(key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map> maps(List list) {
        if (list == null) {
            return java.util.Collections.emptyList();
        }
        // Every element is checked first so that the unchecked cast cannot fail later inside the
        // part loops.
        for (Object o : list) {
            if (!(o instanceof Map)) {
                throw new IllegalArgumentException("a part is not a map: " + o);
            }
        }
        return (List<Map>) list;
    }

    private static byte[] bytes(Object data) {
        if (data instanceof byte[]) {
            return (byte[]) data;
        } else if (data instanceof List) {
            List list = (List) data;
            byte[] out = new byte[list.size()];
            for (int i = 0; i < out.length; i++) {
                // Each number keeps its low 8 bits: 255 becomes -1 and 256 becomes 0.
                out[i] = ((Number) list.get(i)).byteValue();
            }
            return out;
        } else if (data instanceof String) {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is
            // answered through fail.
            return Base64.decode((String) data, Base64.DEFAULT);
        }
        throw new IllegalArgumentException("binary part data must be bytes, numbers or Base64 text");
    }

    private static void answer(ExecutionResult result, Map<String, Object> map) {
        result.onResult(map);
    }

    private static void fail(ExecutionResult result, Exception e) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", -1);
        // E.g. "IOException: cannot write /path"; a null message gives "IllegalStateException:
        // null".
        map.put("errMsg", e.getClass().getSimpleName() + ": " + e.getMessage());
        result.onResult(map);
    }
}
