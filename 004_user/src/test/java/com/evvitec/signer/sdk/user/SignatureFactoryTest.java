/*
 * Checks SignatureFactory without a server: the block from getEncodedSignatureData, raised to an
 * RSA private exponent here, must verify as a standard SHA256withRSA signature. The incremental
 * and hash-based paths must give the same block. Also checks that a hash of the wrong length and
 * an update after complete are refused.
 */
package com.evvitec.signer.sdk.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvitec.signer.api.user.KeyEntry;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import org.junit.Test;

public class SignatureFactoryTest
{
  private static final byte[] DATA = "text to sign".getBytes(StandardCharsets.UTF_8);

  @Test
  public void sha256BlockRaisedToPrivateExponentVerifies() throws Exception
  {
    final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    final KeyPair pair = generator.generateKeyPair();
    // Only publicKey is set; that is all getEncodedSignatureData receives here.
    final KeyEntry key = new KeyEntry();
    key.publicKey = pair.getPublic().getEncoded();

    final IncrementalSignerSignature incremental = SignatureFactory.getPkcs1Sha256Signature();
    // The data is fed in two pieces, 4 bytes and the rest. The resulting block must equal the
    // block built from the whole message's hash.
    incremental.update(DATA, 0, 4);
    incremental.update(Arrays.copyOfRange(DATA, 4, DATA.length));
    incremental.complete();
    final byte[] block = incremental.getEncodedSignatureData(key);
    final byte[] withHash = SignatureFactory
        .getPkcs1Sha256SignatureWithHash(MessageDigest.getInstance("SHA-256").digest(DATA))
        .getEncodedSignatureData(key);
    assertArrayEquals(block, withHash);

    final RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
    // BigInteger(1, block) reads the block as unsigned; modPow with d and n is the raw RSA private
    // operation that the server performs.
    final byte[] raw = new BigInteger(1, block).modPow(privateKey.getPrivateExponent(), privateKey.getModulus()).toByteArray();
    final byte[] signature = new byte[256];
    // toByteArray may add a leading zero sign byte, giving 257 bytes; that byte is skipped. A
    // shorter result is right-aligned with leading zeros to the 256 bytes of a 2048-bit modulus.
    // For example, 255 raw bytes are copied starting at offset 1.
    final int skip = raw.length > 256 ? 1 : 0;
    System.arraycopy(raw, skip, signature, 256 - (raw.length - skip), raw.length - skip);

    final Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(pair.getPublic());
    verifier.update(DATA);
    assertTrue(verifier.verify(signature));
  }

  @Test
  public void refusesWrongHashLengthAndUpdateAfterComplete() throws Exception
  {
    try
    {
      // 20 bytes is not the 32-byte length of a SHA-256 digest, so it must be refused.
      SignatureFactory.getPkcs1Sha256SignatureWithHash(new byte[20]);
      fail("took a 20-byte hash as SHA-256");
    }
    catch (final IllegalArgumentException expected)
    {
    }
    final IncrementalSignerSignature signature = SignatureFactory.getPkcs1Sha256Signature();
    // complete with no data at all; a later update must still throw IllegalStateException.
    signature.complete();
    try
    {
      signature.update((byte) 1);
      fail("updated a completed signature");
    }
    catch (final IllegalStateException expected)
    {
    }
  }
}
