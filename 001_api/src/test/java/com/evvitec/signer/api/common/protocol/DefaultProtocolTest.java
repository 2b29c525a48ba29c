package com.evvitec.signer.api.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvitec.signer.common.exceptions.SignerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.Arrays;

import org.junit.Test;

public class DefaultProtocolTest {

	private final DefaultProtocol protocol = new DefaultProtocol(ProtocolIdentifier.AdminProtocol);

	@Test
	public void commandAndErrorResponseRoundTrip() throws Exception {
		CommandBase command = new CommandBase();
		command.setClientAddress("10.0.0.7");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		protocol.serializeCommand(out, command);
		CommandBase read = (CommandBase) protocol.deserializeCommand(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("10.0.0.7", read.getClientAddress());

		out.reset();
		protocol.serializeResponse(out, new ErrorResponse(new SignerException("no such key")));
		ErrorResponse response = (ErrorResponse) protocol.deserializeResponse(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("no such key", response.getMessage());
		assertEquals("no such key", response.getException().getMessage());
	}

	@Test
	public void hasCompleteCommandOnlyForAWholeFrame() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		protocol.serializeCommand(out, new CommandBase());
		byte[] frame = out.toByteArray();

		ByteArrayInputStream partial = new ByteArrayInputStream(Arrays.copyOf(frame, frame.length - 1));
		assertFalse(protocol.hasCompleteCommand(partial));
		assertEquals(frame.length - 1, partial.available());
		assertTrue(protocol.hasCompleteCommand(new ByteArrayInputStream(frame)));
	}

	@Test
	public void refusesAnotherProtocolsMagic() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DefaultProtocol(ProtocolIdentifier.UserProtocol).serializeCommand(out, new CommandBase());
		try {
			protocol.deserializeCommand(new ByteArrayInputStream(out.toByteArray()));
			fail("read a user protocol frame as admin protocol");
		} catch (IOException expected) {
		}
	}

	static class CarryingCommand extends CommandBase {
		private static final long serialVersionUID = 1L;
		Object value;
	}

	@Test
	public void refusesForeignClassesAndFramesShorterThanTheirSize() throws Exception {
		CarryingCommand command = new CarryingCommand();
		command.value = new File("ctk.der");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		protocol.serializeCommand(out, command);
		try {
			protocol.deserializeCommand(new ByteArrayInputStream(out.toByteArray()));
			fail("read a command carrying a java.io.File");
		} catch (InvalidClassException expected) {
		}

		out.reset();
		DataOutputStream frame = new DataOutputStream(out);
		frame.writeInt(ProtocolIdentifier.AdminProtocol.getIdentifier());
		frame.writeInt(Integer.MAX_VALUE);
		frame.writeInt(0);
		try {
			protocol.deserializeResponse(new ByteArrayInputStream(out.toByteArray()));
			fail("read a frame shorter than its size");
		} catch (EOFException expected) {
		}
	}
}
