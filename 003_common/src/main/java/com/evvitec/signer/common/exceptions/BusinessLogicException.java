package com.evvitec.signer.common.exceptions;

/**
 * Exception reporting error in business logic related with sign/release requests. If this exception is thrown the
 * corresponding request should not succeed for valid client.
 */
public class BusinessLogicException extends SignerException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -2182792821358788194L;

    public BusinessLogicException(String message) {
        super(message);
    }

    public BusinessLogicException(String message, boolean logAsError) {
        super(message, logAsError);
    }

    public BusinessLogicException(String message, Throwable cause) {
        super(message, cause);
    }

}
