/*
 * Holds the server's SRP reply: protocol version, session id, server value B, salt, a
 * password-state bit field, an error code and an authenticator flag. Every constructor first runs
 * the defaults (version 1, empty B and salt, OK error code), so an error-only response still
 * serializes. toByteArray and fromUserResponse use one field order: int version, long session id,
 * length-prefixed B and salt, then three ints, the last written as 1 or 0 for the authenticator
 * flag.
 */
package com.evvitec.signer.api.user.message;

import com.evvitec.signer.api.common.types.AuthenticationType;
import com.evvitec.signer.api.user.errors.UserErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SrpResponse extends UserResponse {

	private int version;
	private byte[] B;
	private byte[] salt;
	private long sessionId;
	/**
	 * Bit field of HAS_INITIAL_PASSWORD (1) and MUST_CHANGE_PASSWORD (2); with both flags set the
	 * value is 3.
	 */
	private int passwordState;
	private int errorCode;
	private boolean authenticatorEnabled;

	// bit masks for passwordState
	private static final int HAS_INITIAL_PASSWORD = 1;
	private static final int MUST_CHANGE_PASSWORD = 2;

	public SrpResponse() {
		super(UserResponseType.SRP, null);
		version = 1;
		B = new byte[0];
		salt = new byte[0];
		sessionId = 0;
		passwordState = 0;
		errorCode = UserErrorCodes.OK.getErrorCode();
	}

	public SrpResponse(UserErrorCodes errorCode) {
		// Starts from the defaults, so this response differs from an empty OK response only in its
		// error code.
		this();
		this.errorCode = errorCode.getErrorCode();
	}

	public SrpResponse(long sessionId, byte[] B, byte[] salt, boolean hasInitialPassword, boolean mustChangePassword, int version, boolean authenticatorEnabled) {
		this();
		this.B = B;
		this.sessionId = sessionId;
		this.salt = salt;
		setInitialPasswordState(hasInitialPassword);
		setMustChangePassword(mustChangePassword);
		this.version = version;
		this.errorCode = UserErrorCodes.OK.getErrorCode();
		this.authenticatorEnabled = authenticatorEnabled;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * The version field also selects the authentication type.
	 */
	public AuthenticationType getAuthenticationType() {
		return AuthenticationType.fromVersionValue(version);
	}

	public long getSessionId() {
		return sessionId;
	}

	public byte[] getB() {
		return B;
	}

	public void setB(byte[] B) {
		this.B = B;
	}

	public byte[] getSalt() {
		return salt;
	}

	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	public UserErrorCodes getUserErrorCode() {
		return UserErrorCodes.valueOf(errorCode);
	}

	public void setUserErrorCode(UserErrorCodes userErrorCode) {
		this.errorCode = userErrorCode.getErrorCode();
	}

	public boolean getInitialPasswordState() {
		return (this.passwordState & HAS_INITIAL_PASSWORD) != 0;
	}

	public void setInitialPasswordState(boolean state) {
		// Clears bit 1 and then sets it only when state is true, leaving bit 2 untouched; for
		// example, passwordState 3 with state false becomes 2.
		this.passwordState &= ~HAS_INITIAL_PASSWORD;
		this.passwordState |= state ? HAS_INITIAL_PASSWORD : 0;
	}

	public boolean getMustChangePassword() {
		return (this.passwordState & MUST_CHANGE_PASSWORD) != 0;
	}

	public void setMustChangePassword(boolean mustChangePassword) {
		// Uses the same clear-then-set steps on bit 2; for example, passwordState 1 with true
		// becomes 3.
		this.passwordState &= ~MUST_CHANGE_PASSWORD;
		this.passwordState |= mustChangePassword ? MUST_CHANGE_PASSWORD : 0;
	}

	public boolean getAuthenticatorEnabled() {
		return this.authenticatorEnabled;
	}

	public static SrpResponse fromUserResponse(UserResponse resp) throws IOException {
		SrpResponse srpResponse = new SrpResponse();
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(resp.getPayload()));

		// The raw type and payload are kept next to the parsed fields, so getPayload still returns
		// the received bytes.
		srpResponse.setTypeAndPayload(resp.getResponseType(), resp.getPayload());
		srpResponse.version = ds.readInt();
		srpResponse.sessionId = ds.readLong();
		srpResponse.B = UserCommand.readByteArray(ds);
		srpResponse.salt = UserCommand.readByteArray(ds);
		srpResponse.passwordState = ds.readInt();
		srpResponse.errorCode = ds.readInt();
		// Any nonzero int counts as enabled.
		srpResponse.authenticatorEnabled = ds.readInt()!=0;

		return srpResponse;
	}

	@Override
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(os);

		ds.writeInt(version);
		ds.writeLong(sessionId);
		UserCommand.writeByteArray(ds, B);
		UserCommand.writeByteArray(ds, salt);
		ds.writeInt(passwordState);
		ds.writeInt(errorCode);
		// The flag is written as a full int, not a byte, to match the readInt in fromUserResponse.
		ds.writeInt(authenticatorEnabled?1:0);

		return os.toByteArray();
	}
}
