/*
 * Keeps a set of blocked hosts and answers whether a URL's host is in it. The singleton restores
 * the last list descriptor (version code, md5, url) from SharedPreferences and loads hijack.json
 * on a background thread. updateHijackInfo saves a changed descriptor and has HijackDownloader
 * fetch the list into hijack_temp.json. Once its md5 checks out, updateFile swaps that file in as
 * hijack.json and reloads the set.
 */
package com.bytedance.article.common.hijack;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.article.common.utils.TTUtils;
import com.bytedance.frameworks.baselib.network.dispatcher.ApiThread;
import com.bytedance.frameworks.baselib.network.dispatcher.IRequest;
import com.ss.android.saveu.patch.TTDownloadRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONObject;

/**
 * 防劫持黑名单管理类
 */

public class Hijack {
    //json结果
    private static final String HIJACK_INFO = "hijack_black_list_info";
    private static final String HIJCK_INFO_TABLE = "hijack_html_black_list_table";

    private static final String HIJACK_TEMP_FILE_NAME = "hijack_temp.json";
    private static final String HIJACK_FILE_NAME = "hijack.json";
    private static final String HIJACK_FILES_DIR = "hijckBlacklist";

    private static final int SIZE_LIMIT = 2*1024*1024; //2M

    /**
     * Static lock shared by updateFile and readBlackListFromFile, so a read never sees hijack.json
     * between its deletion and the rename of the temp file.
     */
    private static final Object mLock = new Object();

    /**
     * Descriptor of the list last accepted, restored by the constructor and replaced by
     * updateHijackInfo, which compares against it.
     */
    private volatile int mVersionCode;
    private volatile String mMd5;
    private volatile String mUrl;

    /**
     * Concurrent set, so isMatchBlackList can read while the loader thread replaces its content.
     */
    private ConcurrentSkipListSet<String> mBlackHostList = new ConcurrentSkipListSet<>();

    private static volatile Hijack sInstance;

    private static Context mContext;

    private boolean mIsInit;
    private Hijack(Context context){
        if(mIsInit){
            return;
        }
        mContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(HIJCK_INFO_TABLE, Context.MODE_PRIVATE);
        // If the saved JSON is absent or unparsable, the version stays 0 and md5 and url stay
        // null, so the first updateHijackInfo call with non-empty JSON starts a download.
        String js = sharedPreferences.getString(HIJACK_INFO,null);
        if(!TextUtils.isEmpty(js)){
            try {
                JSONObject jsonObject = new JSONObject(js);
                mVersionCode = jsonObject.optInt("versioncode",0);
                mMd5 = jsonObject.optString("md5",null);
                mUrl = jsonObject.optString("url",null);
            } catch (Throwable ignore) {
            }
        }
        // Loading runs on its own thread, so isMatchBlackList returns false for every URL until
        // the file has been read.
        initBlackList();
        mIsInit=true;
    }

    /**
     * Double-checked creation; only the first call's context is used.
     */
    public static Hijack hijackInit(Context context) {
        if(sInstance == null){
            synchronized (Hijack.class){
                if(sInstance == null){
                    sInstance = new Hijack(context);
                }
            }
        }
        return sInstance;
    }

    private void initBlackList(){
        new ApiThread("hijack black", IRequest.Priority.NORMAL) {
            @Override
            public void run() {
                readBlackListFromFile();
            }
        }.start();
    }

    public static Hijack getInstance(){
        return sInstance;
    }

    public boolean isMatchBlackList(String url){

        if(!TextUtils.isEmpty(url) && TTUtils.isHttpUrl(url) && mBlackHostList!=null){
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return host != null && mBlackHostList.contains(host);
        }
        return false;
    }

    public void updateHijackInfo(JSONObject jsonObject){
        if(jsonObject==null || jsonObject.length() <=0){
            return;
        }
        try{
            // A difference in any of version code, md5 or url counts as new; a missing md5 or url
            // reads as an empty string, which never equals a null held value.
            if(jsonObject.optInt("versioncode")!= mVersionCode
                    || !jsonObject.optString("md5").equalsIgnoreCase(mMd5)
                    || !jsonObject.optString("url").equalsIgnoreCase(mUrl)){
                // Held values change before the download starts, so repeating the same JSON starts
                // no second download even if this one fails.
                mVersionCode = jsonObject.optInt("versioncode",0);
                mMd5 = jsonObject.optString("md5",null);
                mUrl = jsonObject.optString("url",null);

                SharedPreferences sharedPreferences = mContext.getSharedPreferences(HIJCK_INFO_TABLE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(HIJACK_INFO,jsonObject.toString()).apply();

                // Targets the temp name, so the file being read is replaced only after the md5
                // check in HijackDownloader.
                TTDownloadRequest request = new TTDownloadRequest
                        .Builder()
                        .setFileDir(getFileDir())
                        .setFileName(HIJACK_TEMP_FILE_NAME)
                        .setMd5(mMd5)
                        .setmMaxLimited(SIZE_LIMIT)
                        .setUrl(mUrl)
                        .setVersionCode(mVersionCode)
                        .setWifiOnly(false)
                        .build();
                HijackDownloader downloader = HijackDownloader.getHijackDownloader(mContext);
                downloader.download(request);
            }
        }catch (Throwable t){
        }

    }

    /**
     * Path of the hijckBlacklist subdirectory of the app files directory, or null if building it
     * throws; the directory is not created here.
     */
    private String getFileDir(){
        try {
            File dir = new File(mContext.getFilesDir(),HIJACK_FILES_DIR);
            return dir.getPath();
        }catch (Exception e){

        }
        return null;
    }

    /**
     * fileName must name a file already in that directory; an empty name or a null directory path
     * returns early.
     */
    public void updateFile(String fileName){
        if(TextUtils.isEmpty(fileName)){
            return;
        }
        boolean ret;
        try{
            synchronized (mLock){
                String dir = getFileDir();
                if(TextUtils.isEmpty(dir)){
                    return;
                }
                // Deleting first frees the target for renameTo; if the delete fails, the temp file
                // stays and the set is not reloaded.
                File formalFile = new File(dir, HIJACK_FILE_NAME);
                if(formalFile.exists()){
                    ret = formalFile.delete();
                }else{
                    ret = true;
                }
                if(ret){
                    File tempFile = new File(dir,fileName);
                    ret = tempFile.renameTo(new File(dir,HIJACK_FILE_NAME));
                }
            }
            if(ret){
                readBlackListFromFile();
            }
        }catch (Throwable t){
        }
    }

    /**
     * Builds a new set from hijack.json with one trimmed, non-blank line per host, reading at most
     * 10000 lines; duplicates collapse. An empty result or a missing file leaves the current hosts
     * untouched.
     */
    private void readBlackListFromFile(){
        try{
            HashSet<String> set = new HashSet<>();
            synchronized (mLock){
                File file = new File(getFileDir(), HIJACK_FILE_NAME);
                if(file.exists()){
                    final int MAX_LINE = 10000;
                    InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
                    BufferedReader br = new BufferedReader(isr);
                    String line = null;
                    int i = 0;
                    while((line = br.readLine()) != null){
                        if(i >= MAX_LINE){
                            break;
                        }
                        i ++;
                        line = line.trim();
                        if(!TextUtils.isEmpty(line)){
                            set.add(line);
                        }
                    }
                    isr.close();
                }
            }

            if(!set.isEmpty()){
                mBlackHostList.clear();
                mBlackHostList.addAll(set);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }
}
