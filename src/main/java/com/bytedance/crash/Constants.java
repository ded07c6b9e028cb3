/*
 * Holds shared constants for crash reporting: delimiter strings, numeric state and error codes,
 * event type names and JSON-style event keys. Each group is a nested static class, so callers
 * write qualified names such as Constants.ErrorCode.SUCCESS. No class here has any logic; it only
 * holds values.
 */
package com.bytedance.crash;

public class Constants {
    public static final String ANDROID = "Android";

    /**
     * Three delimiter strings: a multi-character one, a colon and a tab.
     */
    public static final class Split {
        public static final String KV_JAVA = "#_#";
        public static final String KV_NATIVE = ":";
        public static final String TAB = "\t";

    }

    /**
     * Each state, including the combined ones, is its own sequential number rather than a bit
     * flag. OR-ing two of them therefore gives a wrong result: SIGNAL | BLOCK is 401 | 402 = 403,
     * which equals FILE and not SIGNAL_BLOCK (404).
     */
    public static final class State {
        public static final int SIGNAL = 401;
        public static final int BLOCK = 402;
        public static final int FILE = 403;
        public static final int SIGNAL_BLOCK = 404;
        public static final int SIGNAL_FILE = 405;
        public static final int BLOCK_FILE = 406;
        public static final int ALL = 407;
        public static final int NONE = 408;

    }

    /**
     * Codes are grouped by range: 0 means success, the 100s cover start, the 200s cover upload and
     * the 300s cover log lookup.
     */
    public static final class ErrorCode {
        public static final int SUCCESS = 0;// 成功
        public static final int START_NOT_ALLOW = 100;//启动没收到通知
        public static final int START_NOT_DISPATCH = 101; //无法分发事件
        public static final int START_DART_ERR_EMPTY = 102; //dartload 异常
        public static final int START_EXCEPTION = 103; //启动异常
        public static final int UPLOAD_BODY_NULL = 200; //body为空
        public static final int UPLOAD_URL_EMPTY = 201; //上传地址为空
        public static final int UPLOAD_CRASH_TYPE_EMPTY = 201; //崩溃类型为空
        public static final int UPLOAD_SEND_DATA_NULL = 202; //上传数据为空
        public static final int UPLOAD_RESPONSE_DATA_NULL = 203; //回包数据为空
        public static final int UPLOAD_RESPONSE_DATA_ERROR = 204; //回包数据异常
        public static final int UPLOAD_RESPONSE_DATA_JSON_ERROR = 205; //数据解析失败
        public static final int UPLOAD_HTTP_CODE_ERROR = 206; //上传接口状态码错误
        public static final int UPLOAD_HTTP_ERROR = 207; //服务端的业务错误
        public static final int UPLOAD_EXCEPTION = 208; // 上传异常
        public static final int UPLOAD_DART_ERR_EMPTY = 209;// dart 上传文件为空
        public static final int UPLOAD_NEW_PROCESS_DATA_EMPTY = 210;// 读取上次进程信息为空
        public static final int UPLOAD_NATIVE_EXCEPTION = 211; //native处理异常
        public static final int LOG_FAIL = 300; // 日志查询为空
        public static final int LOG_EXCEPTION = 301; // 日志查询失败
    }

    /**
     * Unlike the other groups, these fields are not final, so any code can reassign them at
     * runtime.
     */
    public static final class EventType {
        public static String CRASH_ORIGIN = "crash_origin";
        public static String CRASH_START = "crash_start";
        public static String CRASH_MID = "crash_mid";
        public static String CRASH_END = "crash_end";
        public static String LOG_START = "log_start";
        /**
         * Ends in an underscore, unlike the other event names.
         */
        public static String LOG_STEP = "log_step_";
        public static String LOG_EXCEPTION = "log_err";
        public static String LOG_END = "log_end";
        public static String UPLOAD_START = "upload_start";
        public static String UPLOAD_END = "upload_end";
        public static String MARK_ALOG = "mark_alog";
        public static String COLLECT_ALOG = "collect_alog";
        public static String UPLOAD_ALOG = "upload_alog";
        public static String CRASH_CALLBACK = "crash_callback";

    }

    /**
     * Key names for event records; EVENT_TYPE pairs with the EventType values and STATE with the
     * State codes.
     */
    public static final class EventKey {
        public static final String EVENT_TYPE = "event_type";
        public static final String CRASH_TYPE = "crash_type";
        public static final String EVENT_TIME = "event_time";
        public static final String CRASH_SUMMARY = "crash_summary";
        public static final String ERROR_INFO = "error_info";
        public static final String UUID = "uuid";
        public static final String STATE = "state";
        public static final String EVENT = "event";

    }

    public static final class URL {

        public static final String EVENT_URL = "https://log.snssdk.com/monitor/collect/c/crash_client_event";
    }
}
