/*
 * Every collection starts empty and none is shared with another context, so each instance stands
 * alone with its own timestamp. The vCenter comes from the datacenter, so isStandalone follows
 * whether that datacenter has one.
 */
package com.company.product.hypervisors.vmware.discovery.core.context;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The context of discovering single VMs of a datacenter outside a full pass: nothing was collected
 * before, so the folder, pool, host and datastore of each VM are looked up among the stored
 * items. Build it where the datacenter can still be read.
 */
public class MergeVmDiscoveryContext extends DiscoveryContext {

	public MergeVmDiscoveryContext(VmwareDiscoveryItem di, Datacenter datacenter, boolean skipTagDiscovery) {
		// datacenter must not be null, because getVirtualCenter is called on it before anything
		// else; a null one throws here. The datacenter is also stored, so getDatacenter is set
		// from the start.
		super(datacenter, datacenter.getVirtualCenter(), di, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashSet<>(),
				new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
				skipTagDiscovery, DatetimeUtils.getCurrentDatetime());
	}
}
