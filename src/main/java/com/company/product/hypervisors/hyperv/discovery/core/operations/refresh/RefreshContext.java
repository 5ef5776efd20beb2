/*
 * Carries one refresh's inputs from step to step: the discovery item, the optional cluster, the
 * host currently being processed, the Hyper-V service for the connection and the refresh
 * timestamp.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations.refresh;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;


import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;

/**
 * Holds the state shared by the steps of one refresh. cluster and host may be null, and every
 * record touched in the refresh uses the same timestamp.
 */
public class RefreshContext {
	private HypervDiscoveryItem discoveryItem;
	private HypervCluster cluster;
	/**
	 * The only field with a setter, so one context can be pointed at each host of a cluster in
	 * turn.
	 */
	private HypervHost host;
	private HypervService hypervService;
	/**
	 * NetworkService.discover stamps new networks' added time, and every seen network's updated
	 * time, with this value.
	 */
	private DateTime timestamp;
	
	/**
	 * No argument is checked for null; a null cluster is what isClusterMode later reads as host
	 * mode.
	 */
	public RefreshContext(HypervDiscoveryItem discoveryItem, HypervCluster cluster, HypervHost host, HypervService hypervService, DateTime timestamp) {
		this.discoveryItem = discoveryItem;
		this.cluster = cluster;
		this.host = host;
		this.hypervService = hypervService;
		this.timestamp = timestamp;
	}
	
	public HypervService getHypervService() {
		return hypervService;
	}
	
	/**
	 * Cluster mode is inferred only from a non-null cluster, so a null cluster means a
	 * standalone-host refresh.
	 */
	public boolean isClusterMode() {
		return cluster != null;
	}
	
	public HypervCluster getCluster() {
		return cluster;
	}

	public HypervHost getHost() {
		return host;
	}
	
	/**
	 * Changes this context in place rather than copying it, and returns it so calls can be
	 * chained.
	 */
	public RefreshContext setHost(HypervHost host) {
		this.host = host;
		return this;
	}

	public HypervDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}
	
	
}
