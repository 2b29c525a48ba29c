/*
 * Splits role text into tokens one call at a time, keeping a read position and a line counter that
 * the parser reports in its errors. Brackets and commas are single-character tokens, digit runs
 * become integers, and a letter starts an identifier that may contain spaces.
 */
package com.evvitec.signer.api.common.roles;

import java.util.regex.Pattern;

class Tokenizer {
	private String buf;
	private int pos;
	private int lineno;
	
	public Tokenizer(String buf) {
		this.lineno = 1;
		this.pos = 0;
		this.buf = buf;
	}
	
	public int getLineNumber() {
		return lineno;
	}
	
	Token nextToken() {
		if (pos >= buf.length())
			return new Token(TokenType.EOF);
		
		// Newlines are counted while skipping, so the line number reflects whitespace consumed
		// before the returned token.
		while (Character.isWhitespace(buf.charAt(pos))) {
			if (buf.charAt(pos) == '\n')
				lineno++;
			pos++;
			if (pos >= buf.length())
				return new Token(TokenType.EOF);
		}
		if (buf.charAt(pos) == '[') {
			pos++;
			return new Token(TokenType.LPAR);
		}
		if (buf.charAt(pos) == ']') {
			pos++;
			return new Token(TokenType.RPAR);
		}
		if (buf.charAt(pos) == ',') {
			pos++;
			return new Token(TokenType.COMMA);
		}
		if (Character.isDigit(buf.charAt(pos))) {
			StringBuilder num= new StringBuilder();
			while (pos < buf.length() && Character.isDigit(buf.charAt(pos))) {
				num.append(buf.charAt(pos));
				pos++;
			}
			// A digit run beyond the int range makes parseInt throw NumberFormatException.
			return new Token(TokenType.INT, num.toString(), Integer.parseInt(num.toString()));
		}
		if (Character.isLetter(buf.charAt(pos))) {
			StringBuilder ident = new StringBuilder();
			// An identifier runs on through letters, digits and whitespace, including newlines, so
			// "Foo  Bar\n" becomes "Foo Bar" after collapsing and trimming.
			while (pos < buf.length() && (Character.isLetter(buf.charAt(pos)) ||
							              Character.isDigit(buf.charAt(pos)) ||
							              Character.isWhitespace(buf.charAt(pos)))) {
				if (buf.charAt(pos) == '\n')
					lineno++;
				ident.append(buf.charAt(pos));
				pos++;
			}
			// replace multiple whitespaces with single ones
			Pattern pat = Pattern.compile("\\s+");
			String identWithSingleWhitespaces = pat.matcher(ident.toString()).replaceAll(" ");
			return new Token(TokenType.IDENTIFIER, identWithSingleWhitespaces.trim());
		}
		// pos is not advanced here, so calling again returns PARSE_ERROR at the same character.
		return new Token(TokenType.PARSE_ERROR);
	}
}
