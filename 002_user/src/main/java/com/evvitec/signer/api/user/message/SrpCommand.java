/*
 * Carries the client's opening message of an SRP exchange: a version, a username and the client
 * value A. fromUserCommand rebuilds it from a generic UserCommand by reading the payload as an int
 * version, then a length-prefixed UTF-8 username, then length-prefixed A bytes. toByteArray writes
 * the same three fields in the same order, so the two methods must change together.
 */
package com.evvitec.signer.api.user.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SrpCommand extends UserCommand {

	private String username;
	private byte[] A; // client ephemeral public key
	private int version;

	public SrpCommand() {
		// The type is fixed to SRP, and the payload stays null until setTypeAndPayload is called.
		super(UserProtocolType.SRP, null);
	}

	public SrpCommand(String username, byte[] A, int version) {
		super(UserProtocolType.SRP, null);
		this.username = username;
		this.A = A;
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public String getUsername() {
		return username;
	}

	public byte[] getA() {
		return A;
	}

	public static SrpCommand fromUserCommand(UserCommand cmd) throws IOException {
		SrpCommand srpCommand = new SrpCommand();
		// This works because the no-argument constructor leaves the address null, and
		// setClientAddress only assigns while it is null.
		srpCommand.setClientAddress(cmd.getClientAddress());
		srpCommand.setTypeAndPayload(cmd.getCommandType(), cmd.getPayload());

		// readString and readByteArray throw EOFException when a length prefix is negative or
		// larger than the bytes still unread.
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(cmd.getPayload()));
		srpCommand.version = ds.readInt();
		srpCommand.username = readString(ds);
		srpCommand.A = readByteArray(ds);

		return srpCommand;
	}

	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(os);

		ds.writeInt(version);
		writeString(ds, username);
		writeByteArray(ds, A);

		return os.toByteArray();
	}
}
