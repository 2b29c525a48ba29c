package com.evvitec.signer.sdk.user.utils;

/**
 * Holds a token type and serial exactly as given, null included. There are no setters, so the
 * values never change after construction.
 */
public class AuthenticationToken {

	private String tokenType;

	private String tokenSerial;

	/**
	 * Constructor of the authentication token.
	 * 
	 * @param tokenType The type of the token
	 * @param tokenSerial The serial of the token
	 */
	public AuthenticationToken(String tokenType, String tokenSerial) {
		super();
		this.tokenType = tokenType;
		this.tokenSerial = tokenSerial;
	}

	/**
	 * @return The type of the token being used.
	 */
	public String getTokenType() {
		return tokenType;
	}

	/**
	 * @return The serial of the token that needs to be used
	 */
	public String getTokenSerial() {
		return tokenSerial;
	}

}
