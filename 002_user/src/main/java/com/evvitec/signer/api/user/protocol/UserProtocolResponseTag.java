/*
 * Lists the short numeric tags that label fields in user API response data, grouped by topic: 1 to
 * 3 for sequence number, return code and session auth level; 0x10 to 0x41 for signature, exported
 * key, token, challenge, nonce and encryption key; 0x80 to 0x88 for policy fields; and 0x90 to
 * 0x97 for key fields. Every value is distinct, and getValue returns the number itself.
 */
package com.evvitec.signer.api.user.protocol;

/**
 * The valid response tags for use in the user API
 */
public enum UserProtocolResponseTag {
    SEQUENCE_NUMBER((short)1),
    RETURN_CODE((short)2),
    SESSION_AUTH_LEVEL((short)3),

    SIGNATURE((short)0x10),

    EXPORTED_KEY((short)0x20),

    TOKEN_TAG_LIST((short)0x29),

    TOKEN_TYPES_LIST((short)0x30),
    TOKEN_SERIAL_LIST((short)0x31),

    AUTHENTICATION_CHALLENGE_ID((short)0x32),
    AUTHENTICATION_CHALLENGE_DATA((short)0x33),

    NONCE((short)0x40),
    SOFTWARE_ENCRYPTION_KEY((short)0x41),

    POLICY_LIST((short)0x80),
    POLICY_ID((short)0x81),
    POLICY_NAME((short)0x82),
    POLICY_AUTH_LEVEL((short)0x83),
    POLICY_KEY_LEVEL((short)0x84),
    POLICY_CAN_SIGN((short)0x85),
    POLICY_CAN_DECRYPT((short)0x86),
    POLICY_ENABLED((short)0x87),
    POLICY_ACCEPTED_TOKENS((short)0x88),

    KEY_LIST((short)0x90),
    KEY_ENTRY((short)0x91),
    KEY_ID((short)0x92),
    KEY_PUBLIC_KEY((short)0x93),
    KEY_EXPIRED_DATE((short)0x94),
    KEY_CERTIFICATE((short)0x95),
    KEY_CERT_BYTES((short)0x96),
    KEY_CERT_DISPLAY_TEXT((short)0x97);

    private final short value;
    UserProtocolResponseTag(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }
}
