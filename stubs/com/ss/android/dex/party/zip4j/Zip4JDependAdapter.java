/* Stand-in for the dex-party Zip4J adapter (com.ss.android.dex.party.zip4j): unzips with the served zip4j library. */
package com.ss.android.dex.party.zip4j;

import com.bytedance.article.dex.IZip4JDepend;

import net.lingala.zip4j.core.ZipFile;

import java.io.File;

public class Zip4JDependAdapter implements IZip4JDepend {
    @Override
    public void unzipFileToDir(File unzipFile, File targetDir) throws Exception {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new java.io.IOException("cannot create " + targetDir);
        }
        new ZipFile(unzipFile).extractAll(targetDir.getAbsolutePath());
    }
}
