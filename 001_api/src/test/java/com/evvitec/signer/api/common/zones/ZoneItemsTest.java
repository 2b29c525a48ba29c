package com.evvitec.signer.api.common.zones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvitec.signer.common.exceptions.ZoneItemParseException;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;

public class ZoneItemsTest {

	@Test
	public void parsesIpv4Ipv6AndHostnameAndReadsItsOwnListBack() throws Exception {
		ZoneItems zones = new ZoneItems("10.1.0.0/16, fe80::/64, localhost");
		List<ZoneItem> items = zones.getZoneItems();

		assertEquals(3, items.size());
		assertTrue(items.get(0) instanceof IPv4AddressMask);
		assertTrue(items.get(1) instanceof IPv6AddressMask);
		assertTrue(items.get(2) instanceof Hostname);
		assertTrue(items.get(0).doesInclude(InetAddress.getByName("10.1.200.3")));
		assertFalse(items.get(0).doesInclude(InetAddress.getByName("10.2.0.1")));
		assertTrue(items.get(1).doesInclude(InetAddress.getByName("fe80::1:2")));
		assertFalse(items.get(1).doesInclude(InetAddress.getByName("fe80:0:0:1::1")));
		assertTrue(items.get(2).doesInclude(InetAddress.getByName("127.0.0.1")));
		assertFalse(items.get(2).doesInclude(InetAddress.getByName("10.1.0.1")));

		String raw = zones.getZoneItemsRaw();
		assertEquals("10.1.0.0/16, fe80:0:0:0:0:0:0:0/64, localhost", raw);
		assertEquals(raw, new ZoneItems(raw).getZoneItemsRaw());
	}

	@Test
	public void refusesMask33AndFivePartAddress() {
		assertRefused("10.0.0.0/33");
		assertRefused("1.2.3.4.5");
	}

	private static void assertRefused(String text) {
		try {
			new ZoneItems(text);
			fail("parsed: " + text);
		} catch (ZoneItemParseException expected) {
		}
	}
}
