/*
 * Signer user exception fixed to the DESERIALISATION_ERROR code, with no cause attached.
 */
package com.evvitec.signer.sdk.user;

import com.evvitec.signer.api.user.errors.UserErrorCodes;

public class DeserialisationException extends SignerUserException
{

  public DeserialisationException(final long sessionId, final String message)
  {
    super(UserErrorCodes.DESERIALISATION_ERROR, sessionId, message, null);
  }

}
