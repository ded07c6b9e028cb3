package com.unicom.xiaowo.codec;

import com.unicom.xiaowo.codec.CharsetConstants;

import java.nio.charset.Charset;

public class ByteConverter
{
  /**
   * Encodes with CharsetConstants.DEFAULT_CHARSET. A null string gives null instead of throwing.
   */
  public static byte[] toBytes(String paramString)
  {
    return toBytes(paramString, CharsetConstants.DEFAULT_CHARSET);
  }

  private static byte[] toBytes(String paramString, Charset paramCharset)
  {
    if (paramString == null)
      return null;
    return paramString.getBytes(paramCharset);
  }
}
