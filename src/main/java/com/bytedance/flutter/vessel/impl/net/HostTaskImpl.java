/*
 * Runs file downloads and uploads for Flutter and reports them back as events through
 * VesselBridgeManager.postEventToFlutter. Downloads go through Downloader into the app's files
 * directory, after checking that the requested path stays inside it, and return the downloader's
 * task id. Each upload uses a video or image uploader stored in a map under an IdGen id; that id
 * is returned, tagged on every upload event and accepted by cancelUpload. Completion and failure
 * events remove the uploader by posting cancelUpload to the main thread.
 */
package com.bytedance.flutter.vessel.impl.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.host.api.network.IHostTaskService;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.flutter.vessel.utils.IdGen;
import com.bytedance.flutter.vessel.utils.ThreadUtil;
import com.bytedance.flutter.vessel.utils.Utils;
import com.google.gson.JsonObject;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.ttuploader.TTImageInfo;
import com.ss.ttuploader.TTImageUploader;
import com.ss.ttuploader.TTImageUploaderListener;
import com.ss.ttuploader.TTVideoInfo;
import com.ss.ttuploader.TTVideoUploader;
import com.ss.ttuploader.TTVideoUploaderListener;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostTaskImpl implements IHostTaskService {

    /**
     * Event codes compared against the event value passed to the uploaders' onNotify; handleNotify
     * has no case for UPLOAD_CANCEL.
     */
    private final static int UPLOAD_COMPLETE = 1;
    private final static int UPLOAD_FAIL = 2;
    private final static int UPLOAD_PROGRESS_UPDATE = 3;
    private final static int UPLOAD_CANCEL = 4;
    /**
     * Upload domain used when no host can be taken from the request URL.
     */
    private final static String UPLOAD_DEFAULT_DOMAIN = "upload.example";

    /**
     * Root that every download must stay inside; set from Context.getFilesDir() in the
     * constructor.
     */
    private File fileDir;
    private Context context;
    /**
     * Live uploaders by upload id. Entries are added just before start and removed by
     * cancelUpload, whether it is called by the user or after completion or failure.
     */
    private Map<Long, TTImageUploader> imageUploaderMap;
    private Map<Long, TTVideoUploader> videoUploaderMap;


    @Override
    public void cancelDownload(int downloadId) {
        // Takes the id that doDownloadFile returned.
        Downloader.getInstance(context).cancel(downloadId);
    }

    @Override
    public void cancelUpload(long uploadId) {
        // The video map is checked first. A found uploader is stopped, closed and removed; an id
        // in neither map is ignored.
        TTVideoUploader videoUploader = videoUploaderMap.get(uploadId);
        if(videoUploader != null){
            videoUploader.stop();
            videoUploader.close();
            videoUploaderMap.remove(uploadId);
            return;
        }
        TTImageUploader imageUploader = imageUploaderMap.get(uploadId);
        if(imageUploader != null){
            imageUploader.stop();
            imageUploader.close();
            imageUploaderMap.remove(uploadId);
        }
    }

    public HostTaskImpl(Context context) {
        this.context = context;
        this.fileDir = context.getFilesDir();
        this.imageUploaderMap = new HashMap<>();
        this.videoUploaderMap = new HashMap<>();
    }

    /**
     * Splits a requested path into (fileName, relativePath). An empty path gives a millisecond
     * timestamp plus ".tmp" and an empty relative path, so the file lands directly in fileDir.
     */
    private Pair<String, String> generateFileName(String filePath) {
        String fileName = "";
        String relativePath = "";
        if (TextUtils.isEmpty(filePath)) {
            fileName = System.currentTimeMillis() + ".tmp";
        } else {
            // split into directory part and file name at the last '/'
            int index = filePath.lastIndexOf('/');
            // For "a/b/c.txt" the slash is at 3, giving ("c.txt", "a/b"). A leading slash as in
            // "/c.txt" (index 0), a trailing slash as in "dir/", or no slash at all keeps the
            // whole string as the name with an empty relative path.
            if (index > 0 && index < filePath.length() - 1) {
                relativePath = filePath.substring(0, index);
                fileName = filePath.substring(index + 1);
            } else {
                fileName = filePath;
            }
        }
        return new Pair<>(fileName, relativePath);
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symlinks, so the result depends on
     * where the file really sits.
     */
    private boolean isInsideFileDir(File file) {
        try {
            String base = fileDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // A separator is appended so that a sibling such as "files2" does not pass as inside
            // "files"; fileDir itself also fails, since it lacks the trailing separator.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // If a canonical path cannot be resolved, the path counts as outside, so the download
            // is rejected.
            return false;
        }
    }

    public int doDownloadFile(final View flutterView, JsonObject args) {
        String url = args.get("url").getAsString();
        Pair<String, String> pair = generateFileName(GsonUtils.isNotNull(args.get("filePath")) ? args.get("filePath").getAsString() : "");
        String fileName = pair.first;
        String relativePath = pair.second;
        File saveDir = new File(fileDir, relativePath);
        // A path such as "../x.bin" resolves above fileDir and is rejected with
        // IllegalArgumentException before the downloader sees the request.
        if (!isInsideFileDir(new File(saveDir, fileName))) {
            throw new IllegalArgumentException("filePath must stay inside the files directory");
        }
        //header
        Map header = null;
        if (GsonUtils.isNotNull(args.get("header"))) {
            header = GsonUtils.fromJsonToMap(args.get("header"));
        }
        List<HttpHeader> headerList = null;
        // Header entries become HttpHeader objects; with no header object the list stays null.
        if (header != null) {
            headerList = new LinkedList<>();
            Set<Map.Entry> set = header.entrySet();
            for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                headerList.add(new HttpHeader((String) entry.getKey(), (String) entry.getValue()));
            }
        }
        // Listener callbacks run on the main thread. download() returns the task id that is given
        // back to the caller for cancelDownload.
        int taskId = Downloader.with(context).url(url).name(fileName).savePath(saveDir.getAbsolutePath()).extraHeaders(headerList)
                .mainThreadListener(new AbsDownloadListener() {

                    @Override
                    public void onSuccessed(DownloadInfo downloadInfo) {
                        super.onSuccessed(downloadInfo);
                        JsonObject map = new JsonObject();
                        map.addProperty("task_id", downloadInfo.getId());
                        // status_code is always 200 on success; no HTTP status is read from
                        // downloadInfo.
                        map.addProperty("status_code", HttpURLConnection.HTTP_OK);
                        map.addProperty("file_path", downloadInfo.getTargetFilePath());
                        VesselBridgeManager.postEventToFlutter(flutterView, "download_complete", map);
                    }

                    @Override
                    public void onProgress(DownloadInfo downloadInfo) {
                        if (downloadInfo == null) {
                            return;
                        }
                        JsonObject map = new JsonObject();
                        // Percentage of bytes done: 512 of 2048 gives 25.0. When the total is
                        // unknown (0 or less) progress is reported as 0, which avoids a division
                        // by zero.
                        double progress = downloadInfo.getTotalBytes() > 0 ? (double)downloadInfo.getCurBytes() / (double)downloadInfo.getTotalBytes() * 100d : 0d;
                        map.addProperty("progress", progress);
                        map.addProperty("total_bytes_done", downloadInfo.getCurBytes());
                        map.addProperty("total_bytes_expected", downloadInfo.getTotalBytes());
                        VesselBridgeManager.postEventToFlutter(flutterView, "download_progress_update", map);
                    }

                    @Override
                    public void onFailed(DownloadInfo downloadInfo, BaseException e) {
                        super.onFailed(downloadInfo, e);
                        JsonObject map = new JsonObject();
                        map.addProperty("task_id", downloadInfo.getId());
                        map.addProperty("err_msg", e.getErrorMessage());
                        VesselBridgeManager.postEventToFlutter(flutterView, "download_fail", map);
                    }
                }).download();

        return taskId;
    }

    public long doUploadFile(final View flutterView, JsonObject args) {
        // fileType defaults to "video", and any value other than "image" also goes to uploadVideo.
        String fileType="video";
        if(GsonUtils.isNotNull(args.get("fileType"))){
            fileType = args.get("fileType").getAsString();
        }
        switch (fileType){
            case "image":
                return uploadImage(flutterView, args);
            default:
                return uploadVideo(flutterView, args);
        }
    }

    private long uploadVideo(final View flutterView, JsonObject args) {

        TTVideoUploader uploader = null;
        try {
            uploader = new TTVideoUploader();
        } catch (Exception e) {
            e.printStackTrace();
            // Integer.MIN_VALUE is returned instead of an upload id when the uploader cannot be
            // constructed; nothing is registered then.
            return Integer.MIN_VALUE;
        }
        String url = args.get("url").getAsString();
        // The upload host comes from the request URL's domain; the URL itself is not given to the
        // uploader.
        String hostName = Utils.getDomainFromUrl(url);
        if (TextUtils.isEmpty(hostName)) {
            hostName = UPLOAD_DEFAULT_DOMAIN;
        }
        String filePath = args.get("filePath").getAsString();
        String userKey = "", authorization = "";
        Map header = GsonUtils.fromJsonToMap(args.get("header"));
        if (header != null) {
            // Only userKey and authorization are read from the header map; other header entries
            // are not passed on.
            userKey = Utils.getSafeStringFromMap("userKey", header);
            authorization = Utils.getSafeStringFromMap("authorization", header);
        }

        uploader.setPathName(filePath);
        uploader.setUserKey(userKey);
        uploader.setAuthorization(authorization);
        uploader.setVideoUploadDomain(hostName);
        final long id = IdGen.get().nextId();
        // Registered before start, so that cancelUpload and the completion handler can find the
        // uploader even if an event arrives quickly.
        videoUploaderMap.put(id, uploader);
        uploader.setListener(new TTVideoUploaderListener() {
            @Override
            public void onNotify(int event, long info, TTVideoInfo ttVideoInfo) {
                // Only onNotify is forwarded; the other listener methods do nothing or return
                // fixed values.
                handleNotify(flutterView, id, event, info);
            }

            @Override
            public void onLog(int i, int i1, String s) {

            }

            @Override
            public int videoUploadCheckNetState(int i, int i1) {
                return 0;
            }

            @Override
            public String getStringFromExtern(int i) {
                return null;
            }
        });
        uploader.start();
        return id;
    }

    /**
     * Turns uploader events into bridge events tagged with the upload id. Completion and failure
     * post their event and then schedule removal; progress only posts. Codes outside the three
     * handled cases are ignored.
     */
    private void handleNotify(View flutterView, long taskId,int event, long info){
        switch (event) {
            case UPLOAD_COMPLETE:
                JsonObject completeMap = new JsonObject();
                completeMap.addProperty("task_id", taskId);
                VesselBridgeManager.postEventToFlutter(flutterView, "upload_complete", completeMap);
                cancelUploadOnMain(taskId);
                break;
            case UPLOAD_FAIL:
                JsonObject failMap = new JsonObject();
                failMap.addProperty("task_id", taskId);

                VesselBridgeManager.postEventToFlutter(flutterView, "upload_fail", failMap);
                cancelUploadOnMain(taskId);
                break;
            case UPLOAD_PROGRESS_UPDATE:
                JsonObject progressMap = new JsonObject();
                progressMap.addProperty("task_id", taskId);
                // The uploader's info value is passed on unchanged as the progress.
                progressMap.addProperty("progress", info);
                VesselBridgeManager.postEventToFlutter(flutterView, "upload_progress_update", progressMap);
                break;
        }
    }

    /** The uploader's callback runs on its own thread; the uploader maps belong to the main thread. */
    private void cancelUploadOnMain(final long taskId) {
        ThreadUtil.asyncMain(new Runnable() {
            @Override
            public void run() {
                // For a finished upload this still stops and closes the uploader before removing
                // it. If a user cancel already removed the id, nothing happens.
                cancelUpload(taskId);
            }
        });
    }

    private long uploadImage(final View flutterView, JsonObject args) {
        TTImageUploader uploader = null;
        try {
            uploader = new TTImageUploader();
        } catch (Exception e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
        String url = args.get("url").getAsString();

        String hostName = Utils.getDomainFromUrl(url);
        if (TextUtils.isEmpty(hostName)) {
            hostName = UPLOAD_DEFAULT_DOMAIN;
        }
        String filePath = args.get("filePath").getAsString();
        String userKey = "", authorization = "";
        Map header = GsonUtils.fromJsonToMap(args.get("header"));
        if (header != null) {
            userKey = Utils.getSafeStringFromMap("userKey", header);
            authorization = Utils.getSafeStringFromMap("authorization", header);
        }

        // A count of 1 with a one-element array: each image upload sends exactly one file.
        uploader.setFilePath(1, new String[]{filePath});
        uploader.setUserKey(userKey);
        uploader.setAuthorization(authorization);
        uploader.setImageUploadDomain(hostName);
        final long id = IdGen.get().nextId();
        imageUploaderMap.put(id, uploader);
        uploader.setListener(new TTImageUploaderListener() {
            @Override
            public void onNotify(int event, long info, TTImageInfo ttImageInfo) {
                handleNotify(flutterView, id, event, info);
            }
        });
        uploader.start();
        return id;
    }


}
