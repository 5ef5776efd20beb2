/*
 * Stand-in for the Proxmox StringUtils of the maker's plugin controller library, which no registry
 * serves.
 */
package com.nakivo.nbr.controller.proxmox.utils;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
