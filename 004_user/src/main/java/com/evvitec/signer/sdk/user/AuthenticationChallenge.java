/*
 * Read-only view of a challenge: its identifier and its data string.
 */
package com.evvitec.signer.sdk.user;

public interface AuthenticationChallenge
{
  public String getChallengeId();
  public String getChallengeData();
}
