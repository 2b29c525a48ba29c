/*
 * Contract for building a Command by reading from a data stream; the format is up to each
 * implementer.
 */
package com.evvitec.signer.api.common.protocol;

import com.evvitec.signer.common.protocol.Command;

import java.io.DataInputStream;
import java.io.IOException;

public interface CommandFactory {
	public Command getCommand(DataInputStream dataInputStream) throws IOException;
}
