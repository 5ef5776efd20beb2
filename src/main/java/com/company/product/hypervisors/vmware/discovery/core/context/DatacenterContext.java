/*
 * Per-datacenter holder whose only state is the map below. Callers fill that map through the
 * reference the getter returns, since there is no put method or setter.
 */
package com.company.product.hypervisors.vmware.discovery.core.context;

import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

/**
 * What the scan of one datacenter collects besides the stored items: the VMs met in its resource
 * pools, by managed object id.
 */
public class DatacenterContext {

	/**
	 * A HashMap, so if the same id is put twice, only the last VM is kept.
	 */
	private final Map<String, VirtualMachine> resourcePoolVms = new HashMap<>();

	public Map<String, VirtualMachine> getResourcePoolVms() {
		return resourcePoolVms;
	}
}
