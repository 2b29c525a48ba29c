/*
 * Common contract for a zone entry that can say whether an address falls inside it.
 */
package com.evvitec.signer.api.common.zones;

import java.net.InetAddress;

public interface ZoneItem {
	public String toString();
	public boolean isAccessible();
	public boolean doesInclude(InetAddress inet); //TODO rename to "isAddressEqualOrIncludedInRange"
	public int getMask();
	public InetAddress[] getIpAddresses();
}
