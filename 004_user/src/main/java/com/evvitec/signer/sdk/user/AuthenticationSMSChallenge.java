/*
 * Challenge holding only an identifier; its data is always the empty string, never null.
 */
package com.evvitec.signer.sdk.user;

class AuthenticationSMSChallenge implements AuthenticationChallenge
{
  private final String challengeId;
  
  public AuthenticationSMSChallenge(final String challengeId)
  {
    this.challengeId = challengeId;
  }
  
  public String getChallengeId()
  {
    return challengeId;
  }

  public String getChallengeData()
  {
    return "";
  }
}
