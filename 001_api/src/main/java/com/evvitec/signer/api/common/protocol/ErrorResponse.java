/*
 * Response that carries an error text and, optionally, the SignerException behind it.
 */
package com.evvitec.signer.api.common.protocol;

import com.evvitec.signer.common.exceptions.SignerException;
import com.evvitec.signer.common.protocol.Response;

public class ErrorResponse implements Response {

	private static final long serialVersionUID = 2687114271849991158L;

	private final String message;

	private final SignerException exception;
	
	public ErrorResponse(final String message) {
		this.message = message;
		exception = null;
	}

	public ErrorResponse(final SignerException exception) {
		// A null exception yields an empty message rather than null, while the message-only
		// constructor leaves the exception null, so callers must check getException.
		this.message = exception != null ? exception.getMessage() : "";
		this.exception = exception;
	}

	public String getMessage() {
		return message;
	}

	public SignerException getException() {
		return exception;
	}
}
