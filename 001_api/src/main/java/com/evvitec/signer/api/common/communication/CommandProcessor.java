package com.evvitec.signer.api.common.communication;

import com.evvitec.signer.common.protocol.Command;
import com.evvitec.signer.common.protocol.Response;

import java.io.IOException;

/**
 * An interface for the command processor. Implementations would need to
 * implement this interface to process commands and responses on the SIGNER
 * command API protocol layer.
 *
 */
public interface CommandProcessor {

	/**
	 * Sends the command and returns the decoded response.
	 */
	public Response processCommand(Command cmd) throws IOException;

	/**
	 * Sends the command without reading a reply.
	 */
	public Response processCommandNoReturn(Command cmd) throws IOException;
}
