/*
 * Holds one policy's id, name, authentication and key levels, sign, decrypt and enabled flags, and
 * its keys; AnonResponse writes and reads all of these except optionalAcceptedTokens.
 */
package com.evvitec.signer.api.user;

import com.evvitec.signer.api.common.types.AuthenticationLevel;
import com.evvitec.signer.api.common.types.KeyLevel;

import java.util.List;

public class PolicyEntry {
    public long id;
    public String name;
    public AuthenticationLevel authLevel;
    public KeyLevel keyLevel;
    public boolean canSign;
    public boolean canDecrypt;
    public boolean enabled;
    public String optionalAcceptedTokens;
    public List<KeyEntry> keys;
}
