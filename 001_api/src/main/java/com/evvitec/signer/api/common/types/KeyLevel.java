/*
 * Defines key protection levels, each with a network byte, display text and a flag that says
 * whether an administrator may assign it; findByNetworkByte maps a received byte back to its
 * level.
 */
package com.evvitec.signer.api.common.types;

public enum KeyLevel {
	EXPORTABLE(KeyLevel.EXPORTABLE_NETWORKBYTE, "Exportable", true),
	RECOVERABLE(KeyLevel.RECOVERABLE_NETWORKBYTE, "Recoverable", true),
	STANDARD(KeyLevel.STANDARD_NETWORKBYTE, "Standard", true),
	PASSWORD_ENCRYPTED(KeyLevel.PASSWORD_PROTECTED_NETWORKBYTE, "Password Encrypted", false);

	private final byte networkByte;
	private final String readable;
	private final boolean adminAssignable;
	
	private KeyLevel(byte networkByte, String readable, boolean adminAssignable) {
		this.networkByte = networkByte;
		this.readable = readable;
		this.adminAssignable = adminAssignable;
	}
	
	/**
	 * False only for PASSWORD_ENCRYPTED.
	 */
	public boolean isAdminAssignable() {
		return this.adminAssignable;
	}
	
	public String getReadableText() {
		return this.readable;
	}
	
	@Override
	public String toString() {
		return this.readable;
	}
	
	public byte getNetworkByte() {
		return this.networkByte;
	}

	public static KeyLevel findByNetworkByte(byte networkByte) {
		for (KeyLevel level : KeyLevel.values()) {
			if (level.networkByte == networkByte) return level;
		}
		// Bytes other than 0, 10, 20 or 30 yield null rather than an exception.
		return null;
	}
	/**
	 * The byte values must stay distinct, since findByNetworkByte returns the first level that
	 * matches.
	 */
	static public final byte PASSWORD_PROTECTED_NETWORKBYTE = 30;
	static public final byte STANDARD_NETWORKBYTE = 20;
	static public final byte RECOVERABLE_NETWORKBYTE = 10;
	static public final byte EXPORTABLE_NETWORKBYTE = 0;
}
