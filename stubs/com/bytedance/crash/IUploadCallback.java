/* Stand-in for the crash SDK's upload result callback. */
package com.bytedance.crash;

public interface IUploadCallback {
    void afterUpload(boolean success);
}
