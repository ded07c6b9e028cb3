/* Stand-in for the TTNet base library's download progress publisher: told how a download advances. */
package com.bytedance.frameworks.baselib.network.http.util;

public interface IDownloadPublisher<T> {
    void publishProgress(T progress);
}
