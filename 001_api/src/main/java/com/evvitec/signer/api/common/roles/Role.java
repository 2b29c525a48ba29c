/*
 * A named list of permissions that answers whether a command request is allowed and what
 * multiplicity it needs.
 */
package com.evvitec.signer.api.common.roles;

import com.evvitec.signer.api.admin.message.CommandTag;

import java.util.ArrayList;
import java.util.List;

public class Role {
	private final String name;
	private List<Permission> perms;
	
	/**
	 * The list is stored as given, not copied, and getPerms returns that same list, so changes
	 * made by the caller show up here.
	 */
	public Role(String name, List<Permission> perms) {
		this.name = name;
		this.perms = perms;
	}
	
	public Role(String name) {
		this.name = name;
		this.perms = new ArrayList<Permission>();
	}
	
	public String getName() {
		return name;
	}
	
	public List<Permission> getPerms() {
		return perms;
	}
	
	/**
	 * The first permission with the same command and a null or equal argument decides, and later
	 * ones are ignored. With only (C, 2, null), canDo(C, 1) is false and canDo(C, 2) is true. With
	 * only (C, 1, "x"), the two-argument form is false.
	 */
	public boolean canDo(CommandTag command, int multiplicity, String optArgument) {
		for (Permission p: perms)
			if (command == p.getCommand() && (p.getOptArgument() == null || p.getOptArgument().equals(optArgument))) {
				return multiplicity >= p.getMultiplicity();
			}
		return false;
	}
	
	public boolean canDo(CommandTag command, int multiplicity) {
		return canDo(command, multiplicity, null);
	}
	
	// Returns 0 if the command is not associated with the role
	public int multiplicityNeeded(CommandTag command, String optArgument) {
		for (Permission p: perms)
			if (command == p.getCommand() && (p.getOptArgument() == null || p.getOptArgument().equals(optArgument))) {
				return p.getMultiplicity();
			}
		return 0;
	}
	
	// Returns 0 if the command is not associated with the role
	public int multiplicityNeeded(CommandTag command) {
		return multiplicityNeeded(command, null);
	}
}
