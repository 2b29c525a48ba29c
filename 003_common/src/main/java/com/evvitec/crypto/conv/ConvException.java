package com.evvitec.crypto.conv;

/**
 * A conventional cipher operation failed: a bad key, IV, padding or data length.
 */
public class ConvException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConvException(String message, Throwable cause) {
        super(message, cause);
    }
}
