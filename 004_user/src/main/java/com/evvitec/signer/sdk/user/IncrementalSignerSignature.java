package com.evvitec.signer.sdk.user;

/**
 * A signature that supports updates like a
 * {@link java.security.MessageDigest} object using {@link update} methods. After
 * all data to be hashed have been provided by the update method
 * {@link complete} method can then be used to compute the hash.
 */
public interface IncrementalSignerSignature extends SignerSignature
{

  /**
   * Updates the message digest using the supplied byte.
   *
   * @param data
   *          byte to use for updating the message digest
   */
  public void update(final byte data);

  /**
   * Updates the message digest using the supplied byte array.
   *
   * @param data
   *          byte array to use for updating the message digest
   */
  public void update(final byte[] data);

  /**
   * Updates the message digest using the supplied byte array starting at
   * supplied offset and extending length bytes
   *
   * @param data
   *          byte array to use for updating the message digest
   * @param offset
   *          offset at which to start using the input byte array
   * @param length
   *          number of bytes in update
   */
  public void update(final byte[] data, final int offset, final int length);

  /**
   * Completes the computation of the hash for this signature. No calls to
   * {@link update} are accepted after this method has been called.
   */
  public void complete();
}
