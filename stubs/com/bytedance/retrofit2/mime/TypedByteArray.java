/* Stand-in for TTNet retrofit's byte-array body (both directions). */
package com.bytedance.retrofit2.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TypedByteArray implements TypedInput, TypedOutput {
    private final String mMimeType;
    private final byte[] mBytes;
    private final String mFileName;

    /** fileName (optional): the name of the part in a multipart body. */
    public TypedByteArray(String mimeType, byte[] bytes, String... fileName) {
        mMimeType = mimeType == null ? "application/octet-stream" : mimeType;
        mBytes = bytes == null ? new byte[0] : bytes;
        mFileName = fileName.length > 0 ? fileName[0] : null;
    }

    public byte[] getBytes() { return mBytes; }
    @Override public String fileName() { return mFileName; }
    @Override public String mimeType() { return mMimeType; }
    @Override public long length() { return mBytes.length; }
    @Override public void writeTo(OutputStream out) throws IOException { out.write(mBytes); }
    @Override public InputStream in() { return new ByteArrayInputStream(mBytes); }
}
