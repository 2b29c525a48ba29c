/*
 * Resolves a host name on first use of isAccessible, getIpAddresses or doesInclude. It caches the
 * addresses and their packed 32-bit forms, or empty arrays when lookup fails, so later calls reuse
 * the first result. doesInclude matches an IPv4 address only when it equals one of those resolved
 * addresses.
 */
package com.evvitec.signer.api.common.zones;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hostname implements ZoneItem {
	private String name;
	private InetAddress[] ips;
	private int [] ipsAsInt;
	
	public String getName() {
		return this.name;
	}
	
	public InetAddress[] getIpAddresses() {
		return isAccessible() ? this.ips : new InetAddress[0];
	}

	/**
	 * Accepts only letters, digits, dot, hyphen and underscore after trimming; an empty string
	 * passes.
	 */
	public static boolean looksParsable(String str) {
		String specials = ".-_";
		for (char c : str.trim().toCharArray()) {
			if (!Character.isLetterOrDigit(c)) {
				if (!specials.contains(""+c)) return false;
			}
		}
		return true; //TODO: This should be more strict
	}
	
	public Hostname(String str) {
		this.name = str.trim();
	}

	public String toString() {
		return this.name;
	}
	
	public boolean isAccessible() {
		// A cached empty array marks an earlier failed lookup, so no retry happens.
		if (this.ips != null) return this.ips.length > 0;
		try {
			this.ips = InetAddress.getAllByName(this.name);
			this.ipsAsInt = new int[this.ips.length];
			int i = 0;
			for (InetAddress a : this.ips) {
				byte bs[] = a.getAddress();
				int n = bs[0] & 0xFF;
				n = (n << 8) + (bs[1] & 0xFF); 
				n = (n << 8) + (bs[2] & 0xFF);
				n = (n << 8) + (bs[3] & 0xFF);
				this.ipsAsInt[i] = n;
				i++;
			}
			return true;
		} catch (UnknownHostException e) {
			this.ips = new InetAddress[0];
			this.ipsAsInt = new int[0];
			return false;
		}
	}
	
	@Override
	public boolean doesInclude(InetAddress inet) {
		if (!(inet instanceof Inet4Address)) return false;
		if (!isAccessible()) return false;
		
		byte bs[] = inet.getAddress();
		int n = bs[0] & 0xFF;
		n = (n << 8) + (bs[1] & 0xFF); 
		n = (n << 8) + (bs[2] & 0xFF);
		n = (n << 8) + (bs[3] & 0xFF);
		
		return doesInclude(n);
	}
	
	public int getMask() {
		return 32;
	}
	
	private boolean doesInclude(int addressToCheck) {
		if (!isAccessible()) return false;
		if (this.ipsAsInt == null) return false;
		
		for (int ip : this.ipsAsInt) {
			if (ip == addressToCheck) return true;
		}
		return false; 
	}
}
