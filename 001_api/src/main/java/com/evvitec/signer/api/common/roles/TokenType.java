/*
 * The token kinds Tokenizer hands to RoleDefinitionParser.
 */
package com.evvitec.signer.api.common.roles;

enum TokenType {LPAR, RPAR, COMMA, IDENTIFIER, INT, EOF, PARSE_ERROR};
