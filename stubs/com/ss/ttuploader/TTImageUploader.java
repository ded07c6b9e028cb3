/* Stand-in for the ttuploader SDK: uploads an image file (the first path given; see UploadTask). */
package com.ss.ttuploader;

import org.json.JSONObject;

public class TTImageUploader {
    private final UploadTask task;
    private String[] paths = new String[0];
    private TTImageUploaderListener listener;

    public TTImageUploader() throws Exception {
        task = new UploadTask() {
            @Override
            String kind() {
                return "image";
            }

            @Override
            String filePath() {
                return paths.length == 0 ? "" : paths[0];
            }

            @Override
            void notify(int event, long info, JSONObject answer) {
                TTImageInfo imageInfo = null;
                if (answer != null) {
                    imageInfo = new TTImageInfo();
                    imageInfo.mImageUri = answer.optString("id");
                    imageInfo.mImageToskey = answer.optString("key");
                }
                TTImageUploaderListener l = listener;
                if (l != null) {
                    l.onNotify(event, info, imageInfo);
                }
            }
        };
    }

    public void setFilePath(int count, String[] paths) {
        this.paths = paths == null ? new String[0] : paths;
    }

    public void setUserKey(String userKey) {
        task.userKey = userKey == null ? "" : userKey;
    }

    public void setAuthorization(String authorization) {
        task.authorization = authorization == null ? "" : authorization;
    }

    public void setImageUploadDomain(String domain) {
        task.domain = domain;
    }

    public void setListener(TTImageUploaderListener listener) {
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
