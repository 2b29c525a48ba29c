/*
 * Maps each user command type to the four-character ASCII header that starts it on the wire.
 * valueOfHeader reverses the mapping by scanning values() and returns null for an unknown header.
 */
package com.evvitec.signer.api.user.message;

public enum UserProtocolType {
	SRP("SSRP"),
	AUTHENTICATED("SAUT"),
	ANONYMOUS("SANO"),
	CREATE_SESSION("SSCP");

	private String header;

	private UserProtocolType(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	public static UserProtocolType valueOfHeader(String h) {
		for (UserProtocolType t: UserProtocolType.values()) {
			if (t.header.equals(h)) {
				return t;
			}
		}
		return null;
	}

}
