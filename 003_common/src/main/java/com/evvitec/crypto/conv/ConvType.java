package com.evvitec.crypto.conv;

/**
 * Conventional (symmetric) ciphers, with the JCA algorithm name and key length in bytes.
 */
public enum ConvType {
    AES256("AES", 32);

    private final String algorithm;
    private final int keyLength;

    private ConvType(String algorithm, int keyLength) {
        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }

    String getAlgorithm() {
        return algorithm;
    }

    int getKeyLength() {
        return keyLength;
    }
}
