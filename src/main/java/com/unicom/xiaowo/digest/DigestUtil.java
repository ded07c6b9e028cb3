package com.unicom.xiaowo.digest;

import com.unicom.xiaowo.codec.ByteConverter;
import com.unicom.xiaowo.codec.binary.HexEncoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil
{
  /**
   * Wraps the checked NoSuchAlgorithmException in an unchecked IllegalArgumentException, so
   * callers need no try block.
   */
  public static MessageDigest getDigest(String paramString)
  {
    try
    {
      MessageDigest localMessageDigest = MessageDigest.getInstance(paramString);
      return localMessageDigest;
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new IllegalArgumentException(localNoSuchAlgorithmException);
    }
  }

  /**
   * Creates a new MessageDigest on every call, so no digest state is shared between callers or
   * threads.
   */
  public static MessageDigest sha512Digest()
  {
    return getDigest("SHA-512");
  }

  public static byte[] digest2(byte[] paramArrayOfByte)
  {
    return sha512Digest().digest(paramArrayOfByte);
  }

  public static byte[] digestOf(String paramString)
  {
    return digest2(ByteConverter.toBytes(paramString));
  }

  public static String hexDigest(String paramString)
  {
    return HexEncoder.encode(digestOf(paramString));
  }
}
