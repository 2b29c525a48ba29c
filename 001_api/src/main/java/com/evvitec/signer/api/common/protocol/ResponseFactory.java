/*
 * Contract for building a Response by reading from a data stream; the format is up to each
 * implementer.
 */
package com.evvitec.signer.api.common.protocol;

import com.evvitec.signer.common.protocol.Response;

import java.io.DataInputStream;
import java.io.IOException;

public interface ResponseFactory {
	public Response getResponse(DataInputStream dataInputStream) throws IOException;
}
