package com.evvitec.signer.common.exceptions;

/**
 * This exception denotes error in parsing the zone item definition file.
 */
public class ZoneItemParseException extends SignerException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 7023162968218681691L;

    public ZoneItemParseException(String message) {
        super(message);
    }

    public ZoneItemParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
