/*
 * Hands out one shared NasGroup with id 1, created when the class loads; the discovery item passed
 * in does not affect the result.
 */
package com.company.product.hypervisors.nas.util;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;

/**
 * Every file share sits in the one NAS group, id 1.
 */
public class NasUtils {

	/**
	 * A single instance, so every caller gets the same object, and a change made through one
	 * caller is seen by all.
	 */
	private static final NasGroup NAS_GROUP = new NasGroup().setId(1L);

	private NasUtils() {
	}

	public static NasGroup getNasGroup(NasDiscoveryItem di) {
		return NAS_GROUP;
	}
}
