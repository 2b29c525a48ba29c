package com.evvitec.crypto.conv;

import javax.crypto.Cipher;

/**
 * Chaining mode and direction: CBCE encrypts, CBCD decrypts, both in CBC mode.
 */
public enum ConvMode {
    CBCE("CBC", Cipher.ENCRYPT_MODE),
    CBCD("CBC", Cipher.DECRYPT_MODE);

    private final String mode;
    private final int cipherMode;

    private ConvMode(String mode, int cipherMode) {
        this.mode = mode;
        this.cipherMode = cipherMode;
    }

    String getMode() {
        return mode;
    }

    int getCipherMode() {
        return cipherMode;
    }
}
