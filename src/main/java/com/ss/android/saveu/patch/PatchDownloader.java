/*
 * Downloads hot-fix patch files through TTDownloader and serves as its own download callback.
 * interceptDownload returns true for incomplete requests, for patches that TTPatchManager reports
 * as present or switched off, and for a file already on disk with a matching MD5. After a
 * successful download with a matching MD5, the file is either added to the patch destination and
 * deleted at once, or handed to the main thread to be applied as a runtime patch and then deleted.
 * Files whose MD5 does not match, and failed downloads, are removed.
 */
package com.ss.android.saveu.patch;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;

import java.io.File;

public class PatchDownloader extends TTDownloader implements WeakHandler.IHandler,TTDownloader.DownloadCallBack {

    private static Object mLock = new Object();
    private Context mContext;
    private WeakHandler mHandler;

    /**
     * Each call builds a new downloader with its own main-thread handler.
     */
    public static PatchDownloader getPatchDownloader(Context context) {
        return new PatchDownloader(context);
    }

    private PatchDownloader(Context context) {
        super(context);

        mContext = context;
        //添加主线程消息
        if (mContext != null) {
            // Without a context there is no handler, so patches that need runtime application are
            // never applied.
            mHandler = new WeakHandler(Looper.getMainLooper(), this);
        }
    }

    @Override
    public void download(TTDownloadRequest request) {
        //实际下载部分
        super.download(request);
    }

    @Override
    protected boolean interceptDownload(TTDownloadRequest request) {

        // A request without a directory, name or MD5 is intercepted at once.
        if (request == null || request.mFileDir == null || request.mFileName == null || request.mMd5 == null) {
            return true;
        }

        try {
            if (mContext != null && TTPatchManager.getInstance(mContext).checkFileExists(request.mFileName)) {
                return true;
            }

            if (TTPatchManager.getInstance(mContext).checkoutDownLoadSwitch(request.mFileName, request.mVersionCode)) {
                return true;
            }

            //校验md5
            File file = new File(request.mFileDir, request.mFileName);
            // An existing file whose MD5 matches (hex compared ignoring case) is intercepted; a
            // mismatched file is deleted first so that the download starts clean. Any exception
            // here leads to returning false.
            if(file.exists()) {
                if(DigestUtils.md5Hex(file).equalsIgnoreCase(request.mMd5)) {
                    return true;
                } else {
                    //删除错误补丁文件
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected DownloadCallBack getDownloadCallBack() {
        return this;
    }

    @Override
    public void downloadFailed(TTDownloadRequest request) {

        // Without a directory and name there is no file to clean up.
        if (request == null || StringUtils.isEmpty(request.mFileDir) || StringUtils.isEmpty(request.mFileName)) {
            return;
        }

        try {
            File file = new File(request.mFileDir, request.mFileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void downloadSuccess(TTDownloadRequest request) {

        if (request == null || StringUtils.isEmpty(request.mFileDir) || StringUtils.isEmpty(request.mFileName)) {
            return;
        }

        try {
            File file = new File(request.mFileDir, request.mFileName);
            if (file.exists()) {
                if (DigestUtils.md5Hex(file).equalsIgnoreCase(request.mMd5)) {
                    // If checkoutOldVersionPatch is true, the file is added to the destination and
                    // the download removed right away; otherwise it goes to the main thread for
                    // runtime application.
                    if (TTPatchManager.getInstance(mContext).checkoutOldVersionPatch(request.mFileName, request.mVersionCode)) {
                        TTPatchManager.getInstance(mContext).addPatchToDest(file);
                        file.delete();
                    } else {
                        if (!TextUtils.isEmpty(file.getAbsolutePath()) && mHandler != null) {
                            Message msg = new Message();
                            // What value 1 is the only message handleMsg acts on.
                            msg.what = 1;
                            msg.obj = file;
                            mHandler.sendMessage(msg);
                        }
                    }
                } else {
                    // A file whose MD5 does not match is discarded and nothing is applied.
                    file.delete();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.what == 1) {
            if (msg.obj instanceof File) {
                try {
                    File downloadFile = (File)msg.obj;
                    if (downloadFile != null && downloadFile.exists()) {
                        if (!TextUtils.isEmpty(downloadFile.getAbsolutePath())) {
                            // The runtime patch is added on the main thread, where this handler
                            // runs.
                            TTPatchManager.getInstance(mContext).addRunTimePatch(downloadFile.getAbsolutePath());
                        }
                    }
                    // The downloaded copy is deleted on a new thread after addRunTimePatch
                    // returns, which keeps file work off the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                downloadFile.delete();
                            } catch (Throwable ex) {
                            }
                        }
                    }).start();
                } catch(Throwable t) {
                    // If applying fails, the file is deleted right here on the main thread.
                    t.printStackTrace();
                    ((File) msg.obj).delete();
                }
            }
        }
    }
}
