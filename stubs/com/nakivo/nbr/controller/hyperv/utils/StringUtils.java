/*
 * Stand-in for the Hyper-V StringUtils of the maker's plugin controller library, which no registry
 * serves: reads the instance id out of the WMI object path that a Hyper-V device setting names its
 * parent by, e.g.
 * \\HOST\root\virtualization\v2:Msvm_ResourceAllocationSettingData.InstanceID="Microsoft:...\\0"
 */
package com.nakivo.nbr.controller.hyperv.utils;

public final class StringUtils {

	private static final String INSTANCE_ID = "InstanceID=\"";

	private StringUtils() {
	}

	/** The InstanceID in the path (escaped backslashes undone); null when there is none. */
	public static String extractParentId(String parent) {
		if (parent == null) {
			return null;
		}
		int start = parent.indexOf(INSTANCE_ID);
		if (start < 0) {
			return null;
		}
		start += INSTANCE_ID.length();
		int end = parent.indexOf('"', start);
		String id = end < 0 ? parent.substring(start) : parent.substring(start, end);
		return id.replace("\\\\", "\\");
	}
}
