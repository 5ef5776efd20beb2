/*
 * Adds no fields or methods, only constructors that mirror DiscoveryContext's, so the type itself
 * marks a pass over a stored item. Code that checks for this subclass can tell an update pass from
 * a fresh one, while every getter and lookup map behaves exactly as in the parent.
 */
package com.company.product.hypervisors.vmware.discovery.core.context;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The context of a pass over an item that was discovered before: the items found are matched to
 * the stored ones and updated in place.
 */
public class UpdateDiscoveryContext extends DiscoveryContext {

	/**
	 * Delegates to the parent's itemless form: no item, a null vCenter so isStandalone is true,
	 * and fresh empty collections.
	 */
	public UpdateDiscoveryContext() {
		super();
	}

	public UpdateDiscoveryContext(VirtualCenter virtualCenter, VmwareDiscoveryItem di, Map<String, Tag> tags, boolean skipTagDiscovery) {
		// Supplies a fresh found-host set and an empty merge map, unlike the parent's six-argument
		// form, which takes them from the caller. As a result shouldStandaloneEsxBeMerged is false
		// for every host in this pass unless something is put into that map. Tags are still the
		// caller's map.
		super(virtualCenter, di, tags, new HashSet<>(), new HashMap<>(), skipTagDiscovery);
	}

	/**
	 * tags comes before esxHostsToMerge here, the reverse of the parent's order; the call below
	 * swaps them back. Keep that order in mind when adding or moving parameters, since both are
	 * Maps keyed by String, with different value types.
	 */
	public UpdateDiscoveryContext(Datacenter datacenter, VirtualCenter virtualCenter, VmwareDiscoveryItem di,
			Map<String, Folder> folders, Map<String, Cluster> clusters, Map<String, EsxHost> esxHosts, Set<Long> foundEsxHosts,
			Map<String, ResourcePool> resourcePools, Map<String, Network> networks, Map<String, Datastore> datastores,
			Map<String, DatastoreCluster> datastoreClusters, Map<String, Tag> tags, Map<String, EsxMergeInfo> esxHostsToMerge,
			boolean skipTagDiscovery, DateTime timestamp) {
		// Passes every reference unchanged, so maps taken from a top-level context stay shared
		// with it.
		super(datacenter, virtualCenter, di, folders, clusters, esxHosts, foundEsxHosts, resourcePools, networks, datastores,
				datastoreClusters, esxHostsToMerge, tags, skipTagDiscovery, timestamp);
	}
}
