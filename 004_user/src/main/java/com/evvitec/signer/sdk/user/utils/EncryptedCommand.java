package com.evvitec.signer.sdk.user.utils;

import com.evvitec.signer.api.user.message.UserCommandType;
import com.evvitec.signer.api.user.protocol.UserProtocolCommandTag;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *
 *	Utility class for constructing the encrypted command object
 * 
 */
public class EncryptedCommand {
	/**
	 * Every field is written as tag-length-value: a 2-byte tag, a 4-byte big-endian length, then
	 * the value bytes. For example, add(tag, 7) appends 2 + 4 + 4 = 10 bytes.
	 */
	private ByteArrayOutputStream bso = new ByteArrayOutputStream();
	private DataOutputStream dso = new DataOutputStream(bso);

	/**
	 * Constructor of the encrypted command object
	 * 
	 * @param command The command to use while constructing the object
	 * 
	 * @throws IOException if an error occurs while making internal communications
	 * for the constructing procedure. 
	 */
	public EncryptedCommand(UserCommandType command) throws IOException {
		// The command identifier is always the first entry, with length 1 for its single byte.
		// Later add calls only append after it, so call order is wire order.
		dso.writeShort(UserProtocolCommandTag.COMMAND_ID.getValue());
		dso.writeInt(1);
		dso.writeByte(command.getCommandIdentifierAsByte());
	}

	/**
	 * Method to add an int parameter to the message
	 * 
	 * @param tag The tag of the parameter to be added.
	 * @param value The value of the parameter to be added.
	 * @return this command, for chaining
	 * @throws IOException if an error occurs while making internal communications
	 * for the constructing procedure. 
	 */
	public EncryptedCommand add(UserProtocolCommandTag tag, int value)
			throws IOException {
		dso.writeShort(tag.getValue());
		dso.writeInt(4);
		dso.writeInt(value);
		return this;
	}

	/**
	 * Method to add a long parameter to the message
	 * 
	 * @param tag The tag of the parameter to be added.
	 * @param value The value of the parameter to be added.
	 * @return this command, for chaining
	 * @throws IOException if an error occurs while making internal communications
	 * for the constructing procedure. 
	 */
	public EncryptedCommand add(UserProtocolCommandTag tag, long value)
			throws IOException {
		dso.writeShort(tag.getValue());
		dso.writeInt(8);
		dso.writeLong(value);
		return this;
	}

	/**
	 * Method to add a string parameter to the message
	 * 
	 * @param tag The tag of the parameter to be added.
	 * @param value The value of the parameter to be added.
	 * @return this command, for chaining
	 * @throws IOException if an error occurs while making internal communications
	 * for the constructing procedure. 
	 */
	public EncryptedCommand add(UserProtocolCommandTag tag, String value)
			throws IOException {
		dso.writeShort(tag.getValue());
		// The length is the UTF-8 byte count, not the character count: "é" gives length 2. A null
		// value throws NullPointerException after the tag has already been written.
		byte[] bytes = value.getBytes("UTF-8");
		dso.writeInt(bytes.length);
		dso.write(bytes);
		return this;
	}

	/**
	 * Method to add a byte array parameter to the message
	 * 
	 * @param tag The tag of the parameter to be added.
	 * @param value The value of the parameter to be added.
	 * @return this command, for chaining
	 * @throws IOException if an error occurs while making internal communications
	 * for the constructing procedure. 
	 */
	public EncryptedCommand add(UserProtocolCommandTag tag, byte[] value)
			throws IOException {
		dso.writeShort(tag.getValue());
		// An empty array is accepted and encodes as the tag, a zero length and no value bytes.
		dso.writeInt(value.length);
		dso.write(value);
		return this;
	}

	/**
	 * Method to add a boolean parameter to the message
	 * 
	 * @param tag The tag of the parameter to be added.
	 * @param value The value of the parameter to be added.
	 * @return this command, for chaining
	 * @throws IOException if an error occurs while making internal communications
	 * for the constructing procedure. 
	 */
	public EncryptedCommand add(UserProtocolCommandTag tag, boolean value)
			throws IOException {

		dso.writeShort(tag.getValue());
		dso.writeInt(1);
		// Encoded as one byte, 1 for true and 0 for false.
		dso.writeBoolean(value);
		return this;
	}

	/**
	 * @return the byte array of the constructed encrypted command
	 */
	public byte[] toByteArray() {
		// Returns a copy of everything written so far. Later add calls keep extending the same
		// buffer.
		return bso.toByteArray();
	}
}
