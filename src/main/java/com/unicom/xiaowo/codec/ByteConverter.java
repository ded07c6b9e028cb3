/*
 * Converts strings to bytes using CharsetConstants.DEFAULT_CHARSET and returns null for a null
 * string instead of throwing.
 */
package com.unicom.xiaowo.codec;

import com.unicom.xiaowo.codec.CharsetConstants;

import java.nio.charset.Charset;

public class ByteConverter
{
  public static byte[] toBytes(String text)
  {
    return toBytes(text, CharsetConstants.DEFAULT_CHARSET);
  }

  private static byte[] toBytes(String text, Charset charset)
  {
    if (text == null)
      return null;
    return text.getBytes(charset);
  }
}
