package com.evvitec.signer.common.exceptions;

/**
 * Exception reporting error in security work flow. If this exception is thrown the signer card or server is in
 * undefined internal state and it cannot be used in future.
 */
public class SecurityLogicException extends SignerException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -515007238012565742L;

    public SecurityLogicException(String message) {
        super(message);
    }

    public SecurityLogicException(String message, Throwable cause) {
        super(message, cause);
    }

}
