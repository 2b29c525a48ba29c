/*
 * Checked exception carrying a UserErrorCodes value and a session id, with the id appended to the
 * message, so "Bad data" in session 7 reads "Bad data in session 7".
 */
package com.evvitec.signer.sdk.user;

import com.evvitec.signer.api.user.errors.UserErrorCodes;

public class SignerUserException extends Exception
{
  private UserErrorCodes code;
  private long sessionId;

  public SignerUserException(final UserErrorCodes errorCode, final long sessionId, final String message,
      final Throwable cause)
  {
    super(message + " in session " + sessionId, cause);
    code = errorCode;
    this.sessionId = sessionId;
  }

  /**
   * Uses the error code's description as the message text; a null code throws
   * NullPointerException.
   */
  public SignerUserException(final UserErrorCodes errorCode, final long sessionId)
  {
    super(errorCode.getDescription() + " in session " + sessionId, null);
    code = errorCode;
    this.sessionId = sessionId;
  }

  public UserErrorCodes getErrorCode()
  {
    return code;
  }

  public long getSessionId()
  {
    return sessionId;
  }
}
