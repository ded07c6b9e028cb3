package com.bytedance.mpaas.alog;

import android.content.Context;

import com.bytedance.news.common.service.manager.IService;

import java.util.List;

public interface IALogService extends IService {

    /**
     * Builds and installs the ALog config, so call it before the other methods.
     */
    void init(Context context);

    /**
     * 获取ALOG文件路径
     */
    String getAlogDir();

    /**
     * 获取 beginTime 到 endTime 时间范围内的 ALOG 文件
     * <p>
     * 前提 beginTime < endTime
     */
    List<String> getALogFiles(long beginTime, long endTime);

    /**
     * 刷新 ALOG 缓冲
     */
    void flushAlogDataToFile();

    /**
     * 打印DEBUG
     */
    void logD(String tag, String msg);

    /**
     * 打印VERBOSE
     */
    void logV(String tag, String msg);

    /**
     * 打印INFO
     */
    void logI(String tag, String msg);

    /**
     * 打印WARN
     */
    void logW(String tag, String msg);

    /**
     * 打印ERROR
     */
    void logE(String tag, String msg);

    /**
     * 打印WARN，并将异常信息写入到本地文件
     */
    void logW(String tag, String msg, Throwable e);

    /**
     * 打印ERROR，并将异常信息写入到本地文件
     */
    void logE(String tag, String msg, Throwable e);

}
