/*
 * Trace-section hooks with empty bodies; every call returns without doing anything.
 */
package com.bytedance.crash;

public class NpthTraceUtil {

    public static void setTraceEnabled(boolean enabled){}

    public static void beginSection(String tag){
    }

    public static void endSection(){

    }

}
