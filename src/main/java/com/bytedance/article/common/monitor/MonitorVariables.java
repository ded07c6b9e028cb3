/*
 * Holds process-wide startup-monitoring state as static fields: timestamps for the app, hot-start
 * and application phases, and flags for ads, dialogs, skip clicks and whether the main page
 * opened. Other code sets these through the static setters while startup proceeds and reads them
 * back later. None of the accessors synchronize, and only the delay flag is volatile.
 * uploadAppStartTime is the one method with logic: it reports the time elapsed since the recorded
 * app start once, then zeroes that start time so later calls do nothing.
 */
package com.bytedance.article.common.monitor;

public class MonitorVariables {
    public static long sAppStartTime = 0;    //appstart开始时间
    private static boolean sWaitFresocoInit; //标示是否需要等待fresco初始化
    private static volatile boolean sDelayOneSecond; //标示stage延迟1秒启动
    private static long sMainApplicationStartTime; //  mainApplication开始时间

    public static long sClickSkipTime = 0;  // 点击跳过时间
    private static long sApplicationEndTime = 0;  //  application结束时间
    public static long sHotAppStartTime = 0;
    private static boolean sHasShowAD;
    private static long sHotStartTime;      //  记录热启启动时间

    private static boolean sIsDirestToMain; //是否直接到主页
    private static boolean sIsHotStart;  //记录是否热启启动
    private static boolean sIsHasStartMain; //标记是否已打开主页
    private static boolean sIsClickSkipToMain = false;     //标记是否是点击跳过广告，直接到了主页
    private static boolean sIsShowDialog;   //标记是否显示过dialog
    private static boolean sIsAppStart;       //标记appStartTime是否已上传
    private static boolean sStartGoTomainTime;  //记录是否已记录开主页时间

    private static boolean sIsFirstStart;

    /**
     * One-way switch: nothing in this class sets the flag back to false.
     */
    public static void setWaitFrescoInit() {
        sWaitFresocoInit = true;
    }

    public static boolean getFrescoInit() {
        return sWaitFresocoInit;
    }

    public static void setDelayOneSecond(boolean delayOneSecond) {
        sDelayOneSecond = delayOneSecond;
    }

    public static boolean getDelayOneSecond() {
        return sDelayOneSecond;
    }

    public static boolean getIsShowDialog() {
        return sIsShowDialog;
    }

    public static void setIsShowDialog(boolean bool) {
        sIsShowDialog = bool;
    }

    public static boolean getIsHasStartMain() {
        return sIsHasStartMain;
    }

    public static void setIsHasStartMain(boolean bool) {
        sIsHasStartMain = bool;
    }

    /**
     * Becomes true only inside uploadAppStartTime after a report is sent, and nothing here resets
     * it.
     */
    public static boolean getIsAppStart () {
        return sIsAppStart;
    }

    public static boolean getIsHotStart() {
        return sIsHotStart;
    }

    public static void setIsHotStart(boolean isHotStart) {
        MonitorVariables.sIsHotStart = isHotStart;
    }

    public static long getMainApplicationStartTime() {
        return sMainApplicationStartTime;
    }

    public static void setMainApplicationStartTime(long mainApplicationStartTime) {
        MonitorVariables.sMainApplicationStartTime = mainApplicationStartTime;
    }

    public static long getHotStartTime() {
        return sHotStartTime;
    }

    public static void setHotStartTime(long hotStartTime) {
        sHotStartTime = hotStartTime;
    }

    public static boolean issStartGoTomainTime() {
        return sStartGoTomainTime;
    }

    public static void setsStartGoTomainTime(boolean startGoTomainTime) {
        MonitorVariables.sStartGoTomainTime = startGoTomainTime;
    }

    public static boolean getHasShowAD() {
        return sHasShowAD;
    }

    public static void setHasShowAD(boolean hasShowAD) {
        MonitorVariables.sHasShowAD = hasShowAD;
    }

    public static boolean getIsDirestToMain() {
        return sIsDirestToMain;
    }

    public static void setIsDirestToMain(boolean isDirestToMain) {
        MonitorVariables.sIsDirestToMain = isDirestToMain;
    }

    public static long getAppStartTime() {
        return sAppStartTime;
    }

    public static long getHotAppStartTime() {
        return sHotAppStartTime;
    }

    public static void setIsClickSkipToMain(boolean isClickSkipToMain) {
        MonitorVariables.sIsClickSkipToMain = isClickSkipToMain;
    }

    public static boolean getIsClickSkipToMain(){
        return sIsClickSkipToMain;
    }

    public static void setHotAppStartTime(long hotAppStartTime) {
        MonitorVariables.sHotAppStartTime = hotAppStartTime;
    }

    /**
     * A value of 0 means no start is pending; uploadAppStartTime skips reporting unless this is
     * positive and writes 0 back after reporting.
     */
    public static void setAppStartTime(long time) {
        sAppStartTime = time;
    }

    public static long getClickSkipTime() {
        return sClickSkipTime;
    }

    public static void setApplicationEndTime(long time) {
        sApplicationEndTime = time;
    }

    /**
     * True only when uploadAppStartTime took its first-start branch, that is, when the saved
     * version code was 0 or differed from the current one.
     */
    public static boolean getIsFirstStart() {
        return sIsFirstStart;
    }

    public static long getApplicationEndTime() {
        return sApplicationEndTime;
    }

    public static void setClickSkipTime(long clickTime) {
        sClickSkipTime = clickTime;
    }
    private static Object mLock = new Object();
    /**
     * 上传appStartTime，上传后清零以保证只上传一次
     * @param savedVersionCode 记录的老版本versionCode
     * @param versionCode 新版本versionCode
     */
    public static void uploadAppStartTime(int savedVersionCode,int versionCode){
        //启动时间大于0时才上传
        if (MonitorVariables.getAppStartTime() > 0) {
            // The same nonzero version as last saved counts as a normal launch; a saved code of 0
            // or a changed code, e.g. saved 100 and current 101, goes to the first-start branch.
            if(savedVersionCode!= 0 && savedVersionCode ==versionCode){
                // Duration is wall-clock milliseconds since the recorded start, e.g. start 1000
                // and now 3500 gives 2500.
                MonitorToutiao.monitorDirectOnTimer("appStartTime", "duration",
                        System.currentTimeMillis() - MonitorVariables.getAppStartTime());
            }else{
                sIsFirstStart = true;
                MonitorToutiao.monitorDirectOnTimer("appFirstStartTime", "duration",
                        System.currentTimeMillis() - MonitorVariables.getAppStartTime());
            }

            // Clearing the start time is what limits reporting to once: the outer check fails on
            // every later call until a new start time is set.
            MonitorVariables.setAppStartTime(0);
            sIsAppStart = true;
        }

    }
}
