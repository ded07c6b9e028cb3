/* Stand-in for the ttuploader SDK: uploads one video file (see UploadTask for how). */
package com.ss.ttuploader;

import org.json.JSONObject;

public class TTVideoUploader {
    private final UploadTask task;
    private String pathName;
    private TTVideoUploaderListener listener;

    public TTVideoUploader() throws Exception {
        task = new UploadTask() {
            @Override
            String kind() {
                return "video";
            }

            @Override
            String filePath() {
                return pathName;
            }

            @Override
            void notify(int event, long info, JSONObject answer) {
                TTVideoInfo videoInfo = null;
                if (answer != null) {
                    videoInfo = new TTVideoInfo();
                    videoInfo.mVideoId = answer.optString("id");
                    videoInfo.mTosKey = answer.optString("key");
                }
                TTVideoUploaderListener l = listener;
                if (l != null) {
                    l.onNotify(event, info, videoInfo);
                }
            }
        };
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public void setUserKey(String userKey) {
        task.userKey = userKey == null ? "" : userKey;
    }

    public void setAuthorization(String authorization) {
        task.authorization = authorization == null ? "" : authorization;
    }

    public void setVideoUploadDomain(String domain) {
        task.domain = domain;
    }

    public void setListener(TTVideoUploaderListener listener) {
        this.listener = listener;
    }

    public void start() {
        task.startTask();
    }

    public void stop() {
        task.stopTask();
    }

    public void close() {
        listener = null;
    }
}
