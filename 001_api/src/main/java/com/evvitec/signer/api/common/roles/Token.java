package com.evvitec.signer.api.common.roles;

/**
 * Plain holder read directly by the parser; str is empty except for identifiers and integers, and
 * intval is set only for INT.
 */
class Token {
	TokenType tokenType;
	String str;
	int intval;
	
	public Token(TokenType tokenType, String str, int intval) {
		this.tokenType = tokenType;
		this.str = str;
		this.intval = intval;
	}
	
	public Token(TokenType tokenType, String str) {
		this.tokenType = tokenType;
		this.str = str;
		this.intval = 0;
	}
		
	public Token(TokenType tokenType) {
		this.tokenType = tokenType;
		this.str = "";
		this.intval = 0;
	}
}
