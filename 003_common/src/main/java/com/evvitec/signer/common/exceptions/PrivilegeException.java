/*
 * Checked signer exception type that carries only a message.
 */
package com.evvitec.signer.common.exceptions;

public class PrivilegeException extends SignerException {
    public PrivilegeException(String message) {
        super(message);
    }
}
