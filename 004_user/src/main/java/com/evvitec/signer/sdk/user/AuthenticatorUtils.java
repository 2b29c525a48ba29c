/*
 * Static helpers that pack an otp string with a salt in two ways. One is a plain concatenation
 * that can be RSA-encrypted with a given public key. The other writes length-framed fields and
 * hashes them into key material. They also draw random salts and parse paired token lists, and
 * every salt comes from one shared SecureRandom.
 */
package com.evvitec.signer.sdk.user;

import com.evvitec.common.utils.ByteArrayUtils;
import com.evvitec.signer.sdk.user.crypto.CryptoUtils;
import com.evvitec.signer.sdk.user.utils.AuthenticationToken;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AuthenticatorUtils
{
  /**
   * Created once and reused by every getSalt call.
   */
  private static SecureRandom rnd = new SecureRandom();

  static byte[] getEncryptedOtpAndSalt(final String otpStr, final byte[] salt, final RSAPublicKey ctk) throws GeneralSecurityException
  {
    // A null key is rejected here with IllegalArgumentException, before the otp and salt are
    // combined.
    if (ctk == null)
    {
      throw new IllegalArgumentException("No CTK defined");
    }
    return CryptoUtils.rsaEncrypt(getOtpAndSalt(otpStr, salt), ctk);
  }

  /**
   * Encodes the otp as UTF-8 and appends the salt with no separator or length, so the boundary
   * between them is not recorded in the output.
   */
  static byte[] getOtpAndSalt(final String otpStr, final byte[] salt)
  {
    final byte[] otp = otpStr.getBytes(StandardCharsets.UTF_8);
    return ByteArrayUtils.concat(new byte[][] { otp, salt });
  }

  /**
   * Each field is written as a 4-byte length plus its bytes, so otp "ab" with salt "c" and otp "a"
   * with salt "bc" still give different digest input. A null challenge is left out entirely,
   * whereas an empty one adds a zero length, so the two hash differently.
   */
  static byte[] getKeyMaterial(final String otpStr, final byte[] salt, final String challengeStr)
  {
    final byte[] otp = otpStr.getBytes(StandardCharsets.UTF_8);
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    writeByteArrayWithLength(baos, otp);

    writeByteArrayWithLength(baos, salt);

    if (challengeStr != null)
    {
      final byte[] challenge = challengeStr.getBytes(StandardCharsets.UTF_8);
      writeByteArrayWithLength(baos, challenge);
    }

    return CryptoUtils.createSha256Digest(new byte[][] { baos.toByteArray() });
  }

  /**
   * Writes the length big-endian in four bytes, then the data; for 300 bytes the prefix is 00 00
   * 01 2C. A null array throws NullPointerException.
   */
  private static void writeByteArrayWithLength(final ByteArrayOutputStream baos, final byte[] data)
  {
    baos.write((data.length >> 24) & 0xff);
    baos.write((data.length >> 16) & 0xff);
    baos.write((data.length >> 8) & 0xff);
    baos.write(data.length & 0xff);
    baos.write(data, 0, data.length);
  }

  /**
   * A length of zero gives an empty array; a negative one throws NegativeArraySizeException.
   */
  static byte[] getSalt(final int length)
  {
    final byte randomBytes[] = new byte[length];
    rnd.nextBytes(randomBytes);
    return randomBytes;
  }

  /**
   * Both strings are colon-separated and paired by position, so "a:b" with "1:2" gives tokens
   * (a,1) and (b,2). Two empty strings give an immutable empty list; differing counts throw
   * RuntimeException.
   */
  static List<AuthenticationToken> getList(final String tokenTypes, final String tokenSerials)
  {
    if (tokenTypes.equals("") && tokenSerials.equals(""))
    {
      return Collections.<AuthenticationToken> emptyList();
    }
    final String[] tokenTypesArray = tokenTypes.split(":");
    final String[] tokenSerialsArray = tokenSerials.split(":");
    if (tokenTypesArray.length != tokenSerialsArray.length)
    {
      throw new RuntimeException("Malformed input. The number of tokens and token types are different.");
    }
    final ArrayList<AuthenticationToken> tokenList = new ArrayList<AuthenticationToken>(tokenTypesArray.length);
    for (int i = 0; i < tokenTypesArray.length; ++i)
    {
      tokenList.add(new AuthenticationToken(tokenTypesArray[i], tokenSerialsArray[i]));
    }
    return tokenList;
  }
}
