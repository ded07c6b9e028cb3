package com.bytedance.article.dex;

import java.io.File;

/** Unzips an archive (Zip4J) behind an adapter. */
public interface IZip4JDepend {

    void unzipFileToDir(File unzipFile, File targetDir) throws Exception;
}
