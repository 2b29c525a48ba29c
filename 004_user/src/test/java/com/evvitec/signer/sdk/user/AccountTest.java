package com.evvitec.signer.sdk.user;

import static com.evvitec.signer.sdk.user.SessionTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.sdk.user.SignerUserConnection.LoginStatus;

import org.junit.Test;

public class AccountTest
{

  @Test
  public void activateAccountWithANewPassword() throws Exception
  {
    final SignerUserConnection connection = StubServer.connection();
    assertEquals(LoginStatus.LOGGED_IN_WITH_INITIAL_PASSWORD, connection.logon("ada", "ada-initial"));
    try
    {
      connection.activateAccount("short");
      fail("activated with a 5-character password");
    }
    catch (final IllegalArgumentException expected)
    {
    }
    connection.activateAccount("ada-chosen-password");

    assertEquals(LoginStatus.LOGGED_IN_AND_READY, StubServer.connection().logon("ada", "ada-chosen-password"));
  }

  @Test
  public void changePasswordOfAMustChangeUser() throws Exception
  {
    final SignerUserConnection connection = StubServer.connection();
    assertEquals(LoginStatus.LOGGED_IN_MUST_CHANGE_PASSWORD, connection.logon("chad", "chad-secret"));
    assertRefused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN, () -> connection.changePassword("not-chads", "chad-new-secret"));
    connection.noop();
    try
    {
      connection.changePassword("chad-secret", "chad-secret");
      fail("changed to the same password");
    }
    catch (final IllegalArgumentException expected)
    {
    }
    connection.changePassword("chad-secret", "chad-new-secret");

    final SignerUserConnection renewed = StubServer.connection();
    assertEquals(LoginStatus.LOGGED_IN_AND_READY, renewed.logon("chad", "chad-new-secret"));
    renewed.noop();
    final SignerUserConnection old = StubServer.loggedOn("chad", "chad-secret");
    assertRefused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN, old::noop);
  }
}
