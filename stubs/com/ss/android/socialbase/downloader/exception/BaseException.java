/*
 * Stand-in for the socialbase downloader SDK (not the vendor's code): the error a failed download
 * reports, with a small numeric code and a message.
 */
package com.ss.android.socialbase.downloader.exception;

public class BaseException extends Exception {

    /** Something unexpected (bad arguments, no URL). */
    public static final int ERROR_UNKNOWN = 1;
    /** Connection or read failure. */
    public static final int ERROR_NETWORK = 2;
    /** The server answered with a status other than 2xx. */
    public static final int ERROR_HTTP_STATUS = 3;
    /** The task allows Wi-Fi only and the device is not on Wi-Fi. */
    public static final int ERROR_ONLY_WIFI = 4;
    /** The file could not be written or moved into place. */
    public static final int ERROR_FILE = 5;
    /** The task was cancelled. */
    public static final int ERROR_CANCELED = 6;

    private final int errorCode;
    private final String errorMessage;

    public BaseException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public BaseException(int errorCode, Throwable cause) {
        super(String.valueOf(cause), cause);
        this.errorCode = errorCode;
        this.errorMessage = String.valueOf(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "BaseException{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "'}";
    }
}
