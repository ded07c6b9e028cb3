package com.bytedance.article.dex;

import java.io.File;
import java.io.IOException;

/** Installs an HTTP response cache for URL connections. */
public interface IHttpResponseCacheDepend {

    void install(File cacheDir, long maxSize) throws IOException;
}
