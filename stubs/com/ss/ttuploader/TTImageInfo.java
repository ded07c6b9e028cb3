/* Stand-in for the ttuploader SDK: what the server said about an uploaded image. */
package com.ss.ttuploader;

public class TTImageInfo {
    public String mImageUri;
    public String mImageToskey;
    public long mFileIndex;
}
