package com.evvitec.signer.sdk.user;

import static com.evvitec.signer.sdk.user.KeyOperationsTest.keyOf;
import static com.evvitec.signer.sdk.user.KeyOperationsTest.publicKey;
import static com.evvitec.signer.sdk.user.KeyOperationsTest.verifies;
import static com.evvitec.signer.sdk.user.SessionTest.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.api.user.PolicyEntry;
import com.evvitec.signer.api.user.errors.UserErrorCodes;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class KeyManagementTest
{
  private static final byte[] TEXT = "managed keys".getBytes(StandardCharsets.UTF_8);

  @Test
  public void exportKeyOpensWithItsPassword() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("erin", "erin-secret");
    final KeyEntry exportable = keyOf(connection, 2);
    final EncryptedPrivateKeyInfo container = new EncryptedPrivateKeyInfo(connection.exportKey("export-password", exportable.keyId));

    final String algorithm = container.getAlgParameters().toString();
    final Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.DECRYPT_MODE,
        SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec("export-password".toCharArray())),
        container.getAlgParameters());
    final RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(container.getKeySpec(cipher));
    final RSAPublicKey publicKey = (RSAPublicKey) publicKey(exportable);
    assertEquals(publicKey.getModulus(), privateKey.getModulus());
    assertEquals(publicKey.getPublicExponent(), privateKey.getPublicExponent());

    assertRefused(UserErrorCodes.INSUFFICIENT_PRIVILEGES, () -> connection.exportKey("export-password", keyOf(connection, 1).keyId));
    try
    {
      connection.exportKey("export-password", 0);
      fail("exported key id 0");
    }
    catch (final IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void setCertificateShowsInTheKeyListOnce() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("erin", "erin-secret");
    final KeyEntry key = keyOf(connection, 1);
    final byte[] certificate = { 0x30, 0x03, 0x02, 0x01, 0x07 };
    connection.setCertificate(key, certificate, "Erin's signing certificate");

    final KeyEntry listed = keyOf(connection, 1);
    assertEquals(key.keyId, listed.keyId);
    assertArrayEquals(certificate, listed.certificateBytes);
    assertEquals("Erin's signing certificate", listed.displayText);
    assertRefused(UserErrorCodes.KEY_ALREADY_HAS_CERTIFICATE, () -> connection.setCertificate(key, certificate, "again"));
  }

  private static KeyEntry newestKey(final SignerUserConnection connection, final PolicyEntry policy, final int expectedCount)
      throws Exception
  {
    for (final PolicyEntry listed : connection.getPolicies())
    {
      if (listed.id == policy.id)
      {
        assertEquals(expectedCount, listed.keys.size());
        return listed.keys.get(expectedCount - 1);
      }
    }
    throw new AssertionError("no policy " + policy.id);
  }

  @Test
  public void createNewKeyThatSigns() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("erin", "erin-secret");
    final PolicyEntry signing = keyOf(connection, 1).owningPolicyEntry;
    final int count = signing.keys.size();
    connection.createNewKey(signing, null);

    final KeyEntry created = newestKey(connection, signing, count + 1);
    final IncrementalSignerSignature toBeSigned = SignatureFactory.getPkcs1Sha256Signature();
    toBeSigned.update(TEXT);
    toBeSigned.complete();
    assertTrue(verifies(created, TEXT, connection.sign(created, null, toBeSigned)));
  }

  @Test
  public void passwordEncryptedKeySignsOnlyWithItsPassword() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("erin", "erin-secret");
    final PolicyEntry protectedPolicy = keyOf(connection, 4).owningPolicyEntry;
    final int count = protectedPolicy.keys.size();
    connection.createNewKey(protectedPolicy, "key-password");

    final KeyEntry created = newestKey(connection, protectedPolicy, count + 1);
    final SignerSignature toBeSigned = SignatureFactory.getPkcs1Sha256SignatureWithHash(MessageDigest.getInstance("SHA-256").digest(TEXT));
    assertTrue(verifies(created, TEXT, connection.sign(created, "key-password", toBeSigned)));
    assertRefused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN, () -> connection.sign(created, "other-password", toBeSigned));
    assertRefused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN, () -> connection.sign(created, null, toBeSigned));
  }
}
