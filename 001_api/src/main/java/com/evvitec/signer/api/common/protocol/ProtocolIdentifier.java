/*
 * Names the 32-bit value that DefaultProtocol writes at each frame's start and demands back when
 * reading.
 */
package com.evvitec.signer.api.common.protocol;

public enum ProtocolIdentifier {
	AdminProtocol(0x11111111), UserProtocol(0x22222222), InitProtocol(0x33333333);
	
	private int identifier;
	
	private ProtocolIdentifier(int identifier) {
		this.identifier = identifier;
	} 
	
	public int getIdentifier() {
		return identifier;
	}
}
