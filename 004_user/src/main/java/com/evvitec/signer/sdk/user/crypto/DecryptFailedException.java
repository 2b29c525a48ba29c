/*
 * Checked exception for failed decryption or failed response checks, with an optional wrapped
 * cause.
 */
package com.evvitec.signer.sdk.user.crypto;

public class DecryptFailedException extends Exception {

    public DecryptFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecryptFailedException(String message) {
        super(message);
    }
}
