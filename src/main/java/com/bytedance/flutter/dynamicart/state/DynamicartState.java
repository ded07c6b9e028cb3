/*
 * Holds the state of one plugin. It is built directly or by one of two factories, which copy the
 * plugin version, extra text and priority from a KernelApp or a PluginDownloadBean. The remaining
 * fields keep their defaults (0 or null) until a setter changes them. After construction only the
 * plugin name is fixed; the status, version, progress and error details can all be replaced.
 */
package com.bytedance.flutter.dynamicart.state;

import com.bytedance.flutter.dynamicart.http.PluginDownloadBean;
import com.bytedance.flutter.dynamicart.manage.KernelApp;

/**
 * State of one kernel app (by plugin name): a status of DynamicartStatusCode, the plugin version
 * it concerns, download progress, and error details.
 */
public class DynamicartState {

    /**
     * The plugin name is final, the only field that cannot change after construction.
     */
    private final String pluginName;
    private int status;
    private int versionCode;
    private int errorCode;
    private Exception exception;
    /**
     * Both byte counts stay 0 until they are set, so any progress ratio computed from them must
     * handle a zero total.
     */
    private long bytesDownloaded;
    private long totalBytesToDownload;
    private String extra;
    private int priority;

    public DynamicartState(String pluginName, int status) {
        this.pluginName = pluginName;
        this.status = status;
    }

    /**
     * The app must not be null, because its getters are called directly. The error code and
     * exception stay at 0 and null.
     */
    public static DynamicartState fromKernelApp(KernelApp app, int status) {
        DynamicartState state = new DynamicartState(app.getPluginName(), status);
        state.versionCode = app.getPluginVersion();
        state.extra = app.getExtra();
        state.priority = app.getPriority();
        return state;
    }

    /**
     * The bean must not be null; its public fields are read directly, and the error fields stay at
     * their defaults.
     */
    public static DynamicartState fromPluginDownloadBean(PluginDownloadBean bean, int status) {
        DynamicartState state = new DynamicartState(bean.mPluginName, status);
        state.versionCode = bean.mVersionCode;
        state.extra = bean.mExtra;
        state.priority = bean.priority;
        return state;
    }

    public String getPluginName() {
        return pluginName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    public long getTotalBytesToDownload() {
        return totalBytesToDownload;
    }

    public void setTotalBytesToDownload(long totalBytesToDownload) {
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // Progress prints as downloaded/total, for example bytes=512/2048. The exception is added
        // only when present; extra is never printed.
        return "DynamicartState{pluginName=" + pluginName + ", status=" + status + ", versionCode=" + versionCode
                + ", errorCode=" + errorCode + ", bytes=" + bytesDownloaded + "/" + totalBytesToDownload
                + ", priority=" + priority + (exception != null ? ", exception=" + exception : "") + "}";
    }
}
