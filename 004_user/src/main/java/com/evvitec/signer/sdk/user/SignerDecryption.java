/*
 * Pairs a ciphertext, returned by getEncryption, with a step that turns its decrypted bytes into
 * the result, throwing ParsingFailedException when they cannot be parsed.
 */
package com.evvitec.signer.sdk.user;

public interface SignerDecryption
{

  public static class ParsingFailedException extends Exception
  {
    private static final long serialVersionUID = 1L;

    public ParsingFailedException(final String message)
    {
      super(message);
    }

  }

  public byte[] processDecryptedData(final byte[] data) throws ParsingFailedException;

  public byte[] getEncryption();
}
