/*
 * Downloads the blocked-host list and acts as its own download callback. Before a download it
 * clears any earlier file at the target. It deletes the file when the download fails or when the
 * md5 differs from the request's. On a match it hands the file name to the Hijack singleton to
 * install.
 */
package com.bytedance.article.common.hijack;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.ss.android.saveu.patch.TTDownloadRequest;
import com.ss.android.saveu.patch.TTDownloader;

import java.io.File;

/**
 * 防劫持名单下载类
 */

public class HijackDownloader extends TTDownloader implements TTDownloader.DownloadCallBack {

    private Context mContext;
    /**
     * Returns a new instance on each call.
     */
    public static HijackDownloader getHijackDownloader(Context context){
        return new HijackDownloader(context);
    }

    private HijackDownloader(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public void download(TTDownloadRequest request) {
        super.download(request);
    }

    @Override
    public void downloadSuccess(TTDownloadRequest request) {
        if(request!=null
                && !TextUtils.isEmpty(request.mFileDir)
                && !TextUtils.isEmpty(request.mFileName)){
            try{
                File file = new File(request.mFileDir,request.mFileName);
                if(file.exists()){
                    // The md5 of the whole file is compared case-insensitively with the expected
                    // hex value; if Hijack has not been created, the verified temp file is left in
                    // place.
                    String md5 = DigestUtils.md5Hex(file);
                    if(md5.equalsIgnoreCase(request.mMd5)){
                        if((Hijack.getInstance() != null)){
                            //将临时文件名重新变回正常文件名
                            Hijack.getInstance().updateFile(request.mFileName);
                        }
                    }else{
                        file.delete();
                    }
                }
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

    @Override
    public void downloadFailed(TTDownloadRequest request) {
        if(request!=null
                && !TextUtils.isEmpty(request.mFileDir)
                && !TextUtils.isEmpty(request.mFileName)){
            try{
                File file = new File(request.mFileDir,request.mFileName);
                if(file!=null&&file.exists()){
                    file.delete();
                }
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

    @Override
    protected boolean interceptDownload(TTDownloadRequest request) {
        // Returns true for a request lacking directory, name or md5, and otherwise false after
        // deleting any earlier file at the target path.
        if(request==null || request.mFileDir == null || request.mFileName == null || request.mMd5 == null){
            return true;
        }
        try{
            File file = new File(request.mFileDir,request.mFileName);
            if(file!=null&&file.exists()){
                file.delete();
            }
        }catch(Throwable t){
        }
        return false;
    }

    @Override
    protected DownloadCallBack getDownloadCallBack() {
        return this;
    }
}
