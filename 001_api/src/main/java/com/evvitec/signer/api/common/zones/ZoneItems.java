package com.evvitec.signer.api.common.zones;

import com.evvitec.signer.common.exceptions.ZoneItemParseException;

import java.util.ArrayList;
import java.util.List;

public class ZoneItems {
	private List<ZoneItem> zoneItems;
	
	public ZoneItems(List<ZoneItem> zoneItems) {
		// A null list becomes empty so clear and add never hit null.
		this.zoneItems = zoneItems != null ? zoneItems : new ArrayList<ZoneItem>();
	}
	
	public ZoneItems(String zoneItemsRaw) throws ZoneItemParseException {
		this.zoneItems = parseZoneItems(zoneItemsRaw);
	}
	
	/**
	 * Returns the zone items as a list containing instances of ZoneItem objects
	 */
	public List<ZoneItem> getZoneItems() {
		// Returns the field itself, so changes to the list affect this object.
		return this.zoneItems;
	}
	
	/**
	 * Returns the same zone items as a formatted string that can be manually parsed by a human. 
	 */
	public String getZoneItemsRaw() {
		return formatZoneItems(this.zoneItems);
	}
	
	public void clearZoneItems() {
		this.zoneItems.clear();
	}
	
	public void addZoneItem(String item) throws ZoneItemParseException {
		zoneItems.add(ZoneItemType.parseIntoInstance(item));
	}

	private static List<ZoneItem> parseZoneItems(String zoneItems) throws ZoneItemParseException {
		List<ZoneItem> zis = new ArrayList<>();
		if (zoneItems == null) return zis;
		// Items are comma separated and trimmed; blank entries such as from ",," are skipped, and an
		// empty string gives an empty list.
		String items[] = zoneItems.split(",");
		for (String item : items) {
			if (item.trim().equals("")) continue;
			zis.add(ZoneItemType.parseIntoInstance(item.trim()));
		}
		return zis;
	}
	
	private String formatZoneItems(List<ZoneItem> zoneItems) {
		StringBuffer sb = new StringBuffer();
		for (ZoneItem zi : zoneItems) {
			sb.append(", ");
			sb.append(zi.toString());
		}
		String items = sb.toString();
		return items.startsWith(", ") ? items.substring(2) : items;
	}
}
