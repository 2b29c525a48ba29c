/*
 * Maps each user response type to its four-character ASCII wire header. valueOfHeader scans
 * values() to turn a header back into a type and returns null when none matches.
 */
package com.evvitec.signer.api.user.message;

public enum UserResponseType {
	SRP("RSRP"),
	ENCRYPTED("RENC"),
	UNENCRYPTED("RCLR"),
	CREATE_SESSION("RSCP");

	private String header;

	private UserResponseType(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	public static UserResponseType valueOfHeader(String h) {
		for (UserResponseType t: UserResponseType.values()) {
			if (t.header.equals(h)) {
				return t;
			}
		}
		return null;
	}

}
