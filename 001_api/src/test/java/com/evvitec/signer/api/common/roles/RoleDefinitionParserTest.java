package com.evvitec.signer.api.common.roles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvitec.signer.api.admin.message.CommandTag;
import com.evvitec.signer.common.exceptions.RoleParseException;

import java.util.Map;

import org.junit.Test;

public class RoleDefinitionParserTest {

	@Test
	public void parsesRolesWithOptionalArgumentAndMultiplicities() throws Exception {
		Map<String, Role> roles = new RoleDefinitionParser(
				"[operator]\nNoop,1\nCreateKey[rsa],2\n[auditor]\nListAuditLog,1\n").parse();

		assertEquals(2, roles.size());
		Role operator = roles.get("operator");
		assertEquals(2, operator.getPerms().size());
		assertTrue(operator.canDo(CommandTag.Noop, 1));
		assertTrue(operator.canDo(CommandTag.CreateKey, 2, "rsa"));
		assertFalse(operator.canDo(CommandTag.CreateKey, 1, "rsa"));
		assertFalse(operator.canDo(CommandTag.CreateKey, 2, "ec"));
		assertFalse(operator.canDo(CommandTag.ListAuditLog, 2));
		assertEquals(2, operator.multiplicityNeeded(CommandTag.CreateKey, "rsa"));
		assertEquals(0, operator.multiplicityNeeded(CommandTag.Logon));
		assertTrue(roles.get("auditor").canDo(CommandTag.ListAuditLog, 1));
	}

	@Test
	public void refusesUnknownCommandDuplicateRoleMultiplicityThreeAndStrayCharacter() {
		assertRefused("[a]\nFly,1\n", "Unknown command name Fly");
		assertRefused("[a]\nNoop,1\n[a]\nLogon,1\n", "cannot be defined twice");
		assertRefused("[a]\nNoop,3\n", "multiplicity must be either 1 or 2");
		assertRefused("[a]\nNoop,1\n#\n[b]\nLogon,1\n", "Unexpected character at line 3");
	}

	private static void assertRefused(String text, String messagePart) {
		try {
			new RoleDefinitionParser(text).parse();
			fail("parsed: " + text);
		} catch (RoleParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
		}
	}
}
