/*
 * Describes one installable Dart kernel package and converts it to and from its JSON form, or
 * builds it from a zip archive. fromFile hashes the whole file and reads manifest.json out of the
 * zip. It builds the object with fromJson, then lets KernelAppManager.applyPluginInfo fill in data
 * keyed by that hash before checking the plugin id, name and version. toJson writes the keys that
 * fromJson reads, and state is stored as one of the int constants declared here.
 */
package com.bytedance.flutter.dynamicart.manage;

import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.log.DynamicartLogger;
import com.bytedance.flutter.dynamicart.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KernelApp是Dafnt运行和存储的基本单元，指定dart运行所需要的一切信息
 */

public class KernelApp {

    /**
     * 资源未安装
     */
    public static final int PENDING = 0;

    /**
     * 资源已安装
     */
    public static final int INSTALLED = 1;

    /**
     * 资源已安装，但已失效
     */
    public static final int INSTALLED_EXPIRED = 2;

    /**
     * 安装失败
     */
    public static final int INSTALLED_FAILED = 3;

    /**
     * 校验失败
     */
    public static final int VERIFY_FAILED = 4;

    /**
     * These fields are package-private: fromJson sets them, and other code in this package, such
     * as KernelAppInstaller, updates state.
     */
    String packageName;
    /**
     * Null when the "version" key is missing or does not parse.
     */
    DartVersion versionCode;
    /**
     * Holds one of PENDING, INSTALLED, INSTALLED_EXPIRED, INSTALLED_FAILED or VERIFY_FAILED.
     * fromJson falls back to PENDING when the key is absent.
     */
    int state = PENDING;
    int pluginId;
    String pluginName;
    int pluginVersion;
    int maxAppVersion;
    int minAppVersion;
    int priority;
    String extra;
    String md5;

    /**
     * fromJson fills this with one entry per key of the "dependencies" object.
     */
    final List<DartDependency> dependencies = new LinkedList<>();

    /**
     * Private, so instances come only from fromJson, which fromFile also uses.
     */
    private KernelApp() {
    }

    /**
     * 获取额外信息
     */
    public String getExtra() {
        return extra;
    }


    /**
     * get kernel package name from dart kernel app
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * get dart version from kernel app
     */
    public DartVersion getVersionCode() {
        return versionCode;
    }

    /**
     * get plugin id
     */
    public int getPluginId() {
        return pluginId;
    }

    /**
     * get plugin name
     */
    public String getPluginName() {
        return pluginName;
    }

    /**
     * get plugin version
     */
    public int getPluginVersion() {
        return pluginVersion;
    }

    /**
     * get min app version
     */
    public int getMinAppVersion() {
        return minAppVersion;
    }

    /**
     * get max app version
     */
    public int getMaxAppVersion() {
        return maxAppVersion;
    }

    /**
     * get priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * get md5
     */
    public String getMd5() {
        return md5;
    }

    public List<DartDependency> getDependencies() {
        // Returns the internal list itself, so a caller's changes alter this app.
        return dependencies;
    }

    public int getState() {
        return state;
    }

