/* Stand-in for TTNet retrofit's byte-array body (both directions). */
package com.bytedance.retrofit2.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TypedByteArray implements TypedInput, TypedOutput {
    private final String mMimeType;
    private final byte[] mBytes;

    public TypedByteArray(String mimeType, byte[] bytes, String... unused) {
        mMimeType = mimeType == null ? "application/octet-stream" : mimeType;
        mBytes = bytes == null ? new byte[0] : bytes;
    }

    public byte[] getBytes() { return mBytes; }
    @Override public String fileName() { return null; }
    @Override public String mimeType() { return mMimeType; }
    @Override public long length() { return mBytes.length; }
    @Override public void writeTo(OutputStream out) throws IOException { out.write(mBytes); }
    @Override public InputStream in() { return new ByteArrayInputStream(mBytes); }
}
