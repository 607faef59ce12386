package com.ralrevio.connector.conn.connections.params;

import java.util.Locale;

/**
 * Display products, told apart by the name they advertise.
 */
public enum ProductType {

	WAHOO_RFLKT_PLUS("RFLKT+"),
	WAHOO_RFLKT("RFLKT"),
	MAGELLAN_ECHO("ECHO"),
	UNKNOWN("");

	private final String namePrefix;

	private ProductType(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * Matches the start of the device name, ignoring case, so "RFLKT+ 1A2B" gives WAHOO_RFLKT_PLUS
	 * and "Echo 77" gives MAGELLAN_ECHO. Null and other names give UNKNOWN.
	 */
	public static ProductType fromName(String name) {
		if (name != null) {
			String upper = name.toUpperCase(Locale.US);
			for (ProductType type : values()) {
				if (type != UNKNOWN && upper.startsWith(type.namePrefix)) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}
}
