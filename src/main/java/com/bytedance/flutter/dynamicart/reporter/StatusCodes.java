/*
 * Groups the integer status codes by phase into numeric ranges. PluginReportManager checks these
 * ranges to decide which extra fields an event gets. Download codes lie in 10000 to 12999 and
 * install codes in 20000 to 22999. Start, success and error each take their own thousand, and the
 * error ranges end just below an END bound.
 */
package com.bytedance.flutter.dynamicart.reporter;

public interface StatusCodes {
    interface DownloadStatusCode {
        /**
         * 下载开始[10000,11000)
         */
        int DOWNLOAD_START = 10000;

        /**
         * 下载成功[11000, 12000)
         */
        int DOWNLOAD_SUCCESS = 11000;

        /**
         * 下载失败[12000, 12999)
         */
        int DOWNLOAD_UNKNOWN_ERROR = 12000;
        //md5校验错误
        int DOWNLOAD_MD5_NOT_MATCH = 12001;

        /**
         * This is an exclusive upper bound in the range checks, so 12999 itself counts as neither
         * a download error nor a download result.
         */
        int DOWNLOAD_ERROR_END = 12999;
    }

    interface InstallStatusCode {
        /**
         * 安装开始[20000,21000)
         */
        int INSTALL_START = 20000;

        /**
         * 安装成功[21000, 22000)
         */
        int INSTALL_SUCCESS = 21000;

        /**
         * 安装失败[22000, 22999)
         */
        int INSTALL_UNKNOWN_ERROR = 22000;

        //verify阶段错误
        //1. client检验失败
        int INSTALL_CLIENT_VERSION_NOT_MATCH = 22001;
        //2. app检验失败
        int INSTALL_APP_VERSION_NOT_MATCH = 22002;
        //3. dependencies校验错误
        int INSTALL_DEPENDENCIES_NOT_MATCH = 22003;

        //拷贝文件失败
        int INSTALL_COPY_FILE_FAILED = 22004;

        int INSTALL_OLDER_APP_THAN_HOST = 22005;

        /**
         * This is an exclusive upper bound for install errors, so 22999 itself never gets a
         * throwable field.
         */
        int INSTALL_ERROR_END = 22999;
    }
}
