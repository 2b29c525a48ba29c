package com.evvitec.signer.sdk.user.utils;

import com.evvitec.signer.api.common.types.AuthenticationLevel;
import com.evvitec.signer.api.common.types.KeyLevel;
import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.api.user.PolicyEntry;
import com.evvitec.signer.api.user.protocol.UserProtocolResponseTag;
import com.evvitec.signer.sdk.user.DeserialisationException;
import com.evvitec.signer.sdk.user.SignerUserException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *	Utility class for parsing the encrypted response object
 * 
 *
 */
public class EncryptedResponse {
	/**
	 * Fields are read strictly in order. lookAhead always holds the next unread tag, so each
	 * getter checks it, reads the length and value, then reads the following tag.
	 */
	private DataInputStream dsi;

	private ByteArrayInputStream bsi;

	private long sessionId;

	short lookAhead;

	/**
	 * Constructor of the encrypted response object
	 * 
	 * @param sessionId Session id reported in deserialisation errors
	 * @param bytes The byte array containing the encrypted message.
	 * @throws IOException if an error occurs while making internal communications
	 * for the constructing procedure. 
	 */
	public EncryptedResponse(long sessionId, byte[] bytes) throws IOException {
		// Append a -1 tag as end-of-message marker
		byte[] bytesWithStop = new byte[bytes.length + 2];
		System.arraycopy(bytes, 0, bytesWithStop, 0, bytes.length);
		// The two appended 0xFF bytes read back as the short -1, so after the last real field
		// lookAhead becomes -1 instead of hitting the end of the stream. A real tag equal to -1
		// would be indistinguishable from the end.
		bytesWithStop[bytesWithStop.length - 2] = -1;
		bytesWithStop[bytesWithStop.length - 1] = -1;
		bsi = new ByteArrayInputStream(bytesWithStop);
		dsi = new DataInputStream(bsi);
		// Primes lookAhead with the first tag. Empty input gives -1 at once.
		this.lookAhead = dsi.readShort();
		this.sessionId = sessionId;
	}

	/**
	 * Lets optional fields be tested without consuming anything.
	 */
	private short peekNextTag() {
		return lookAhead;
	}

	/**
	 * Method to get a parameter of int in the message
	 * 
	 * @param tag Tag of the parameter
	 * @return value of the parameter
	 * @throws IOException if the message cannot be read.
	 * @throws SignerUserException if the message does not have the expected
	 * tag or length.
	 */
	public int getInt(UserProtocolResponseTag tag) throws IOException,
			SignerUserException {

		if (lookAhead != tag.getValue())
			throw new DeserialisationException(sessionId,
					"Unexpected tag occurred in encrypted response: "
							+ this.lookAhead);

		// The length is checked before the value is read, so a field of another size is rejected
		// rather than partly consumed.
		int l = dsi.readInt();
		if (l != 4)
			throw new DeserialisationException(sessionId,
					"Expected length 4 for an integer");
		int v = dsi.readInt();
		this.lookAhead = dsi.readShort();
		return v;
	}

	/**
	 * Method to get a parameter of long in the message.
	 * 
	 * @param tag The tag of the parameter
	 * @return the value of the parameter
	 * @throws SignerUserException for a communication issue.
	 * @throws IOException for a communication issue.
	 */
	public long getLong(UserProtocolResponseTag tag) throws SignerUserException,
			IOException {
		if (lookAhead != tag.getValue())
			throw new DeserialisationException(sessionId,
					"Unexpected tag occurred in encrypted response: "
							+ this.lookAhead);

		int l = dsi.readInt();
		if (l != 8)
			throw new DeserialisationException(sessionId,
					"Expected length 8 for a long");
		long v = dsi.readLong();
		this.lookAhead = dsi.readShort();
		return v;
	}

	/**
	 * Method to get a parameter of byte in the message.
	 * 
	 * @param tag The tag of the parameter
	 * @return the value of the parameter
	 * @throws SignerUserException for a communication issue.
	 * @throws IOException for a communication issue.
	 */
	public byte getByte(UserProtocolResponseTag tag) throws SignerUserException,
			IOException {
		if (lookAhead != tag.getValue())
			throw new DeserialisationException(sessionId,
					"Unexpected tag occurred in encrypted response: "
							+ this.lookAhead);
		int l = dsi.readInt();
		if (l != 1)
			throw new DeserialisationException(sessionId,
					"Expected length 1 for a byte");
		byte v = dsi.readByte();
		this.lookAhead = dsi.readShort();
		return v;
	}

	/**
	 * Method to get a parameter of boolean in the message.
	 * 
	 * @param tag The tag of the parameter
	 * @return the value of the parameter
	 * @throws SignerUserException for a communication issue.
	 * @throws IOException for a communication issue.
	 */	public boolean getBoolean(UserProtocolResponseTag tag)
			throws SignerUserException, IOException {
		// Any nonzero byte is true.
		return getByte(tag) != 0;
	}

	/**
	 * Method to get a parameter of String in the message.
	 * 
	 * @param tag The tag of the parameter
	 * @return the value of the parameter
	 * @throws SignerUserException for a communication issue.
	 * @throws IOException for a communication issue.
	 */	    	
	public String getString(UserProtocolResponseTag tag)
			throws SignerUserException, IOException {
		return new String(getBytes(tag), "UTF-8");
	}

