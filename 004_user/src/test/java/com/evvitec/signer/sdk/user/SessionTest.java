package com.evvitec.signer.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.sdk.user.SignerUserConnection.AuthLevel;
import com.evvitec.signer.sdk.user.SignerUserConnection.LoginStatus;

import org.junit.Test;

public class SessionTest
{

  @Test
  public void connectAndDisconnectOverTcpAndHttp() throws Exception
  {
    // One connection per transport: TCP from StubServer, and HTTP on the server's HTTP port with
    // no CTK file.
    final SignerUserConnection[] connections = { StubServer.connection(),
        new SignerUserConnection("http://localhost:" + StubServer.get().getHttpPort() + "/", StubServer.SETTINGS, null) };
    for (final SignerUserConnection connection : connections)
    {
      connection.connect();
      connection.ping();
      connection.disconnect();
      // After disconnect, a ping must fail with COMMUNICATION_ERROR instead of reconnecting.
      assertRefused(UserErrorCodes.COMMUNICATION_ERROR, connection::ping);
    }
  }

  @Test
  public void logonWithSha256AndSha1Users() throws Exception
  {
    final SignerUserConnection connection = StubServer.connection();
    assertEquals(LoginStatus.LOGGED_IN_AND_READY, connection.logon("alice", "alice-secret"));
    assertTrue(connection.isLoggedOn());
    assertEquals("alice", connection.getUserLoggedOn());
    assertEquals(AuthLevel.PASSWORD_ONLY, connection.getCurrentAuthLevel());
    connection.noop();

    // A second account; the test name says this one logs on with the SHA-1 form of the password
    // hash.
    final SignerUserConnection sha1 = StubServer.connection();
    assertEquals(LoginStatus.LOGGED_IN_AND_READY, sha1.logon("carol", "carol-secret"));
    sha1.noop();
  }

  @Test
  public void logonReportsInitialAndMustChangePasswords() throws Exception
  {
    // Both password states are returned as a LoginStatus value, not thrown.
    assertEquals(LoginStatus.LOGGED_IN_WITH_INITIAL_PASSWORD, StubServer.connection().logon("ivan", "ivan-initial"));
    assertEquals(LoginStatus.LOGGED_IN_MUST_CHANGE_PASSWORD, StubServer.connection().logon("mike", "mike-secret"));
  }

  @Test
  public void wrongPasswordFailsOnTheNextCommandAndLogsOff() throws Exception
  {
    // StubServer.loggedOn ignores the logon result, so the wrong password is not reported there.
    // It shows on the next command, which must also log the connection off and drop the auth level
    // to NONE.
    final SignerUserConnection connection = StubServer.loggedOn("alice", "not-her-password");
    assertRefused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN, connection::noop);
    assertFalse(connection.isLoggedOn());
    assertEquals(AuthLevel.NONE, connection.getCurrentAuthLevel());
  }

  @Test
  public void unknownDisabledAndEmptyPasswordAreRefused() throws Exception
  {
    final SignerUserConnection connection = StubServer.connection();
    assertRefused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN, () -> connection.logon("nobody", "whatever"));
    assertRefused(UserErrorCodes.USER_DISABLED, () -> connection.logon("dave", "dave-secret"));
    try
    {
      // An empty password must give IllegalArgumentException, not a SignerUserException.
      connection.logon("alice", "");
      fail("logged on with an empty password");
    }
    catch (final IllegalArgumentException expected)
    {
    }
    // None of the three refused logons may leave the connection logged on.
    assertFalse(connection.isLoggedOn());
  }

  @Test
  public void noopThenLogoff() throws Exception
  {
    final SignerUserConnection connection = StubServer.loggedOn("alice", "alice-secret");
    connection.noop();
    connection.logoff();
    assertFalse(connection.isLoggedOn());
    // After logoff, a command gives NOT_LOGGED_IN.
    assertRefused(UserErrorCodes.NOT_LOGGED_IN, connection::noop);
  }

  /**
   * Like Runnable, but may throw checked exceptions, so method references such as connection::ping
   * fit.
   */
  interface Call
  {
    void run() throws Exception;
  }

  /**
   * Passes only when the call throws SignerUserException with exactly this code. Other exceptions
   * propagate and fail the test. The AssertionError from fail is not caught, because it is not a
   * SignerUserException.
   */
  static void assertRefused(final UserErrorCodes code, final Call call) throws Exception
  {
    try
    {
      call.run();
      fail("not refused, expected " + code);
    }
    catch (final SignerUserException e)
    {
      assertEquals(code, e.getErrorCode());
    }
  }
}
