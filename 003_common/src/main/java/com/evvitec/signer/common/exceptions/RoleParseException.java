package com.evvitec.signer.common.exceptions;

/**
 * This exception denotes error in parsing the role definition text.
 */
public class RoleParseException extends SignerException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -3411472911563807329L;

    public RoleParseException(String message) {
        super(message);
    }

    public RoleParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
