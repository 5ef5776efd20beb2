/*
 * Stand-in for intel.management.wsman.core.util.Filter (the WS-Management client for Hyper-V that
 * no registry serves): a condition on the properties of the instances a query lists, written as a
 * WQL condition.
 */
package intel.management.wsman.core.util;

import intel.management.wsman.core.system.WsmanConnection;

public final class Filter {

	private final String condition;

	private Filter(String condition) {
		this.condition = condition;
	}

	/** Instances whose property starts with the prefix. */
	public static Filter startsWith(String property, String prefix) {
		String pattern = prefix.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]") + "%";
		return new Filter(property + " LIKE " + WsmanConnection.quote(pattern));
	}

	/** The WQL condition. */
	public String toWql() {
		return condition;
	}

	@Override
	public String toString() {
		return condition;
	}
}
