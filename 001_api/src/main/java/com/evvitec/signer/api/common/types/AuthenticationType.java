/*
 * Lists authentication methods with an integer code, and converts the two SRP-based methods to and
 * from SRP version numbers.
 */
package com.evvitec.signer.api.common.types;

public enum AuthenticationType {
	SHA1_USERNAME_PASSWORD(0), SHA256_PASSWORD(1), SAML(256);

	private final int value;
	
	private AuthenticationType(int value) {
		this.value = value;
	}
	
	public int getSrpVersionValue() {
		// Only codes 0 and 1 are SRP, and the version is the code plus one: SHA1_USERNAME_PASSWORD
		// gives 1, SHA256_PASSWORD gives 2, and SAML throws.
		if (this.value > SHA256_PASSWORD.value) throw new UnsupportedOperationException("Cannot convert a non-srp authentication type to an srp version number.");
		return this.value + 1;
	}
	
	public static AuthenticationType fromValue(int authenticationType) {
		for (AuthenticationType st : AuthenticationType.values()) {
			if (st.value == authenticationType) return st;
		}
		throw new IllegalArgumentException("No such authentication type in AuthenticationType");
	}
	
	public static AuthenticationType fromVersionValue(int version) {
		for (AuthenticationType st : AuthenticationType.values()) {
			if (st.value == version-1) return st;
		}
		throw new IllegalArgumentException("No such authentication type in AuthenticationType");
	}
}
