/*
 * Stand-in for com.vmware.vapi.internal.util.StringUtils (the vSphere Automation SDK's string
 * helpers, which no registry serves).
 */
package com.vmware.vapi.internal.util;

public final class StringUtils {

	private StringUtils() {
	}

	/** The string forms of the items, separated by the separator; null for a null array. */
	public static String join(Object[] items, String separator) {
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** The index of the ordinal-th occurrence of search in text, or -1 when there are fewer. */
	public static int ordinalIndexOf(String text, String search, int ordinal) {
		if (text == null || search == null || ordinal <= 0) {
			return -1;
		}
		int index = -1;
		for (int found = 0; found < ordinal; found++) {
			index = text.indexOf(search, index + 1);
			if (index < 0) {
				return -1;
			}
		}
		return index;
	}
}
