/*
 * Picks a zone item kind for a text entry by testing the kinds in declaration order, IPv4 first,
 * then IPv6, then hostname. It builds the first kind whose looksParsable check accepts the text.
 */
package com.evvitec.signer.api.common.zones;

import com.evvitec.signer.common.exceptions.ZoneItemParseException;

public enum ZoneItemType {
	IPv4_MASK {
		@Override
		public boolean isOfType(String str) {
			return IPv4AddressMask.looksParsable(str);
		}

		@Override
		public ZoneItem parseInto(String str) throws ZoneItemParseException {
			return new IPv4AddressMask(str);
		}
	},
	IPv6_MASK {
		@Override
		public boolean isOfType(String str) {
			return IPv6AddressMask.looksParsable(str);
		}
		@Override
		public ZoneItem parseInto(String str) throws ZoneItemParseException {
			return new IPv6AddressMask(str);
		}
	},
	HOSTNAME {
		@Override
		public boolean isOfType(String str) {
			return Hostname.looksParsable(str);
		}
		@Override
		public ZoneItem parseInto(String str) throws ZoneItemParseException {
			return new Hostname(str);
		}
	};

	abstract boolean isOfType(String str);
	abstract ZoneItem parseInto(String str) throws ZoneItemParseException;
	
	public static ZoneItem parseIntoInstance(String str) throws ZoneItemParseException {
		for (ZoneItemType zit : ZoneItemType.values()) {
			// The first accepting kind decides. If its constructor then throws, later kinds are
			// not tried, so 1.2.3 fails as an IPv4 entry instead of becoming a host name.
			if (zit.isOfType(str)) return zit.parseInto(str);
		}
		throw new ZoneItemParseException("No zone item type matching: " + str);
	}
}
