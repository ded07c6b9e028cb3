/* Stand-in for the ttuploader SDK: image upload events (1 complete, 2 fail, 3 progress %, 4 cancel). */
package com.ss.ttuploader;

public interface TTImageUploaderListener {
    void onNotify(int event, long info, TTImageInfo imageInfo);
}
