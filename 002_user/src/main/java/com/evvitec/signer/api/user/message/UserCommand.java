/*
 * Generic user-API command made of a protocol type, a raw payload and an optional client address
 * in text form. The three-argument constructor turns a 16-byte source address into text.
 * Subclasses parse the payload with the static read helpers and build it with the write helpers.
 * Each string or byte array is encoded as a four-byte big-endian length followed by that many
 * bytes, and null is written as length 0, so it reads back as empty.
 */
package com.evvitec.signer.api.user.message;

import com.evvitec.signer.common.protocol.Command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class UserCommand implements Command {
	private byte[] payload;
	private UserProtocolType commandType;
	private String clientAddress;

	public UserCommand() {
		clientAddress = null;
	}

	public UserCommand(UserProtocolType type, byte[] payload) {
		this.payload = payload;
		this.commandType = type;
		this.clientAddress = null;
	}

	public UserCommand(UserProtocolType type, byte[] payload, byte[] sourceAddress) {
		this.payload = payload;
		this.commandType = type;

		// An all-zero 16-byte address means none was supplied, so clientAddress stays null.
		if (Arrays.equals(sourceAddress, new byte[16])) {
			clientAddress = null;
			return;
		}

		try {
			// Only the first four bytes are used, so the address is read as IPv4 even though 16
			// bytes are reserved.
			byte[] ip4addr = new byte[4];
			System.arraycopy(sourceAddress, 0, ip4addr, 0, ip4addr.length);
			InetAddress addr = InetAddress.getByAddress(ip4addr);
			clientAddress = addr.getHostAddress();
		}
		catch (UnknownHostException e) {
			clientAddress = "1.2.3.4";
		}
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String address) {
		// Only the first non-null assignment holds; a later call cannot replace an address that is
		// already set.
		if (clientAddress == null) {
			this.clientAddress = address;
		}
	}

	public void setTypeAndPayload(UserProtocolType type, byte[] payload) {
		this.commandType = type;
		this.payload = payload;
	}

	public UserProtocolType getCommandType() {
		return commandType;
	}

	public byte[] toByteArray() throws UnsupportedEncodingException, IOException {
		return payload;
	}

	public byte[] getPayload() {
		return payload;
	}

	private static int readLength(DataInputStream ds) throws IOException {
		int len = ds.readInt();
		// With the byte-array streams used by the callers, available() is the count of unread
		// bytes, so a corrupt prefix fails here before any array is allocated. A length of 0
		// yields an empty result.
		if (len < 0 || len > ds.available()) {
			throw new EOFException("Invalid length " + len);
		}
		return len;
	}

	static String readString(DataInputStream ds) throws IOException {
		int len = readLength(ds);
		byte[] bytes = new byte[len];
		ds.readFully(bytes, 0, len);

		// Decoded as UTF-8, matching writeString.
		return new String(bytes, "UTF-8");
	}

	static void writeString(DataOutputStream ds, String s) throws IOException {
		if (s == null) {
			ds.writeInt(0);
		} else {
			byte[] bytes = s.getBytes("UTF-8");
			ds.writeInt(bytes.length);
			ds.write(bytes);
		}
	}

	static byte[] readByteArray(DataInputStream ds) throws IOException {
		int len = readLength(ds);
		byte[] bytes = new byte[len];
		ds.readFully(bytes, 0, len);
		return bytes;
	}

	static void writeByteArray(DataOutputStream ds, byte[] bytes) throws IOException {
		if (bytes == null) {
			ds.writeInt(0);
		} else {
			ds.writeInt(bytes.length);
			ds.write(bytes);
		}
	}

}
