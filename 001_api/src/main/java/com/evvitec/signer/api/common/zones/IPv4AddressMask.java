package com.evvitec.signer.api.common.zones;

import com.evvitec.signer.common.exceptions.ZoneItemParseException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv4AddressMask implements ZoneItem {
	private Inet4Address ip;
	private int ipAsInt;
	private int mask;
	
	public Inet4Address getIpAddress() {
		return this.ip;
	}
	
	public int getMask() {
		return this.mask;
	}

	/**
	 * Only a character check allowing digits, dot, slash, hyphen and space; any letter fails it,
	 * and the constructor does the real validation.
	 */
	public static boolean looksParsable(String str) {
		String specials = "./- ";
		for (char c : str.toCharArray()) {
			if (!Character.isDigit(c)) {
				if (!specials.contains(""+c)) return false;
			}
		}
		return true; //TODO: There should be a more strict check
	}
	
	public IPv4AddressMask(String str) throws ZoneItemParseException {
		String ipAndMask[] = str.split("/");
		if (ipAndMask.length > 2) throw new ZoneItemParseException("This does not look like an IPv4 address mask (too many separators): " + str);
		
		String ipStr = ipAndMask[0];
		// Without a slash the mask defaults to 32, a single address.
		String maskStr = ipAndMask.length < 2 ? "32" : ipAndMask[1];
		
		try {
			String ipComponentsStr[] = ipStr.split("\\.");
			if (ipComponentsStr.length != 4) throw new ZoneItemParseException("This does not look like an IPv4 address (wrong number of dots): " + ipStr);
			byte ipComponents[] = new byte[ipComponentsStr.length];
			this.ipAsInt = 0;
			for (int i = 0; i < ipComponents.length; i++) {
				// Values such as 300 or -1 parse as shorts, so the range check below can reject
				// them with its own message.
				short ipc = Short.parseShort(ipComponentsStr[i].trim());
				if (ipc < 0 || ipc > 255) throw new ZoneItemParseException("This does not look like an IPv4 address (illegal value): " + ipStr);
				this.ipAsInt = (this.ipAsInt << 8) + ipc;
				ipComponents[i] = (byte)ipc;
			}
			InetAddress inet = InetAddress.getByAddress(ipComponents);
			if (!(inet instanceof Inet4Address)) throw new ZoneItemParseException("This is a valid inet address but not an IPv4 address: " + ipStr);
			this.ip = (Inet4Address)inet;
		} catch (NumberFormatException e) {
			throw new ZoneItemParseException("This does not look like an IPv4 address (bad value): " + ipStr);
		} catch (UnknownHostException e) {
			throw new ZoneItemParseException("This does not look like an IPv4 address (unknown): " + ipStr);
		}
		
		try {
			this.mask = Integer.parseInt(maskStr.trim());
			if (this.mask < 0 || this.mask > 32) throw new ZoneItemParseException("The IP mask should be between 0 and 32 (both inclusive): " + this.mask);
		} catch (NumberFormatException e) {
			throw new ZoneItemParseException("This does not look like an IPv4 mask (bad value): " + maskStr);
		}
	}
	
	@Override
	public String toString() {
		String maskStr = this.mask != 32 ? "/" + this.mask : "";
		return this.ip.getHostAddress() + maskStr;
	}
	
	@Override
	public boolean isAccessible() {
		return true;
	}
	
	public boolean doesInclude(int ipToCheck) {
		// Shifting a long avoids int shift wrap at mask 0. Mask 24 gives 0xFFFFFF00 and mask 32
		// gives all ones. Mask 0 gives 0, so every IPv4 address matches.
		int bitmask = (int)~((1l << (32-this.mask))-1);
		return (this.ipAsInt & bitmask) == (ipToCheck & bitmask);
	}
	
	@Override
	public boolean doesInclude(InetAddress inet) {
		if (!(inet instanceof Inet4Address)) return false;
		byte bs[] = inet.getAddress();
		int n = bs[0] & 0xFF;
		n = (n << 8) + (bs[1] & 0xFF); 
		n = (n << 8) + (bs[2] & 0xFF);
		n = (n << 8) + (bs[3] & 0xFF);
		return doesInclude(n);
	}

	@Override
	public InetAddress[] getIpAddresses() {
		return new InetAddress[] { getIpAddress() };
	}
}
