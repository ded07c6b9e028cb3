/*
 * Stand-in for the crash SDK (Npth): catches uncaught Java exceptions (and takes Dart errors), builds
 * a crash record with the app's common parameters and the ALog files chosen by the strategy, keeps
 * it as a file under files/npth/ until the crash collector takes it, tells the registered
 * callbacks, and hands the crash on to the previous handler. Files left by an earlier run are sent
 * at init.
 */
package com.bytedance.crash;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bytedance.common.utility.NetworkClient;
import com.bytedance.crash.alog.IALogCrashObserver;
import com.bytedance.crash.alog.IAlogUploadStrategy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Npth {
    public static final String CRASH_URL = "https://log.snssdk.com/monitor/collect/c/exception";
    public static final String DART_URL = "https://log.snssdk.com/monitor/collect/c/exception/dart";
    private static final String TAG = "Npth";

    private static volatile Context sContext;
    private static volatile ICommonParams sParams;
    private static volatile boolean sInit;
    private static final long sProcessStart = System.currentTimeMillis();
    private static final List<Object[]> sCallbacks = new ArrayList<>();
    private static volatile String sAlogDir;
    private static volatile IALogCrashObserver sAlogObserver;
    private static volatile IAlogUploadStrategy sAlogStrategy;

    public static synchronized void init(Context context, ICommonParams params, boolean javaCrash,
                                         boolean nativeCrash, boolean anr) {
        if (sInit) {
            return;
        }
        sInit = true;
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sParams = params;
        if (javaCrash) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
                try {
                    onJavaCrash(thread, ex);
                } catch (Throwable t) {
                    Log.e(TAG, "crash handling failed", t);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            });
        }
        new Thread(Npth::uploadPending, "npth-upload").start();
    }

    public static boolean hasInit() {
        return sInit;
    }

    public static void registerCrashCallback(ICrashCallback callback, CrashType type) {
        synchronized (sCallbacks) {
            sCallbacks.add(new Object[]{callback, type});
        }
    }

    public static void enableALogCollector(String alogDir, IALogCrashObserver observer, IAlogUploadStrategy strategy) {
        sAlogDir = alogDir;
        sAlogObserver = observer;
        sAlogStrategy = strategy;
    }

    /** Records a Java crash: file first, callbacks, then one send attempt. Returns the record. */
    static JSONObject onJavaCrash(Thread thread, Throwable ex) {
        String stack = Log.getStackTraceString(ex);
        JSONObject record = buildRecord(CrashType.JAVA, stack, thread);
        File file = save(record);
        notifyCallbacks(CrashType.JAVA, stack, thread);
        if (file != null && send(CRASH_URL, record)) {
            file.delete();
        }
        return record;
    }

    /** Sends a Dart error on a background thread; the callback gets whether the collector took it. */
    public static void reportDartError(String stack, Map<String, String> data, Map<String, String> longData,
                                       IUploadCallback callback) {
        final JSONObject record = buildRecord(CrashType.DART, stack, Thread.currentThread());
        try {
            if (data != null) {
                record.put("custom", new JSONObject(data));
            }
            if (longData != null) {
                record.put("custom_long", new JSONObject(longData));
            }
        } catch (Exception ignored) {
        }
        notifyCallbacks(CrashType.DART, stack, Thread.currentThread());
        new Thread(() -> {
            boolean ok = send(DART_URL, record);
            if (callback != null) {
                callback.afterUpload(ok);
            }
        }, "npth-dart").start();
    }

    private static void notifyCallbacks(CrashType type, String stack, Thread thread) {
        List<Object[]> copy;
        synchronized (sCallbacks) {
            copy = new ArrayList<>(sCallbacks);
        }
        for (Object[] c : copy) {
            if (c[1] == CrashType.ALL || c[1] == type) {
                try {
                    ((ICrashCallback) c[0]).onCrash(type, stack, thread);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    static JSONObject buildRecord(CrashType type, String stack, Thread thread) {
        JSONObject record = new JSONObject();
        long now = System.currentTimeMillis();
        try {
            record.put("crash_type", type.getName());
            record.put("data", stack);
            record.put("crash_time", now);
            record.put("app_start_time", sProcessStart);
            record.put("crash_thread_name", thread != null ? thread.getName() : null);
            JSONObject header = new JSONObject();
            ICommonParams p = sParams;
            if (p != null) {
                Map<String, Object> common = p.getCommonParams();
                if (common != null) {
                    for (Map.Entry<String, Object> e : common.entrySet()) {
                        header.put(e.getKey(), e.getValue());
                    }
                }
                header.put("device_id", p.getDeviceId());
                header.put("user_id", p.getUserId());
                header.put("session_id", p.getSessionId());
                try {
                    List<String> patch = p.getPatchInfo();
                    if (patch != null) {
                        header.put("patch_info", new JSONArray(patch));
                    }
                    Map<String, Integer> plugin = p.getPluginInfo();
                    if (plugin != null) {
                        header.put("plugin_info", new JSONObject(plugin));
                    }
                } catch (RuntimeException e) {
                    header.put("params_error", String.valueOf(e));
                }
            }
            header.put("os", "Android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("device_model", Build.MODEL);
            if (sContext != null) {
                header.put("package", sContext.getPackageName());
            }
            record.put("header", header);
            if (sAlogDir != null && sAlogStrategy != null) {
                if (sAlogObserver != null) {
                    sAlogObserver.flushAlogDataToFile();
                }
                List<String> files = sAlogStrategy.getUploadAlogFiles(sAlogDir, type, now, sProcessStart);
                if (files != null) {
                    record.put("alog_files", new JSONArray(files));
                }
            }
        } catch (Exception ignored) {
        }
        return record;
    }

    private static File crashDir() {
        return sContext == null ? null : new File(sContext.getFilesDir(), "npth");
    }

    private static File save(JSONObject record) {
        File dir = crashDir();
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        File f = new File(dir, "crash_" + record.optLong("crash_time") + "_" + System.nanoTime() + ".json");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(record.toString().getBytes(StandardCharsets.UTF_8));
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends the crash files left by earlier runs; each is deleted once the collector took it. */
    public static int uploadPending() {
        File dir = crashDir();
        File[] files = dir == null ? null : dir.listFiles();
        int sent = 0;
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] data = new byte[(int) f.length()];
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
                JSONObject record = new JSONObject(new String(data, StandardCharsets.UTF_8));
                if (send(CRASH_URL, record)) {
                    f.delete();
                    sent++;
                }
            } catch (Exception ignored) {
            }
        }
        return sent;
    }

    /** Sends one record; true when the collector answered {"message":"success"}. */
    static boolean send(String url, JSONObject record) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            Object aid = record.optJSONObject("header") != null ? record.optJSONObject("header").opt("aid") : null;
            String full = aid != null ? url + "?aid=" + aid : url;
            String resp = NetworkClient.getDefault().post(full, record.toString().getBytes(StandardCharsets.UTF_8), headers, null);
            return resp != null && "success".equals(new JSONObject(resp).optString("message"));
        } catch (Exception e) {
            return false;
        }
    }
}