    /**
     * If a put throws JSONException, the exception is swallowed and the keys added so far are
     * returned.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("pluginId", pluginId);
            object.put("pluginName", pluginName);
            object.put("packageName", packageName);
            // A missing version is written as "", which fromJson cannot parse, so it reads back as
            // a null versionCode.
            object.put("version", versionCode == null ? "" : versionCode.toString());
            object.put("state", state);
            object.put("pluginVersion", pluginVersion);
            object.put("minAppVersion", minAppVersion);
            object.put("maxAppVersion", maxAppVersion);
            object.put("priority", priority);
            // org.json removes a key when put is given null, so a null extra or md5 is left out
            // and reads back through optString as "".
            object.put("extra", extra);
            object.put("md5", md5);
            // Written as an object keyed by package name, each value holding optional "minVersion"
            // and "maxVersion" strings. Two dependencies with the same package name collapse to
            // the last one written.
            if (!dependencies.isEmpty()) {
                JSONObject dependencyObject = new JSONObject();
                for (DartDependency dependency : dependencies) {
                    JSONObject sub = new JSONObject();
                    if (dependency.minVersionCode != null) {
                        sub.put("minVersion", dependency.minVersionCode.toString());
                    }
                    if (dependency.maxVersionCode != null) {
                        sub.put("maxVersion", dependency.maxVersionCode.toString());
                    }
                    dependencyObject.put(dependency.packageName, sub);
                }
                object.put("dependencies", dependencyObject);
            }
        } catch (JSONException e) {
            // ignore
        }
        return object;
    }

    /**
     * Missing numeric keys become 0 and missing string keys become "" through optInt and
     * optString. A bad version is only printed, which leaves versionCode null without failing the
     * parse.
     */
    public static KernelApp fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        KernelApp kernelApp = new KernelApp();
        kernelApp.packageName = object.optString("packageName");
        kernelApp.pluginId = object.optInt("pluginId");
        kernelApp.pluginName = object.optString("pluginName");
        kernelApp.pluginVersion = object.optInt("pluginVersion");
        kernelApp.minAppVersion = object.optInt("minAppVersion");
        kernelApp.maxAppVersion = object.optInt("maxAppVersion");
        kernelApp.priority = object.optInt("priority");
        kernelApp.extra = object.optString("extra");
        kernelApp.md5 = object.optString("md5");
        // optString returns "" when the key is absent, and parse("") fails the pattern.
        String versionStr = object.optString("version");
        try {
            kernelApp.versionCode = DartVersion.parse(versionStr);
        } catch (DartVersion.InvalidDartVersionException e) {
            e.printStackTrace();
        }
        kernelApp.state = object.optInt("state", PENDING);
        // A dependency whose value is not an object, e.g. "pkg": "1.0.0", is still added, with
        // both bounds null.
        JSONObject dependencyObject = object.optJSONObject("dependencies");
        if (dependencyObject != null) {
            Iterator<String> iterator = dependencyObject.keys();
            while (iterator.hasNext()) {
                String packageName = iterator.next();
                DartDependency dependency = new DartDependency();
                dependency.packageName = packageName;
                JSONObject versionObject = dependencyObject.optJSONObject(packageName);
                if (versionObject != null) {
                    String minVersionStr = versionObject.optString("minVersion");
                    // Empty strings are skipped rather than parsed, so an absent bound stays null.
                    if (!TextUtils.isEmpty(minVersionStr)) {
                        try {
                            dependency.minVersionCode = DartVersion.parse(minVersionStr);
                        } catch (DartVersion.InvalidDartVersionException e) {
                            e.printStackTrace();
                        }
                    }
                    String maxVersionStr = versionObject.optString("maxVersion");
                    if (!TextUtils.isEmpty(maxVersionStr)) {
                        try {
                            dependency.maxVersionCode = DartVersion.parse(maxVersionStr);
                        } catch (DartVersion.InvalidDartVersionException e) {
                            e.printStackTrace();
                        }
                    }
                }
                kernelApp.dependencies.add(dependency);
            }
        }
        return kernelApp;
    }

    /**
     * Returns null for a null file, a zip without manifest.json, an unreadable file or manifest,
     * or an app that still lacks a plugin id, name or version after applyPluginInfo.
     */
    public static KernelApp fromFile(File zip) {

        if (zip == null) {
            return null;
        }

        try {
            // Hash of the whole archive, computed before the zip is opened. It is the key passed
            // to applyPluginInfo.
            String md5 = DigestUtils.md5Hex(zip);
            ZipFile zipFile = new ZipFile(zip);
            ZipEntry manifestEntry = zipFile.getEntry("manifest.json");
            // The zip is closed here because the finally block below does not cover this early
            // return.
            if (manifestEntry == null) {
                zipFile.close();
                return null;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                InputStream inputStream = zipFile.getInputStream(manifestEntry);
                StreamUtils.copyStream(inputStream, outputStream);
            } finally {
                // The manifest is copied fully into memory first, so parsing happens after the zip
                // is closed.
                zipFile.close();
            }
            // toString decodes the bytes with the platform default charset.
            String manifestString = outputStream.toString();
            KernelApp kernelApp = fromJson(new JSONObject(manifestString));
            if (kernelApp == null) {
                return null;
            }
            // Runs before the check below, so the check sees any values the manager sets for this
            // md5.
            KernelAppManager.getInstance().applyPluginInfo(md5, kernelApp);
            // pluginId and pluginVersion must be positive and pluginName non-empty. A manifest
            // without "pluginVersion" reads 0 and is rejected unless applyPluginInfo supplied a
            // version.
            if (kernelApp.pluginId <= 0 || TextUtils.isEmpty(kernelApp.pluginName) || kernelApp.pluginVersion <= 0) {
                DynamicartLogger.testLog("KernelApp的插件名或插件版本号为空：" + kernelApp.toString());
                Dynamicart.getAdapter().getErrorInfoNotifier().onErrorInfo("KernelApp的插件名或插件版本号为空：" + kernelApp.pluginName + "|" + kernelApp.pluginVersion);
                return null;
            }
            return kernelApp;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // Same text as toJson, used in log messages and error reports.
        return toJson().toString();
    }
}
