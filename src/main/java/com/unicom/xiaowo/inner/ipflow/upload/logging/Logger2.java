/*
 * Writes SDK messages to the Android log under the "WoProxy" tag. Its state is static: debug
 * output appears only while debugEnabled is set, and info and error always log.
 */
package com.unicom.xiaowo.inner.ipflow.upload.logging;

import android.util.Log;

import com.unicom.xiaowo.inner.ipflow.tools.WoProxyUtils;

public class Logger2
{

    private static StringBuilder buffer = null;
    private static Logger2 instance = null;
    private static boolean debugEnabled = false;

    /**
     * Besides setting the static flag, the constructor passes it to WoProxyUtils. setDebugEnabled
     * changes only the local flag.
     */
    private Logger2(boolean flag)
    {
        debugEnabled = flag;
        new WoProxyUtils().setDebugMode(debugEnabled ? 1 : 0);
    }

    public static void debug(String s)
    {
        if(debugEnabled)
            Log.i("WoProxy", s);
    }

    /**
     * The flag is used only when the first instance is created. Later calls return the existing
     * instance and ignore their argument.
     */
    protected static Logger2 getInstance(boolean flag)
    {
        if(instance == null)
            instance = new Logger2(flag);
        return instance;
    }

    public static void info(String s)
    {
        Log.i("WoProxy", (new StringBuilder()).append("info:").append(s).toString());
    }

    public static void error(String s)
    {
        Log.e("WoProxy", s);
    }

    protected void setDebugEnabled(boolean flag)
    {
        debugEnabled = flag;
    }

}
