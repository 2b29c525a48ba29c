package com.evvitec.crypto.pad;

/**
 * Padding schemes, with the JCA padding name.
 */
public enum PadMode {
    PKCS5("PKCS5Padding");

    private final String padding;

    private PadMode(String padding) {
        this.padding = padding;
    }

    public String getPadding() {
        return padding;
    }
}
