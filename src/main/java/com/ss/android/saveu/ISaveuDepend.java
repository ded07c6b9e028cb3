package com.ss.android.saveu;

import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;
import com.bytedance.retrofit2.client.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the host app lends the saveu module (set through
 * {@link SaveuDependManager#setSaveuDependAdapter}): its common request parameters, its HTTP stack
 * and its answer check.
 */
public interface ISaveuDepend {

    String addCommonParams(String url, boolean allparam);

    /** POSTs {@code content} (compressed as asked) and returns the answer text, at most {@code maxLength} bytes. */
    String executePost(int maxLength, String url, byte[] content, NetworkUtils.CompressType compressType,
                       String contentType) throws Exception;

    boolean isApiSuccess(JSONObject json) throws JSONException;

    boolean downloadFile(int maxLength, String url, String dirPath, String name, String md5,
                         IDownloadPublisher<String> publisher, String commonParams, TaskInfo task,
                         List<Header> headers, String[] resultMsg, int[] reasonCode) throws Exception;
}
