/*
 * Lists the short numeric tags that label fields in user API command data, grouped by range: 1 and
 * 2 for sequence number and command id, 0x10 to 0x31 for key, policy, signature and certificate,
 * 0x100 to 0x151 for password material, and 0x200 to 0x203 for token data.
 */
package com.evvitec.signer.api.user.protocol;

/**
 * The valid command tags for use in the user API
 */
public enum UserProtocolCommandTag {
    SEQUENCE_NUMBER((short)1),
    COMMAND_ID((short)2),

    KEY_ID((short)0x10),
    POLICY_ID((short)0x11),

    IS_SIGNATURE((short)0x20),

    SIGNATURE_DATA((short)0x21),

    CERTIFICATE((short)0x30),
    CERTIFICATE_DISPLAY_TEXT((short)0x31),

    SHA256_PASSWORD_HASH((short)0x100),
    SHA256_PASSWORD_DERIVED_KEY((short)0x101),

    PREVIOUS_SHA256_PASSWORD_HASH((short)0x102),
    PREVIOUS_SHA256_PASSWORD_DERIVED_KEY((short)0x103),

    EXPORT_KEY_FILE_PASSWORD((short)0x151),

    TOKEN_TYPE((short)0x200),
    TOKEN_SERIAL((short)0x201),

    AUTHENTICATOR_CTK_ID((short)0x202),
    TOKEN_CREDENTIALS((short)0x203);

    /**
     * Every constant has a distinct value, and no reverse lookup exists here, so finding a tag by
     * its number means scanning values().
     */
    private final short value;
    UserProtocolCommandTag(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }
}
