/*
 * Parses an IPv6 address with an optional prefix length, keeping it as an Inet6Address and as two
 * 64-bit halves so the range test works on longs. The constructor throws ZoneItemParseException
 * for bad addresses, IPv4 results or masks outside 0 to 128. doesInclude splits the candidate the
 * same way.
 */
package com.evvitec.signer.api.common.zones;

import com.evvitec.signer.common.exceptions.ZoneItemParseException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv6AddressMask implements ZoneItem {
	private int mask;
	private Inet6Address ip;
	private long ipHigh;
	private long ipLow;

	public static boolean looksParsable(String str) {
		// Allows only hex digits, colons and dots with an optional /digits suffix; requiring two
		// colons keeps dotted IPv4 text and hex-only names out.
		boolean theRightChars = str.matches("([\\:\\.\\dabcdefABCDEF]+)(/\\d+)?");
		boolean atLeast2Colons = str.matches(".*:.*:.*");
		
		return theRightChars && atLeast2Colons;
	}

	public IPv6AddressMask(String str) throws ZoneItemParseException {
		String ipAndMask[] = str.split("/");
		if (ipAndMask.length > 2) throw new ZoneItemParseException("This does not look like an IPv6 address mask (too many separators): " + str);
		
		String ipStr = ipAndMask[0];
		String maskStr = ipAndMask.length < 2 ? "128" : ipAndMask[1];
		
		try {
			InetAddress addr = InetAddress.getByName(ipStr);
			if (!(addr instanceof Inet6Address)) throw new ZoneItemParseException("The IPv6 address looks more like an IPv4 address");
			this.ip = (Inet6Address)addr;
		} catch (UnknownHostException e) {
			throw new ZoneItemParseException("The IPv6 address is wrong");
		}
		byte ipBytes[] = ip.getAddress();
		// Reads the 16 address bytes big-endian as two longs; the array always holds 16 bytes, so
		// the IOException path is not taken.
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(ipBytes));
		try { 
			this.ipHigh = ds.readLong();
			this.ipLow = ds.readLong();
		} catch (IOException e) {} // Cannot happen!
		
		try {
			if (maskStr.trim().length() == 0) throw new ZoneItemParseException("The IPv6 mask must not be an empty string");
			this.mask = Integer.parseInt(maskStr.trim());
			if (this.mask < 0 || this.mask > 128) throw new ZoneItemParseException("The IP mask should be between 0 and 128 (both inclusive): " + this.mask);
		} catch (NumberFormatException e) {
			throw new ZoneItemParseException("This does not look like an IPv6 mask (bad value): " + maskStr);
		}
	}
	
	@Override
	public String toString() {
		String maskStr = this.mask != 128 ? "/" + this.mask : "";
		return this.ip.getHostAddress() + maskStr;
	}
	
	@Override
	public boolean isAccessible() {
		return true;
	}
	
	@Override
	public boolean doesInclude(InetAddress inet) {
		long high = 0;
		long low = 0;
		if (!(inet instanceof Inet6Address)) return false;
		byte bs[] = inet.getAddress();
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bs));
		try {
			high = ds.readLong();
			low = ds.readLong();
		} catch (IOException e) {}
		return doesInclude(high, low);
	}

	@Override
	public int getMask() {
		return this.mask;
	}
	
	private boolean doesInclude(long high, long low) {
		// A shift by 64 wraps around in Java, so a whole-word wildcard is handled explicitly
		if (this.mask >= 64) {
			// For masks of 64 or more the upper half must match exactly. Mask 96 gives a low
			// bitmask of 0xFFFFFFFF00000000, and mask 128 gives all ones.
			if (high != this.ipHigh) return false;
			long bitmask = this.mask == 64 ? 0L : ~((1l << (128 - this.mask)) - 1);
			return (this.ipLow & bitmask) == (low & bitmask); 
		} else {
			// Below 64 the lower half is ignored. Mask 48 gives 0xFFFFFFFFFFFF0000, and mask 0
			// gives 0, so every IPv6 address matches.
			long bitmask = this.mask == 0 ? 0L : ~((1l << (64 - this.mask)) - 1);
			return (this.ipHigh & bitmask) == (high & bitmask);
		}
	}

	@Override
	public InetAddress[] getIpAddresses() {
		return new InetAddress[] { this.ip };
	}
}
