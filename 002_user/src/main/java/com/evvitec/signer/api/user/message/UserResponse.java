/*
 * Generic user-API response holding a response type and the raw payload bytes. toByteArray returns
 * the payload unchanged, while subclasses such as SrpResponse override it to encode their own
 * fields and parse them back from getPayload.
 */
package com.evvitec.signer.api.user.message;

import com.evvitec.signer.common.protocol.Response;

import java.io.IOException;

public class UserResponse implements Response {
	private byte[] payload;
	private UserResponseType responseType;

	/**
	 * Type and payload stay null until setTypeAndPayload is called.
	 */
	public UserResponse() {
	}

	public UserResponse(UserResponseType type, byte[] payload) {
		this.responseType = type;
		this.payload = payload;
	}

	public void setTypeAndPayload(UserResponseType type, byte[] payload) {
		this.responseType = type;
		this.payload = payload;
	}

	public UserResponseType getResponseType() {
		return responseType;
	}

	public byte[] toByteArray() throws IOException {
		return payload;
	}

	public byte[] getPayload() {
		return payload;
	}
}
