package com.evvitec.signer.api.user;

/**
 * Publicly-readable key info and content
 */
public class KeyEntry {
    /**
     * The certificate, if present
     */
    public byte[] certificateBytes;

    /**
     * The display text for the key
     */
    public String displayText;

    /**
     * The key id
     */
    public long keyId; // 8 bytes

    /**
     * An optional datetime when the key will expire.
     */
    public long optionalExpiredDate; // 8 bytes

    /**
     * The policy entry which "owns" the key
     */
    public PolicyEntry owningPolicyEntry;

    /**
     * The public key, if present
     */
    public byte[] publicKey; 
}
