/*
 * Turns role definition text into a map from role name to Role. It is a recursive descent parser
 * with one token of lookahead: the token field holds the next unconsumed token, and each parse
 * method starts on it and leaves it on the first token it did not use. The accepted form is '['
 * name ']' followed by permissions, each a command name, an optional '[' argument ']', a comma and
 * a multiplicity of 1 or 2. Errors raise RoleParseException with the tokenizer's current line,
 * which may already be past the offending token.
 */
package com.evvitec.signer.api.common.roles;

import com.evvitec.signer.api.admin.message.CommandTag;
import com.evvitec.signer.common.exceptions.RoleParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleDefinitionParser {
	private Tokenizer tokenizer;
	private Token token;
	
	public RoleDefinitionParser(String buf) {
		if (buf == null)
			 throw new NullPointerException("Role string to be parsed must be non-null");
		tokenizer = new Tokenizer(buf);
	}
	
	private void nextToken() {
		token = tokenizer.nextToken();
	}
	
	/**
	 * Empty or all-whitespace text yields an empty map; a role name seen twice is an error rather
	 * than an override.
	 */
	public Map<String, Role> parse() throws RoleParseException {
		Map<String, Role> roles = new HashMap<String, Role>();
		
		nextToken();
		// A PARSE_ERROR is checked only here, between roles; inside a role it surfaces as the more
		// specific "expected" error of whichever method meets it.
		while (token.tokenType != TokenType.EOF && token.tokenType != TokenType.PARSE_ERROR) {
			Role r = parseRoleDefinition();
			if (roles.containsKey(r.getName()))
				throw new RoleParseException("The role " + r.getName() + " cannot be defined twice at line " + tokenizer.getLineNumber());
			roles.put(r.getName(), r);
		}
		if (token.tokenType == TokenType.PARSE_ERROR)
			throw new RoleParseException("Unexpected character at line " + tokenizer.getLineNumber());
		return roles;
	}
	
	private Role parseRoleDefinition() throws RoleParseException {
		if (token.tokenType == TokenType.LPAR) {
			nextToken();
			if (token.tokenType == TokenType.IDENTIFIER) {
				String roleName = token.str;
				// Names may contain single spaces, because identifiers absorb whitespace, and the
				// length is counted after runs of whitespace are collapsed.
				if (roleName.length() > 64)
					throw new RoleParseException("Role names cannot exceed 64 characters at line " + tokenizer.getLineNumber());
				nextToken();
				if (token.tokenType == TokenType.RPAR) {
					nextToken();
					// For "[ops] A, 1 B [x], 2", where A and B are CommandTag names, this yields
					// (A, 1, null) and (B, 2, "x"), then stops at EOF or the next '['.
					List<Permission> perms = parsePermissions();
					return new Role(roleName, perms);
				}
				else {
					throw new RoleParseException("] expected at line " + tokenizer.getLineNumber());
				}
			}
			else {
				throw new RoleParseException("IDENTIFIER expected at line " + tokenizer.getLineNumber());
			}
		}
		else {
			throw new RoleParseException("[ expected at line " + tokenizer.getLineNumber());
		}
	}
	
	private List<Permission> parsePermissions() throws RoleParseException
	{
		List<Permission> perms = new ArrayList<Permission>();
		while (token.tokenType == TokenType.IDENTIFIER) {
			perms.add(parsePermission());
		}
		return perms;
	}
	
	private Permission parsePermission() throws RoleParseException {
		if (token.tokenType == TokenType.IDENTIFIER) {
			String commandName = token.str;
			nextToken();
			int mult = 1;
			String optParam = null;
			if (token.tokenType == TokenType.LPAR) {
				nextToken();
				if (token.tokenType != TokenType.IDENTIFIER)
					throw new RoleParseException("IDENTIFIER expected at line " + tokenizer.getLineNumber());
				optParam = token.str;
				nextToken();
				if (token.tokenType != TokenType.RPAR)
					throw new RoleParseException("] expected at line " + tokenizer.getLineNumber());
				nextToken();
				mult = parseMultiplicity();
			} else {
				mult = parseMultiplicity();
			}
			try
			{
				// valueOf needs the exact constant name, so a name with a space or a different
				// case is reported as unknown.
				return new Permission(CommandTag.valueOf(commandName), mult, optParam);
			}
			catch (IllegalArgumentException ex)
			{
				throw new RoleParseException("Unknown command name " + commandName +
						" given as permission at line " + tokenizer.getLineNumber());
			}
		}
		else {
			throw new RoleParseException("IDENFIER expected at line " + tokenizer.getLineNumber());
		}
	}
	
	private int parseMultiplicity() throws RoleParseException {
		// The comma and the number are required even after an argument, so "A" alone or "A [x]"
		// fails with COMMA expected.
		if (token.tokenType == TokenType.COMMA) {
			nextToken();
			if (token.tokenType == TokenType.INT) {
				int v = token.intval;
				if (! (v == 1 || v == 2)) {
					throw new RoleParseException("Permission multiplicity must be either 1 or 2 at line " + tokenizer.getLineNumber());
				}
				nextToken();
				return v;
			} else {
				throw new RoleParseException("INT expected at line " + tokenizer.getLineNumber());
			}
		} else {
			throw new RoleParseException("COMMA expected at line " + tokenizer.getLineNumber());
		}
	}
}
