package com.ss.android.saveu;

/** Download progress bounds, in percent. */
public class DownloadCode {
    public static final int PROCESS_START = 0;
    /** Reported instead of 100 until the file is complete and renamed. */
    public static final int PROCESS_END_BEFORE = 99;
    public static final int PROCESS_END = 100;
}
