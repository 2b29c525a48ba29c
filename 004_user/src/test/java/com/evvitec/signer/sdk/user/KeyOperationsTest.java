/*
 * Tests listing policies and keys, with and without a logon, and signing and decrypting with those
 * keys through SignerUserConnection against the shared server that StubServer starts. Every test
 * opens its own connection. Results are checked locally with the JDK: signatures with
 * SHA256withRSA, and decryption by encrypting with the key's public key first. The helpers
 * publicKey, verifies and keyOf are package-level so that TwoFactorTest can import them
 * statically.
 */
package com.evvitec.signer.sdk.user;

import static com.evvitec.signer.sdk.user.SessionTest.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvitec.signer.api.common.types.AuthenticationLevel;
import com.evvitec.signer.api.common.types.KeyLevel;
import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.api.user.PolicyEntry;
import com.evvitec.signer.api.user.errors.UserErrorCodes;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;

public class KeyOperationsTest
{
  /**
   * Fixed plain text that the tests sign and encrypt, so each result can be checked against known
   * input.
   */
  private static final byte[] TEXT = "sign me, please".getBytes(StandardCharsets.UTF_8);

  /**
   * Reads KeyEntry.publicKey as an X.509 SubjectPublicKeyInfo encoding. KeyFactory throws if those
   * bytes are not an RSA public key.
   */
  static PublicKey publicKey(final KeyEntry key) throws Exception
  {
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.publicKey));
  }

  /**
   * Hashes data locally and checks the signature as PKCS#1 v1.5 over SHA-256. A true result
   * therefore shows that the server signed exactly these bytes with that key's private key.
   */
  static boolean verifies(final KeyEntry key, final byte[] data, final byte[] signature) throws Exception
  {
    final Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(publicKey(key));
    verifier.update(data);
    return verifier.verify(signature);
  }

  /**
   * Fetches the policy list again on each call and returns the first key of the policy with that
   * id. If no policy has that id, it fails the test with an AssertionError instead of returning
   * null, so callers never have to handle a missing key.
   */
  static KeyEntry keyOf(final SignerUserConnection connection, final long policyId) throws Exception
  {
    for (final PolicyEntry policy : connection.getPolicies())
    {
      if (policy.id == policyId)
      {
        return policy.keys.get(0);
      }
    }
    throw new AssertionError("no policy " + policyId);
  }

  @Test
  public void policiesAndKeysOfTheLoggedOnUser() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("alice", "alice-secret");
    final List<PolicyEntry> policies = connection.getPolicies();

    // Index 2 is expected to hold id 3, so the list is expected in ascending id order.
    assertEquals(4, policies.size());
    final PolicyEntry twoFactor = policies.get(2);
    assertEquals(3, twoFactor.id);
    assertEquals("Two-factor", twoFactor.name);
    assertEquals(AuthenticationLevel.TWO_FACTOR, twoFactor.authLevel);
    assertEquals(KeyLevel.STANDARD, twoFactor.keyLevel);
    assertTrue(twoFactor.canSign && twoFactor.canDecrypt && twoFactor.enabled);
    assertEquals(KeyLevel.PASSWORD_ENCRYPTED, policies.get(3).keyLevel);
    for (final PolicyEntry policy : policies)
    {
      assertEquals(1, policy.keys.size());
      // assertSame, not assertEquals: the key must point back at this very PolicyEntry, so a
      // change made to key.owningPolicyEntry is seen in the list.
      assertSame(policy, policy.keys.get(0).owningPolicyEntry);
      assertTrue(policy.keys.get(0).keyId > 0);
    }
    // getKeys is expected to give the four policies' keys together, one per policy.
    assertEquals(4, connection.getKeys().size());
  }

  @Test
  public void anonymousPoliciesAndPingWithoutLogon() throws Exception
  {
    // Only connected, not logged on; ping and the anonymous listing must work without a session.
    final SignerUserConnection connection = StubServer.connection();
    connection.connect();
    connection.ping();
    // The anonymous list must match the same user's list after a logon, entry by entry in the same
    // order: name, key id and encoded public key.
    final List<PolicyEntry> anonymous = connection.getPoliciesAnonymous("carol");
    final List<PolicyEntry> loggedOn = StubServer.loggedOn("carol", "carol-secret").getPolicies();

    assertEquals(loggedOn.size(), anonymous.size());
    for (int i = 0; i < loggedOn.size(); i++)
    {
      assertEquals(loggedOn.get(i).name, anonymous.get(i).name);
      assertEquals(loggedOn.get(i).keys.get(0).keyId, anonymous.get(i).keys.get(0).keyId);
      assertArrayEquals(loggedOn.get(i).keys.get(0).publicKey, anonymous.get(i).keys.get(0).publicKey);
    }
    // An unknown user name gives UNEXPECTED_COMMAND_PARAMETER here, not an authentication error.
    assertRefused(UserErrorCodes.UNEXPECTED_COMMAND_PARAMETER, () -> connection.getPoliciesAnonymous("nobody"));
  }

  @Test
  public void signaturesVerifyWithTheKeysPublicKey() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("alice", "alice-secret");
    final KeyEntry key = keyOf(connection, 1);

    // Incremental path: the data goes in through update, and complete must be called before the
    // signature is handed to sign.
    final IncrementalSignerSignature incremental = SignatureFactory.getPkcs1Sha256Signature();
    incremental.update(TEXT);
    incremental.complete();
    assertTrue(verifies(key, TEXT, connection.sign(key, null, incremental)));

    // Hash path: the caller hashes TEXT itself. Both paths must produce a signature that verifies
    // over the original TEXT.
    final byte[] hash = MessageDigest.getInstance("SHA-256").digest(TEXT);
    assertTrue(verifies(key, TEXT, connection.sign(key, null, SignatureFactory.getPkcs1Sha256SignatureWithHash(hash))));
  }

  @Test
  public void signingWithADecryptionOnlyKeyIsRefused() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("alice", "alice-secret");
    // Policy 2 is the one decryptAndGivesThePlainTextBack uses; here signing with its key must be
    // refused.
    final KeyEntry key = keyOf(connection, 2);
    final byte[] hash = MessageDigest.getInstance("SHA-256").digest(TEXT);

    assertRefused(UserErrorCodes.INSUFFICIENT_PRIVILEGES,
        () -> connection.sign(key, null, SignatureFactory.getPkcs1Sha256SignatureWithHash(hash)));
    // The client checks its copy of the policy first; the server refuses on its own as well.
    key.owningPolicyEntry.canSign = true;
    // The local policy copy now claims signing is allowed, so the request reaches the server,
    // which must refuse it with the same code.
    assertRefused(UserErrorCodes.INSUFFICIENT_PRIVILEGES,
        () -> connection.sign(key, null, SignatureFactory.getPkcs1Sha256SignatureWithHash(hash)));
    // After two refusals, the session must still accept a command.
    connection.noop();
  }

  @Test
  public void decryptGivesThePlainTextBack() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("alice", "alice-secret");
    final KeyEntry key = keyOf(connection, 2);
    // PKCS#1 v1.5 encryption with the key's public key; the server must undo it with the private
    // key and return TEXT.
    final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, publicKey(key));

    final byte[] plain = connection.decrypt(key, null, DecryptionFactory.doPkcs1Decryption(cipher.doFinal(TEXT)));
    assertArrayEquals(TEXT, plain);
  }
}
