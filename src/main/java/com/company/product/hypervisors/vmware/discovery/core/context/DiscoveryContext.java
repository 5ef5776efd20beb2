/*
 * Lombok generates a getter for every field, and each getter returns the held map or set itself. A
 * put through a getter therefore changes every context that holds the same instance. The
 * six-argument constructor starts a top-level pass. The fifteen-argument one builds a datacenter
 * context from maps the caller chooses. The no-argument one gives a context with no item and no
 * vCenter.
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
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * What one discovery pass of a VMware item has found so far. The maps are keyed by the managed
 * object id of the vSphere entity, so the items stored earlier in the pass are found again when
 * their children are stored. A top-level context covers the whole item; each datacenter gets a
 * context of its own with fresh maps, sharing the found hosts, tags, standalone hosts to merge and
 * the timestamp with the top-level one.
 */
@Getter
public class DiscoveryContext {

	/**
	 * The only non-final field: it is null in a top-level context and set later through
	 * setDatacenter or the full constructor.
	 */
	private Datacenter datacenter;
	private final VirtualCenter virtualCenter;
	private final VmwareDiscoveryItem di;
	private final Map<String, Folder> folders;
	private final Map<String, Cluster> clusters;
	private final Map<String, EsxHost> esxHosts;
	/** Ids of the hosts stored in this pass, across datacenters. */
	private final Set<Long> foundEsxHosts;
	private final Map<String, ResourcePool> resourcePools;
	private final Map<String, Network> networks;
	private final Map<String, Datastore> datastores;
	private final Map<String, DatastoreCluster> datastoreClusters;
	/** Standalone hosts that are now found under the vCenter, by their managed object id there. */
	private final Map<String, EsxMergeInfo> esxHostsToMerge;
	/** The vSphere tags of the item, by tag id. */
	private final Map<String, Tag> tags;
	/**
	 * Carried as given for the steps that read it; nothing in this class consults it.
	 */
	private final boolean skipTagDiscovery;
	/** When the pass started; every item stored in it is stamped with it. */
	private final DateTime timestamp;

	/**
	 * A context with no item, used to store one entity again outside a discovery pass.
	 */
	public DiscoveryContext() {
		// Passes a null vCenter, so isStandalone is true for this context. It also gets fresh,
		// unshared tag, found-host and merge collections.
		this(null, null, new HashMap<>(), new HashSet<>(), new HashMap<>(), false);
	}

	public DiscoveryContext(VirtualCenter virtualCenter, VmwareDiscoveryItem di, Map<String, Tag> tags, Set<Long> foundEsxHosts,
			Map<String, EsxMergeInfo> esxHostsToMerge, boolean skipTagDiscovery) {
		// Leaves datacenter null and gives each lookup map a fresh HashMap. It keeps the caller's
		// tags, found-host set and merge map, so those stay shared with whoever passed them. It
		// takes the current time as the pass timestamp.
		this(null, virtualCenter, di, new HashMap<>(), new HashMap<>(), new HashMap<>(), foundEsxHosts, new HashMap<>(),
				new HashMap<>(), new HashMap<>(), new HashMap<>(), esxHostsToMerge, tags, skipTagDiscovery,
				DatetimeUtils.getCurrentDatetime());
	}

	/**
	 * Stores every reference unchanged, without copying. A datacenter context built from the
	 * top-level context's found-host set, tags, merge map and timestamp therefore shares them, as
	 * the class comment requires.
	 */
	public DiscoveryContext(Datacenter datacenter, VirtualCenter virtualCenter, VmwareDiscoveryItem di, Map<String, Folder> folders,
			Map<String, Cluster> clusters, Map<String, EsxHost> esxHosts, Set<Long> foundEsxHosts,
			Map<String, ResourcePool> resourcePools, Map<String, Network> networks, Map<String, Datastore> datastores,
			Map<String, DatastoreCluster> datastoreClusters, Map<String, EsxMergeInfo> esxHostsToMerge, Map<String, Tag> tags,
			boolean skipTagDiscovery, DateTime timestamp) {
		this.datacenter = datacenter;
		this.virtualCenter = virtualCenter;
		this.di = di;
		this.folders = folders;
		this.clusters = clusters;
		this.esxHosts = esxHosts;
		this.foundEsxHosts = foundEsxHosts;
		this.resourcePools = resourcePools;
		this.networks = networks;
		this.datastores = datastores;
		this.datastoreClusters = datastoreClusters;
		this.esxHostsToMerge = esxHostsToMerge;
		this.tags = tags;
		this.skipTagDiscovery = skipTagDiscovery;
		this.timestamp = timestamp;
	}

	/**
	 * Returns this so the datacenter can be set in a chain right after construction.
	 */
	public DiscoveryContext setDatacenter(Datacenter datacenter) {
		this.datacenter = datacenter;
		return this;
	}

	/**
	 * A standalone ESXi host was added directly, with no vCenter above it.
	 */
	public boolean isStandalone() {
		// Only the vCenter reference decides this. For example, the no-argument constructor always
		// yields true, even though no standalone host was added.
		return virtualCenter == null;
	}

	/**
	 * True when the host with this managed object id was known as a standalone host before and is
	 * to be merged into its record instead of being stored anew.
	 */
	public boolean shouldStandaloneEsxBeMerged(String hostMorId) {
		// The null check covers a full-constructor call given a null merge map, which then answers
		// false for every id. With a map holding only "host-1", "host-1" gives true and "host-2"
		// gives false.
		return esxHostsToMerge != null && esxHostsToMerge.containsKey(hostMorId);
	}
}
