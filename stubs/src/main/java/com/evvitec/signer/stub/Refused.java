/*
 * Stand-in for the signer server, for running the library on this machine: a command refused
 * with the error code the client reads as RETURN_CODE.
 */
package com.evvitec.signer.stub;

import com.evvitec.signer.api.user.errors.UserErrorCodes;

final class Refused extends Exception {

    private static final long serialVersionUID = 1L;

    final UserErrorCodes code;

    Refused(UserErrorCodes code) {
        super(code.getDescription());
        this.code = code;
    }
}
