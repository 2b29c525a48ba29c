package com.evvitec.signer.sdk.user;

import com.evvitec.signer.api.user.KeyEntry;

/**
 * An object that is able to encode data to be signed into a format that can be
 * signed so the corresponding signature be valid.
 * 
 * Example: the object returned by SignatureFactory.getPkcs1Sha1Signature
 * provides encoding according to PKCS #1 with a SHA-1 hash value for any data
 * to be signed.
 */
public interface SignerSignature
{
  /**
   * Produces encoded data for the keypair which can then be encrypted to produce
   * a valid signature.
   * 
   * @param keyPair
   *          keypair to use for the signature
   * @return data to be encrypted into a signature value.
   */
  public byte[] getEncodedSignatureData(final KeyEntry keyPair);
}
