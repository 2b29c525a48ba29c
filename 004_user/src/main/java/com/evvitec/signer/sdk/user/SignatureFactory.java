/*
 * Builds SignerSignature objects that turn a hash, or data hashed incrementally, into a PKCS#1
 * type-1 block sized to an RSA key, ready to be encrypted into a signature. Fixed-hash variants
 * check the hash length and keep the hash. Incremental variants feed bytes to a MessageDigest
 * until complete() is called, after which the block can be produced. Both share pkcs1EncodeHash,
 * which reads the modulus size from the key entry on each call. A raw variant passes bytes through
 * untouched.
 */
package com.evvitec.signer.sdk.user;

import com.evvitec.common.utils.Hex;
import com.evvitec.signer.api.user.KeyEntry;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureFactory
{

  /**
   * Layout is 00 01, 0xff filler, 00, header, then hash, totalling the modulus length in bytes;
   * the 11 covers three fixed bytes plus at least eight 0xff bytes. A 2048-bit modulus gives
   * (2048+7)/8 = 256. If header and hash total T bytes, the filler spans indices 2 to 254-T, the
   * zero sits at 255-T, and header and hash take the last T bytes.
   */
  private static byte[] pkcs1EncodeHash(final byte[] oidHeader, final KeyEntry keyPair, final byte[] hash)
  {
    try
    {
      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      // The entry's publicKey bytes must be an X.509 SubjectPublicKeyInfo encoding; anything else
      // lands in the InvalidKeySpecException branch below.
      final EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyPair.publicKey);
      final RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

      final int rawDataSize = (pubKey.getModulus().bitLength() + 7) / 8;
      if (hash.length + oidHeader.length + 11 > rawDataSize)
      {
        throw new IllegalArgumentException("keyPair to small to encode the hash");
      }

      final byte[] res = new byte[rawDataSize];
      res[0] = 0x00;
      res[1] = 0x01;
      int i = 2;
      while (i < rawDataSize - hash.length - oidHeader.length - 1)
      {
        res[i++] = (byte) 0xff;
      }
      res[i++] = 0x00;
      System.arraycopy(oidHeader, 0, res, i, oidHeader.length);
      i += oidHeader.length;
      System.arraycopy(hash, 0, res, i, hash.length);

      return res;
    }
    catch (final NoSuchAlgorithmException e)
    {
      throw new RuntimeException("RSA not found in system");
    }
    catch (final InvalidKeySpecException e)
    {
      throw new IllegalArgumentException("keyPair does not contain a legal public RSA key");
    }
  }

  /**
   * Holds an already computed hash and re-encodes it for whichever key entry is passed on each
   * call.
   */
  private static class Pkcs1HashSignature implements SignerSignature
  {

    private final byte[] oidHeader;
    private final byte[] hash;

    Pkcs1HashSignature(final byte[] oidHeader, final byte[] hash)
    {
      this.oidHeader = oidHeader;
      this.hash = hash;
    }

    @Override
    public byte[] getEncodedSignatureData(final KeyEntry keyPair)
    {
      return pkcs1EncodeHash(oidHeader, keyPair, hash);
    }
  }

  /**
   * Works in two phases: update calls feed the digest while complete is false, then complete
   * stores the hash and encoding becomes allowed. Calls out of that order throw
   * IllegalStateException.
   */
  private static class IncrementalPkcs1HashSignature implements IncrementalSignerSignature
  {
    private final byte[] oidHeader;

    private boolean complete = false;
    private byte[] hash;
    private MessageDigest digest;

    /**
     * An unknown javaHashIdentifier fails here with NoSuchAlgorithmException rather than on first
     * update.
     */
    IncrementalPkcs1HashSignature(final byte[] oidHeader, final String javaHashIdentifier) throws NoSuchAlgorithmException
    {
      this.oidHeader = oidHeader;
      complete = false;
      hash = null;

      digest = MessageDigest.getInstance(javaHashIdentifier);
    }

    @Override
    public byte[] getEncodedSignatureData(final KeyEntry keyPair)
    {
      if (!complete)
      {
        throw new IllegalStateException("Can only create signature on completed signature objects");
      }
      return pkcs1EncodeHash(oidHeader, keyPair, hash);
    }

    @Override
    public void update(final byte data)
    {
      if (complete)
      {
        throw new IllegalStateException("Cannot update completed signature objects");
      }
      digest.update(data);
    }

    @Override
    public void update(final byte[] data)
    {
      // Delegates to the ranged overload so the completed-state check also covers whole arrays.
      this.update(data, 0, data.length);
    }

    @Override
    public void update(final byte[] data, final int offset, final int length)
    {
      if (complete)
      {
        throw new IllegalStateException("Cannot update completed signature objects");
      }
      digest.update(data, offset, length);
    }

    @Override
    public void complete()
    {
      // The digest is dropped once the hash is stored; the complete flag keeps update from
      // reaching it afterwards.
      hash = digest.digest();
      complete = true;
      digest = null;
    }

  }

  /**
   * Fixed header bytes placed between the zero separator and the hash, one per digest algorithm,
   * each paired with its hash name below.
   */
  private static final byte[] SHA1_OID_HEADER = Hex.decode("3021300906052b0e03021a05000414");
  private static final byte[] SHA256_OID_HEADER = Hex.decode("3031300d060960864801650304020105000420");
  private static final byte[] SHA384_OID_HEADER = Hex.decode("3041300d060960864801650304020205000430");
  private static final byte[] SHA512_OID_HEADER = Hex.decode("3051300d060960864801650304020305000440");
  private static final byte[] MD5_OID_HEADER = Hex.decode("3020300c06082a864886f70d020505000410");

  public static IncrementalSignerSignature getPkcs1Sha1Signature() throws NoSuchAlgorithmException
  {
    return new IncrementalPkcs1HashSignature(SHA1_OID_HEADER, "SHA-1");
  }

  /**
   * A null hash, or one not matching the 20-byte SHA-1 output size, is refused before any key is
   * seen.
   */
  public static SignerSignature getPkcs1Sha1SignatureWithHash(final byte[] hash)
  {
    if (hash == null || hash.length != 20)
    {
      throw new IllegalArgumentException("Illegal SHA-1 hash value. Must be 20 bytes");
    }
    return new Pkcs1HashSignature(SHA1_OID_HEADER, hash);
  }

  public static IncrementalSignerSignature getPkcs1Sha256Signature() throws NoSuchAlgorithmException
  {
    return new IncrementalPkcs1HashSignature(SHA256_OID_HEADER, "SHA-256");
  }

  public static SignerSignature getPkcs1Sha256SignatureWithHash(final byte[] hash)
  {
    if (hash == null || hash.length != 32)
    {
      throw new IllegalArgumentException("Illegal SHA-256 hash value. Must be 32 bytes");
    }
    return new Pkcs1HashSignature(SHA256_OID_HEADER, hash);
  }

  public static IncrementalSignerSignature getPkcs1Sha384Signature() throws NoSuchAlgorithmException
  {
    return new IncrementalPkcs1HashSignature(SHA384_OID_HEADER, "SHA-384");
  }

  public static SignerSignature getPkcs1Sha384SignatureWithHash(final byte[] hash)
  {
    if (hash == null || hash.length != 48)
    {
      throw new IllegalArgumentException("Illegal SHA-384 hash value. Must be 48 bytes");
    }
    return new Pkcs1HashSignature(SHA384_OID_HEADER, hash);
  }

  public static IncrementalSignerSignature getPkcs1Sha512Signature() throws NoSuchAlgorithmException
  {
    return new IncrementalPkcs1HashSignature(SHA512_OID_HEADER, "SHA-512");
  }

  public static SignerSignature getPkcs1Sha512SignatureWithHash(final byte[] hash)
  {
    if (hash == null || hash.length != 64)
    {
      throw new IllegalArgumentException("Illegal SHA-512 hash value. Must be 64 bytes");
    }
    return new Pkcs1HashSignature(SHA512_OID_HEADER, hash);
  }

  public static IncrementalSignerSignature getPkcs1Md5Signature() throws NoSuchAlgorithmException
  {
    return new IncrementalPkcs1HashSignature(MD5_OID_HEADER, "MD5");
  }

  public static SignerSignature getPkcs1Md5SignatureWithHash(final byte[] hash)
  {
    if (hash == null || hash.length != 16)
    {
      throw new IllegalArgumentException("Illegal MD-5 hash value. Must be 16 bytes");
    }
    return new Pkcs1HashSignature(MD5_OID_HEADER, hash);
  }

  /**
   * Returns data unchanged for any key entry, with no padding, header or size check, so the caller
   * supplies the finished block.
   */
  public static SignerSignature getRawSignature(final byte[] data)
  {
    return new SignerSignature()
    {
      @Override
      public byte[] getEncodedSignatureData(final KeyEntry keypair)
      {
        return data;
      }

    };
  }

}
