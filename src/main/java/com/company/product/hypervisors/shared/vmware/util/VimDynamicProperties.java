/*
 * A static helper that scans a data object's dynamic property array for a name and returns the
 * value converted with String.valueOf.
 */
package com.company.product.hypervisors.shared.vmware.util;

import com.vmware.vim25.DynamicData;
import com.vmware.vim25.DynamicProperty;

/**
 * Reads a property that a newer vSphere release added to a data object and yavijava 6.0 does not
 * map to a field: such a property can only come back among the dynamic properties of the object.
 */
public final class VimDynamicProperties {

	private VimDynamicProperties() {
	}

	/**
	 * The value of the named property as text, or null when the object does not carry it.
	 */
	public static String getString(DynamicData data, String name) {
		if (data == null || data.getDynamicProperty() == null) {
			return null;
		}
		for (DynamicProperty property : data.getDynamicProperty()) {
			// The first entry with this name and a non-null value wins, and entries with a null
			// value are skipped so the search goes on. A null name throws NullPointerException.
			if (name.equals(property.getName()) && property.getVal() != null) {
				return String.valueOf(property.getVal());
			}
		}
		return null;
	}
}
