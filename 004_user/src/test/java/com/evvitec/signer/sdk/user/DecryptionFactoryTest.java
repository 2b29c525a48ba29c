package com.evvitec.signer.sdk.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DecryptionFactoryTest
{

  @Test
  public void pkcs1TypeTwoBlockGivesItsMessage() throws Exception
  {
    final byte[] block = { 0, 2, 9, 9, 9, 9, 9, 9, 9, 9, 0, 'h', 'i' };
    assertArrayEquals(new byte[] { 'h', 'i' }, DecryptionFactory.doPkcs1Decryption(null).processDecryptedData(block));
  }

  @Test
  public void refusesTooLittlePadding()
  {
    final byte[] block = { 0, 2, 9, 9, 9, 9, 9, 9, 9, 0, 'h', 'i' };
    try
    {
      DecryptionFactory.doPkcs1Decryption(null).processDecryptedData(block);
      fail("took a block with 7 padding bytes");
    }
    catch (final SignerDecryption.ParsingFailedException expected)
    {
    }
  }
}
