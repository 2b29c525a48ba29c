/*
 * Builds SignerDecryption objects that hold a ciphertext and decide how its decrypted bytes are
 * post-processed. The PKCS#1 variant strips type-2 padding and returns only the message, and the
 * raw variant returns the bytes unchanged.
 */
package com.evvitec.signer.sdk.user;

import com.evvitec.common.utils.ByteArrayUtils;

public class DecryptionFactory
{

  /**
   * Expects 00 02, nonzero padding, a 00 separator, then the message. The separator search starts
   * at index 2, and a pos below 10 is refused, so at least eight padding bytes are required. A
   * separator at index 10 returns data[11..end], one at index 9 throws, and a missing separator
   * also throws.
   */
  private static byte[] parsePKCS1EncodedMessage(final byte[] data) throws SignerDecryption.ParsingFailedException
  {
    if (data == null || data.length < 5 || data[0] != 0 || data[1] != 2)
    {
      throw new SignerDecryption.ParsingFailedException("Data parsing failed: Data does not appear to be PKCS#1 encoded");
    }

    final byte startSymbol = 0;

    int pos = 2;

    while (pos < data.length && data[pos] != startSymbol)
    {
      pos++;
    }

    if (pos == data.length || (pos < 10))
    {
      throw new SignerDecryption.ParsingFailedException("Parsing failed: Could not extract message from PKCS#1 encoded data");
    }
    else
    {
      return ByteArrayUtils.copyOfRange(data, pos + 1, data.length);
    }
  }

  public static SignerDecryption doPkcs1Decryption(final byte[] encryptedData)
  {
    return new SignerDecryption()
    {
      @Override
      public byte[] processDecryptedData(final byte[] data) throws ParsingFailedException
      {
        return parsePKCS1EncodedMessage(data);
      }

      @Override
      public byte[] getEncryption()
      {
        return encryptedData;
      }
    };
  }

  public static SignerDecryption doRawDecryption(final byte[] encryptedData)
  {
    return new SignerDecryption()
    {
      @Override
      public byte[] processDecryptedData(final byte[] data)
      {
        return data;
      }

      @Override
      public byte[] getEncryption()
      {
        return encryptedData;
      }
    };
  }

}
