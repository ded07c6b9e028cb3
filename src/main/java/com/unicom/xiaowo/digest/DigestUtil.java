/*
 * Computes SHA-512 digests of byte arrays or strings, encoding strings through ByteConverter, and
 * formats the 64-byte result as text with HexEncoder.
 */
package com.unicom.xiaowo.digest;

import com.unicom.xiaowo.codec.ByteConverter;
import com.unicom.xiaowo.codec.binary.HexEncoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil
{
  public static MessageDigest getDigest(String algorithm)
  {
    try
    {
      return MessageDigest.getInstance(algorithm);
    }
    catch (NoSuchAlgorithmException e)
    {
      // Wraps the checked exception as an unchecked one so that callers such as sha512Digest need
      // no try block.
      throw new IllegalArgumentException(e);
    }
  }

  public static MessageDigest sha512Digest()
  {
    return getDigest("SHA-512");
  }

  public static byte[] digestOf(byte[] data)
  {
    return sha512Digest().digest(data);
  }

  public static byte[] digestOf(String text)
  {
    return digestOf(ByteConverter.toBytes(text));
  }

  public static String hexDigest(String text)
  {
    return HexEncoder.encode(digestOf(text));
  }
}
