/*
 * Common checked exception base for the signer. It carries a flag that tells handlers whether the
 * failure should be logged as an error, and only the two constructors taking a boolean can clear
 * it.
 */
package com.evvitec.signer.common.exceptions;

/**
 * This is a base class for all custom exceptions of SignIt signer.
 */
public class SignerException extends Exception {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -5101772011773982843L;

    /**
     * Defaults to true, so every constructor without the flag reports the failure as an error.
     */
    private boolean logAsError = true;

    public SignerException(String message) {
        super(message);
    }

    public SignerException(String message, boolean logAsError) {
        super(message);
        this.logAsError = logAsError;
    }

    public SignerException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignerException(String message, Throwable cause, boolean logAsError) {
        super(message, cause);
        this.logAsError = logAsError;
    }

    public SignerException(Throwable cause) {
        super(cause);
    }

    public boolean logAsError() {
        return logAsError;
    }
}
