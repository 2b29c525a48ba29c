package com.evvitec.signer.common.exceptions;

/**
 * Exception reporting error in communication work flow between client (signer client SDK or signer initializer) and
 * signer card or server.
 */
public class ClientLogicException extends SignerException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 5499321116864257554L;

    public ClientLogicException(String message) {
        super(message);
    }

    public ClientLogicException(String message, Throwable cause) {
        super(message, cause);
    }
}
