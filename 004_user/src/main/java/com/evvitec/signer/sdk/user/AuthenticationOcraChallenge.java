/*
 * Immutable challenge holding both an identifier and a data string, each returned exactly as
 * passed to the constructor, null included.
 */
package com.evvitec.signer.sdk.user;

class AuthenticationOcraChallenge implements AuthenticationChallenge
{
  private final String challengeId;
  private final String challengeData;
  
  public AuthenticationOcraChallenge(final String challengeId, final String challengeData)
  {
    this.challengeId   = challengeId;
    this.challengeData = challengeData;
  }
  
  public String getChallengeId()
  {
    return challengeId;
  }

  public String getChallengeData()
  {
    return challengeData;
  }
}
