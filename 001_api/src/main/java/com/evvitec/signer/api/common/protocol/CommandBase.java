/*
 * Base for commands that holds only the client address, stored and returned as given through the
 * overridden Command accessors.
 */
package com.evvitec.signer.api.common.protocol;

import com.evvitec.signer.common.protocol.Command;

public class CommandBase implements Command {

	private static final long serialVersionUID = -2330233253413131974L;

	private String address;
	
	@Override
	public String getClientAddress() {
		return address;
	}

	@Override
	public void setClientAddress(String address) {
		this.address = address;
	}
}
