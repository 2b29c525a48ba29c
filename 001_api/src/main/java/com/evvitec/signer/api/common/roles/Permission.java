/*
 * One role permission, held in final fields: the command it allows, the multiplicity a request
 * must reach, and an optional argument narrowing it. RoleDefinitionParser builds these and Role
 * matches against them.
 */
package com.evvitec.signer.api.common.roles;

import com.evvitec.signer.api.admin.message.CommandTag;

public class Permission {
	private final CommandTag command;
	private final int multiplicity;
	private final String optArgument;
	
	public Permission(CommandTag command, int multiplicity, String optArgument) {
		this.command = command;
		this.multiplicity = multiplicity;
		this.optArgument = optArgument;
	}
	
	public CommandTag getCommand() {
		return command;
	}
	
	public int getMultiplicity() {
		return multiplicity;
	}
	
	public String getOptArgument() {
		return optArgument;
	}
}
