/* Stand-in for the ttuploader SDK: video upload events (1 complete, 2 fail, 3 progress %, 4 cancel). */
package com.ss.ttuploader;

public interface TTVideoUploaderListener {
    void onNotify(int event, long info, TTVideoInfo videoInfo);

    void onLog(int what, int code, String info);

    int videoUploadCheckNetState(int errorCode, int tryCount);

    String getStringFromExtern(int key);
}
