package com.evvitec.signer.api.user.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvitec.signer.api.common.types.AuthenticationLevel;
import com.evvitec.signer.api.common.types.KeyLevel;
import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.api.user.PolicyEntry;
import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.api.user.protocol.UserProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UserMessagesTest {

	private final UserProtocol protocol = new UserProtocol();

	private UserCommand viaWire(UserCommand command) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		protocol.serializeCommand(out, command);
		return (UserCommand) protocol.deserializeCommand(new ByteArrayInputStream(out.toByteArray()));
	}

	private UserResponse viaWire(UserResponse response) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		protocol.serializeResponse(out, response);
		return (UserResponse) protocol.deserializeResponse(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void srpCommandAndResponse() throws Exception {
		SrpCommand command = SrpCommand.fromUserCommand(viaWire(new SrpCommand("alice", new byte[] { 1, 2, 3 }, 1)));
		assertEquals(UserProtocolType.SRP, command.getCommandType());
		assertEquals("alice", command.getUsername());
		assertArrayEquals(new byte[] { 1, 2, 3 }, command.getA());
		assertEquals(1, command.getVersion());

		SrpResponse response = SrpResponse.fromUserResponse(
				viaWire(new SrpResponse(42L, new byte[] { 9, 8 }, new byte[] { 7 }, false, true, 2, true)));
		assertEquals(42L, response.getSessionId());
		assertArrayEquals(new byte[] { 9, 8 }, response.getB());
		assertArrayEquals(new byte[] { 7 }, response.getSalt());
		assertFalse(response.getInitialPasswordState());
		assertTrue(response.getMustChangePassword());
		assertEquals(2, response.getVersion());
		assertTrue(response.getAuthenticatorEnabled());
		assertEquals(UserErrorCodes.OK, response.getUserErrorCode());

		SrpResponse error = SrpResponse.fromUserResponse(viaWire(new SrpResponse(UserErrorCodes.USER_DISABLED)));
		assertEquals(UserErrorCodes.USER_DISABLED, error.getUserErrorCode());
	}

	@Test
	public void anonymousCommandAndResponseWithTwoPoliciesAndKeys() throws Exception {
		AnonCommand command = AnonCommand.fromUserCommand(viaWire(new AnonCommand(AnonCommandType.GET_KEYS, 1, "bob")));
		assertEquals(AnonCommandType.GET_KEYS.getCommandIdentifierAsByte(), command.getCommand());
		assertEquals("bob", command.getUsername());

		List<PolicyEntry> policies = Arrays.asList(
				policy(1, "sign", AuthenticationLevel.ONE_FACTOR, KeyLevel.STANDARD, 11, 12),
				policy(2, "decrypt", AuthenticationLevel.TWO_FACTOR, KeyLevel.EXPORTABLE, 21));
		AnonResponse response = AnonResponse.fromUserResponse(viaWire(new AnonResponse(UserErrorCodes.OK, policies)));

		assertEquals(UserErrorCodes.OK, response.getUserErrorCode());
		List<PolicyEntry> read = response.getPolicyEntries();
		assertEquals(2, read.size());
		for (int i = 0; i < 2; i++) {
			PolicyEntry expected = policies.get(i);
			PolicyEntry actual = read.get(i);
			assertEquals(expected.id, actual.id);
			assertEquals(expected.name, actual.name);
			assertEquals(expected.authLevel, actual.authLevel);
			assertEquals(expected.keyLevel, actual.keyLevel);
			assertEquals(expected.canSign, actual.canSign);
			assertEquals(expected.canDecrypt, actual.canDecrypt);
			assertEquals(expected.keys.size(), actual.keys.size());
			for (int k = 0; k < expected.keys.size(); k++) {
				KeyEntry key = actual.keys.get(k);
				assertEquals(expected.keys.get(k).keyId, key.keyId);
				assertArrayEquals(expected.keys.get(k).publicKey, key.publicKey);
				assertArrayEquals(expected.keys.get(k).certificateBytes, key.certificateBytes);
				assertEquals(expected.keys.get(k).displayText, key.displayText);
				assertEquals(expected.keys.get(k).optionalExpiredDate, key.optionalExpiredDate);
				assertSame(actual, key.owningPolicyEntry);
			}
		}
	}

	private static PolicyEntry policy(long id, String name, AuthenticationLevel auth, KeyLevel level, long... keyIds) {
		PolicyEntry pe = new PolicyEntry();
		pe.id = id;
		pe.name = name;
		pe.authLevel = auth;
		pe.keyLevel = level;
		pe.canSign = id == 1;
		pe.canDecrypt = id == 2;
		pe.enabled = true;
		pe.keys = new ArrayList<>();
		for (long keyId : keyIds) {
			KeyEntry k = new KeyEntry();
			k.keyId = keyId;
			k.publicKey = new byte[] { (byte) keyId, 1 };
			k.certificateBytes = new byte[] { 3 };
			k.displayText = "key " + keyId;
			k.optionalExpiredDate = 1000 + keyId;
			pe.keys.add(k);
		}
		return pe;
	}

	@Test
	public void mainCommandAndResponse() throws Exception {
		MainCommand command = MainCommand.fromUserCommand(viaWire(new MainCommand(77L, new byte[] { 5, 6 }, 1)));
		assertEquals(77L, command.getSessionId());
		assertArrayEquals(new byte[] { 5, 6 }, command.getEncryptedContent());
		assertEquals(1, command.getVersion());

		MainResponse response = MainResponse.fromUserResponse(viaWire(new MainResponse(new byte[] { 4 }, 1)));
		assertArrayEquals(new byte[] { 4 }, response.getEncryptedContent());
		assertEquals(UserErrorCodes.OK, response.getUserErrorCode());
		assertEquals(UserErrorCodes.NOT_LOGGED_IN,
				MainResponse.fromUserResponse(viaWire(new MainResponse(UserErrorCodes.NOT_LOGGED_IN))).getUserErrorCode());
	}

	@Test
	public void createSessionCommandAndResponse() throws Exception {
		CreateSessionCommand command = CreateSessionCommand.fromUserCommand(
				viaWire(new CreateSessionCommand(1, 1, 99L, new byte[] { 1, 2 }, true)));
		assertEquals(1, command.getLogonProtocolId());
		assertEquals(99L, command.getSckKeyId());
		assertArrayEquals(new byte[] { 1, 2 }, command.getEncryptedContent());
		assertTrue(command.isActiveKeysOnly());
		assertArrayEquals(new byte[0], command.getAdditionalInformation());

		CreateSessionResponse response = CreateSessionResponse.fromUserResponse(
				viaWire(new CreateSessionResponse(5L, new byte[] { 3 }, true, new byte[] { 4, 4 })));
		assertEquals(5L, response.getSessionId());
		assertArrayEquals(new byte[] { 3 }, response.getEncryptedContent());
		assertTrue(response.getAuthenticatorEnabled());
		assertArrayEquals(new byte[] { 4, 4 }, response.getAdditionalEncryptedContent());
		assertEquals(UserErrorCodes.OK, response.getUserErrorCode());
	}

	@Test
	public void refusesUnknownHeaderAndShortLength() throws Exception {
		assertRefused("XXXX", 20);
		assertRefused("SANO", 15);
	}

	private void assertRefused(String header, int length) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeBytes(header);
		data.writeInt(length);
		data.write(new byte[20]);
		try {
			protocol.deserializeCommand(new ByteArrayInputStream(out.toByteArray()));
			fail("read a frame with header " + header + " and length " + length);
		} catch (IOException expected) {
		}
	}
}
