/*
 * Maps authentication requirement levels to a single network byte and to display text;
 * findByNetworkByte reverses the mapping for received bytes.
 */
package com.evvitec.signer.api.common.types;

public enum AuthenticationLevel {
	/**
	 * The byte constants below are compile-time constants, so these forward references are legal
	 * and the values are inlined.
	 */
	NA(AuthenticationLevel.NA_NETWORKBYTE, "(Determined by key policy)"),
	ANONYMOUS(AuthenticationLevel.ANONYMOUS_NETWORKBYTE, "No requirements"),
	ONE_FACTOR(AuthenticationLevel.ONE_FACTOR_NETWORKBYTE, "One factor"),
	TWO_FACTOR(AuthenticationLevel.TWO_FACTOR_NETWORKBYTE, "Two factor"),
	DISABLED(AuthenticationLevel.DISABLED_NETWORKBYTE, "(Disabled)");

	private final byte networkByte;
	private final String readable;
	
	private AuthenticationLevel(byte networkByte, String readable) {
		this.networkByte = networkByte;
		this.readable = readable;
	}
	
	/**
	 * Yields the display text, not the constant name.
	 */
	@Override
	public String toString() {
		return this.readable;
	}
	public byte getNetworkByte() {
		return this.networkByte;
	}
	
	public static AuthenticationLevel findByNetworkByte(byte networkByte) {
		for (AuthenticationLevel level : AuthenticationLevel.values()) {
			if (level.networkByte == networkByte) return level;
		}
		// Unknown bytes, such as 5, yield null, so callers must check.
		return null;
	}
	
	static public final byte NA_NETWORKBYTE = 0;
	static public final byte DISABLED_NETWORKBYTE = 127;
	static public final byte ANONYMOUS_NETWORKBYTE = 1;
	static public final byte ONE_FACTOR_NETWORKBYTE = 2;
	static public final byte TWO_FACTOR_NETWORKBYTE = 3;
}
