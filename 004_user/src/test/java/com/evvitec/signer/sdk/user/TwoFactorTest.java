/*
 * Tests two-factor authentication for an account that has authenticator tokens. It covers listing
 * the tokens, asking for SMS and OATH-OCRA challenges, and escalating the session from
 * PASSWORD_ONLY to TWO_FACTOR. It also covers signing or decrypting with the two-factor policy's
 * key, both after a separate escalate and in a single escalateAndSign or escalateAndDecrypt call.
 * It reuses KeyOperationsTest's key helpers and SessionTest.assertRefused.
 */
package com.evvitec.signer.sdk.user;

import static com.evvitec.signer.sdk.user.KeyOperationsTest.keyOf;
import static com.evvitec.signer.sdk.user.KeyOperationsTest.publicKey;
import static com.evvitec.signer.sdk.user.KeyOperationsTest.verifies;
import static com.evvitec.signer.sdk.user.SessionTest.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.sdk.user.SignerUserConnection.AuthLevel;
import com.evvitec.signer.sdk.user.utils.AuthenticationToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;

public class TwoFactorTest
{
  private static final byte[] TEXT = "two factors".getBytes(StandardCharsets.UTF_8);
  /**
   * Tokens named by type and serial. The codes passed with them below are the ones the server's
   * settings accept for each serial, so they are fixed rather than computed.
   */
  private static final AuthenticationToken TOTP = new AuthenticationToken("OATH-TOTP", "T-100");
  private static final AuthenticationToken SMS = new AuthenticationToken("SMS", "S-300");
  private static final AuthenticationToken OCRA = new AuthenticationToken("OATH-OCRA", "O-400");

  /**
   * A hash-based SHA-256 signature over TEXT, built anew for each call.
   */
  private static SignerSignature toBeSigned() throws Exception
  {
    return SignatureFactory.getPkcs1Sha256SignatureWithHash(MessageDigest.getInstance("SHA-256").digest(TEXT));
  }

  @Test
  public void getTokensListsTheUsersTokens() throws Exception
  {
    final List<AuthenticationToken> tokens = StubServer.loggedOn("tom", "tom-secret").getTokens();
    // Five tokens are expected, from H-200 first to V-500 last, which is ascending serial order.
    assertEquals(5, tokens.size());
    assertEquals("H-200", tokens.get(0).getTokenSerial());
    assertEquals("OATH-HOTP", tokens.get(0).getTokenType());
    assertEquals("OATH-OCRA", tokens.get(1).getTokenType());
    assertEquals("V-500", tokens.get(4).getTokenSerial());
    assertEquals("Vasco-OTP-Time", tokens.get(4).getTokenType());

    final SignerUserConnection withoutAuthenticator = StubServer.loggedOn("alice", "alice-secret");
    // An account without the authenticator flag is refused with AUTHENTICATOR_DISABLED.
    assertRefused(UserErrorCodes.AUTHENTICATOR_DISABLED, withoutAuthenticator::getTokens);
  }

  @Test
  public void getChallengeForSmsAndOcra() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("tom", "tom-secret");
    // An SMS challenge has an id but empty data; an OCRA challenge carries 8 characters of data.
    final AuthenticationChallenge sms = connection.getChallenge(SMS);
    assertFalse(sms.getChallengeId().isEmpty());
    assertEquals("", sms.getChallengeData());

    final AuthenticationChallenge ocra = connection.getChallenge(OCRA);
    assertFalse(ocra.getChallengeId().isEmpty());
    assertEquals(8, ocra.getChallengeData().length());
    // A second OCRA challenge must bring new data.
    assertNotEquals(ocra.getChallengeData(), connection.getChallenge(OCRA).getChallengeData());
  }

  @Test
  public void escalateWithTotpThroughTheCtk() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("tom", "tom-secret");
    final KeyEntry twoFactorKey = keyOf(connection, 3);
    // Policy 3 needs two-factor, so before escalation signing with its key must be refused.
    assertRefused(UserErrorCodes.INSUFFICIENT_PRIVILEGES, () -> connection.sign(twoFactorKey, null, toBeSigned()));

    // A wrong code is refused, but the session stays logged on at PASSWORD_ONLY, as the noop below
    // shows.
    assertRefused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN, () -> connection.escalate("999999", TOTP));
    assertEquals(AuthLevel.PASSWORD_ONLY, connection.getCurrentAuthLevel());
    connection.noop();

    // The test name says the TOTP code travels encrypted under the CTK.
    connection.escalate("123456", TOTP);
    assertEquals(AuthLevel.TWO_FACTOR, connection.getCurrentAuthLevel());
    // The noop checks that client and server still agree on the session after a successful
    // escalation.
    connection.noop();
    assertTrue(verifies(twoFactorKey, TEXT, connection.sign(twoFactorKey, null, toBeSigned())));
  }

  @Test
  public void escalateWithOcraAnswersItsOwnChallengeOnly() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("tom", "tom-secret");
    // After an OCRA challenge, escalating with a different token must throw
    // IllegalArgumentException, while the challenged token succeeds.
    connection.getChallenge(OCRA);
    try
    {
      connection.escalate("345678", SMS);
      fail("escalated with another token than the challenged one");
    }
    catch (final IllegalArgumentException expected)
    {
    }
    connection.escalate("456789", OCRA);
    assertEquals(AuthLevel.TWO_FACTOR, connection.getCurrentAuthLevel());
    connection.noop();
  }

  @Test
  public void escalateAndSignOrDecryptInOneCommand() throws Exception
  {
    final SignerUserConnection signer = StubServer.loggedOn("tom", "tom-secret");
    final KeyEntry key = keyOf(signer, 3);
    // One command escalates and signs; the session is left at TWO_FACTOR.
    assertTrue(verifies(key, TEXT, signer.escalateAndSign("345678", SMS, key, null, toBeSigned())));
    assertEquals(AuthLevel.TWO_FACTOR, signer.getCurrentAuthLevel());
    signer.noop();

    // A fresh session, so that escalation has not already happened when decrypting. It uses the
    // HOTP token with serial H-200.
    final SignerUserConnection decrypter = StubServer.loggedOn("tom", "tom-secret");
    final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, publicKey(key));
    final byte[] plain = decrypter.escalateAndDecrypt("234567", new AuthenticationToken("OATH-HOTP", "H-200"), key, null,
        DecryptionFactory.doPkcs1Decryption(cipher.doFinal(TEXT)));
    assertArrayEquals(TEXT, plain);
    decrypter.noop();
  }

  @Test
  public void malformedCtkIsRefusedAndTheOldOneKept() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("tom", "tom-secret");
    try
    {
      // A short array that is not a valid CTK structure must be rejected with a RuntimeException.
      connection.setCtk(new byte[] { 0x30, 0x03, 0x02, 0x01 });
      fail("took a malformed CTK");
    }
    catch (final RuntimeException expected)
    {
    }
    // Escalating with TOTP still works, so the CTK that was set before the refused call stays in
    // use.
    connection.escalate("123456", TOTP);
    assertEquals(AuthLevel.TWO_FACTOR, connection.getCurrentAuthLevel());
  }
}
