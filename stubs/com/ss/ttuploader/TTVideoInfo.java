/* Stand-in for the ttuploader SDK: what the server said about an uploaded video. */
package com.ss.ttuploader;

public class TTVideoInfo {
    public String mVideoId;
    public String mTosKey;
    public String mCoverUri;
}