	/**
	 * Method to get a parameter of byte array in the message.
	 * 
	 * @param tag The tag of the parameter
	 * @return the value of the parameter
	 * @throws SignerUserException for a communication issue.
	 * @throws IOException for a communication issue.
	 */		    	
	public byte[] getBytes(UserProtocolResponseTag tag)
			throws SignerUserException, IOException {
		if (lookAhead != tag.getValue())
			throw new DeserialisationException(sessionId,
					"Unexpected tag occurred in encrypted response: "
							+ this.lookAhead);
		int l = dsi.readInt();
		if (l < 0)
			throw new DeserialisationException(sessionId,
					"Expected length >=0 for byte array");
		// Compared with the remaining bytes, which include the 2-byte end marker, so an oversized
		// length is rejected before the array is allocated.
		if (l > bsi.available())
			throw new DeserialisationException(sessionId,
					"Byte array length exceeds remaining message data");
		byte[] bytes = new byte[l];
		dsi.read(bytes);
		lookAhead = dsi.readShort();
		return bytes;
	}

	// Reads only the tag and length of a container entry and returns the length
	private int getTL(UserProtocolResponseTag tag) throws SignerUserException,
			IOException {
		if (lookAhead != tag.getValue())
			throw new DeserialisationException(sessionId,
					"Unexpected tag occurred in encrypted response: "
							+ this.lookAhead);
		// Leaves the stream at the container's first inner field. The contents are read by the
		// following getters.
		int l = dsi.readInt();
		this.lookAhead = dsi.readShort();
		return l;
	}

	/**
	 * Method to get a policy entry parameter in the encrypted response.
	 * 
	 * @param tag Not used.
	 * @return The policy entry parameter.
	 * @throws SignerUserException for a communication issue.
	 * @throws IOException for a communication issue.
	 */	
	public PolicyEntry getPolicyEntry(UserProtocolResponseTag tag)
			throws SignerUserException, IOException {
		PolicyEntry pe = new PolicyEntry();
		pe.id = getLong(UserProtocolResponseTag.POLICY_ID);

		pe.name = getString(UserProtocolResponseTag.POLICY_NAME);

		pe.authLevel = AuthenticationLevel
				.findByNetworkByte(getByte(UserProtocolResponseTag.POLICY_AUTH_LEVEL));

		pe.keyLevel = KeyLevel.findByNetworkByte(getByte(UserProtocolResponseTag.POLICY_KEY_LEVEL));
		pe.canSign = getBoolean(UserProtocolResponseTag.POLICY_CAN_SIGN);

		pe.canDecrypt = getBoolean(UserProtocolResponseTag.POLICY_CAN_DECRYPT);

		pe.enabled = getBoolean(UserProtocolResponseTag.POLICY_ENABLED);

		pe.keys = new ArrayList<KeyEntry>();

			// keyListSize counts bytes, not entries.
			int keyListSize = getTL(UserProtocolResponseTag.KEY_LIST);

			int bytesRead = 0;
			while (bytesRead < keyListSize) {
				KeyEntry ke = new KeyEntry();
				ke.owningPolicyEntry = pe;

				// keyEntryLength only advances bytesRead; the fields themselves are parsed by tag.
				// For example, an entry of length 30 adds 36, so the declared lengths must sum
				// exactly to keyListSize for the loop to stop on the boundary.
				int keyEntryLength = getTL(UserProtocolResponseTag.KEY_ENTRY);
				ke.keyId = getLong(UserProtocolResponseTag.KEY_ID);
				ke.publicKey = getBytes(UserProtocolResponseTag.KEY_PUBLIC_KEY);
				// Expiry date and certificate are optional and, when present, must follow the
				// public key in this order.
				if (peekNextTag() == UserProtocolResponseTag.KEY_EXPIRED_DATE
						.getValue()) {
					ke.optionalExpiredDate = getLong(UserProtocolResponseTag.KEY_EXPIRED_DATE);
				}
				if (peekNextTag() == UserProtocolResponseTag.KEY_CERTIFICATE
						.getValue()) {
					getTL(UserProtocolResponseTag.KEY_CERTIFICATE);

					ke.certificateBytes = getBytes(UserProtocolResponseTag.KEY_CERT_BYTES);

					ke.displayText = getString(UserProtocolResponseTag.KEY_CERT_DISPLAY_TEXT);
				}
				// Entry value plus its 2-byte tag and 4-byte length
				bytesRead += (keyEntryLength + 2 + 4);
				pe.keys.add(ke);
			}
		return pe;
	}

	/**
	 * Method to get the list of policy entries in the encrypted response.
	 * 
	 * @param tag The tag of the policy list parameter.
	 * @return The policy entries up to the end of the message.
	 * @throws SignerUserException for a communication issue.
	 * @throws IOException for a communication issue.
	 */	
	public List<PolicyEntry> getPolicyList(UserProtocolResponseTag tag)
			throws SignerUserException, IOException {
		if (lookAhead != tag.getValue())
			throw new DeserialisationException(sessionId,
					"Unexpected tag occurred in encrypted response: "
							+ this.lookAhead);
		int policyListLength = dsi.readInt();
		if (policyListLength < 0)
			throw new DeserialisationException(sessionId,
					"Expected length >=0 for list");
		this.lookAhead = dsi.readShort();
		List<PolicyEntry> polEntryList = new ArrayList<PolicyEntry>();

		// Entries are read until the end marker, and policyListLength is only checked for sign.
		// The list must therefore be the last field in the message.
		while (lookAhead != -1) {
			// The tag argument is ignored; each entry must start directly with POLICY_ID.
			PolicyEntry pe = getPolicyEntry(null);
			polEntryList.add(pe);
		}

		return polEntryList;
	}
}
