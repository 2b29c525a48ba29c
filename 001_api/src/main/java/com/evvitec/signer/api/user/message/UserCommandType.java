/*
 * Maps each user command to a display label and a one-byte identifier, and resolves a received
 * byte back to its command by scanning all constants.
 */
package com.evvitec.signer.api.user.message;

public enum UserCommandType {
	
	ACTIVATE_ACCOUNT ("Activate Account", 0x01),
	CHANGE_PASSWORD ("Change Password", 0x02),
	LIST_TOKENS ("List Tokens", 0x0b),
	GET_CHALLENGE ("Get Challenge", 0x0c),
	ESCALATE ("Escalate", 0x0d),
	ESCALATE_AND_DO ("Escalate and Do", 0x0e),
	GET_KEYS ("Get Keys", 0x15),
	DO_OPERATION ("Do Operation", 0x16),
	EXPORT_KEY ("Export Key", 0x17),
	SET_CERTIFICATE ("Set Certificate", 0x18),
	CREATE_NEW_KEY ("Create new Key", 0x19),
	NOOP ("No Operation", 0x63),
	LOGOFF ("Logoff", 0x64);
	
	private final String readable;
	private final int commandId;
	
	private UserCommandType(String readable, int commandId) {
		this.readable = readable;
		this.commandId = commandId;
	}
	
	public String getReadableString() {
		return this.readable;
	}
	
	/**
	 * Every identifier is below 0x80, so the cast keeps the value unchanged.
	 */
	public byte getCommandIdentifierAsByte() {
		return (byte)this.commandId;
	}
	
	public static UserCommandType findByCommandIdentifier(byte commandIdentifier) {
		// Bytes 0x80 to 0xFF arrive as negatives and match no constant.
		if (commandIdentifier < 0x00) {
			return null;
		}
		for (UserCommandType command : UserCommandType.values()) {
			if (commandIdentifier == command.getCommandIdentifierAsByte()) {
				return command;
			}
		}
		// Unknown identifiers such as 0x03 yield null; callers must check.
		return null;
	}

}
