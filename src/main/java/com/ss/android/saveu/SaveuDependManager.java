/*
 * Process-wide singleton that forwards each ISaveuDepend call to the adapter the host sets with
 * setSaveuDependAdapter. Until an adapter is set, every call returns a neutral value instead: null
 * from the string methods and false from the boolean ones. Callers such as the module-settings
 * fetch therefore see a missing adapter as an empty or unsuccessful response rather than as an
 * exception.
 */
package com.ss.android.saveu;

import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;
import com.bytedance.retrofit2.client.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveuDependManager implements ISaveuDepend{

    /**
     * Created eagerly, so inst() never returns null and needs no locking.
     */
    private static SaveuDependManager mInstance = new SaveuDependManager();
    private ISaveuDepend mSaveuDependAdapter;

    public static SaveuDependManager inst(){ return mInstance;}

    /**
     * Replaces any earlier adapter; passing null brings back the neutral fallback results.
     */
    public void setSaveuDependAdapter(ISaveuDepend saveuDependAdapter) {
        mSaveuDependAdapter = saveuDependAdapter;
    }


    @Override
    public String addCommonParams(String url, boolean allparam){
        if(null != mSaveuDependAdapter)
            return mSaveuDependAdapter.addCommonParams(url, allparam);
        else return null;
    }

    @Override
    public String executePost(int timeout,
                              String url,
                              byte[] content,
                              NetworkUtils.CompressType compressType,
                              String contentType) throws Exception{
        if(null != mSaveuDependAdapter)
            return mSaveuDependAdapter.executePost(timeout, url, content,compressType,contentType);
        else return null;
    }

    @Override
    public boolean isApiSuccess(JSONObject json) throws JSONException{
        // Without an adapter the API counts as failed, which sends the settings fetch down its
        // error path.
        if(null != mSaveuDependAdapter)
            return mSaveuDependAdapter.isApiSuccess(json);
        return false;
    }

    @Override
    public boolean downloadFile(int timeOut,
                             String url,
                             String dirPath,
                             String name,
                             String md5,
                             IDownloadPublisher<String> publisher,
                             String commonParams,
                             TaskInfo task,
                             List<Header> list,
                             String[] resultMsg,
                             int[] reasonCode) throws Exception{
        // resultMsg and reasonCode are out-arrays that the adapter may fill; without an adapter
        // they are left untouched and the method returns false.
        if(null != mSaveuDependAdapter)
            return mSaveuDependAdapter.downloadFile(timeOut, url, dirPath, name, md5, publisher, commonParams, task, list,resultMsg, reasonCode);
        return false;
    }
}
