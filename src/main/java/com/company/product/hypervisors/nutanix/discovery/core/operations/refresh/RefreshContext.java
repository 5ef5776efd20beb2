package com.company.product.hypervisors.nutanix.discovery.core.operations.refresh;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.libs.nutanix.service.NutanixService;

import org.joda.time.DateTime;

/**
 * Holds the state shared by the steps of one refresh. cluster and host may be null, and every
 * record touched in the refresh uses the same timestamp.
 */
public class RefreshContext {
	private NutanixDiscoveryItem discoveryItem;
	private NutanixCluster cluster;
	private NutanixHost host;
	private NutanixService nutanixService;
	private DateTime timestamp;
	
	public RefreshContext(NutanixDiscoveryItem discoveryItem, NutanixCluster cluster, NutanixHost host, NutanixService nutanixService, DateTime timestamp) {
		this.discoveryItem = discoveryItem;
		this.cluster = cluster;
		this.host = host;
		this.nutanixService = nutanixService;
		this.timestamp = timestamp;
	}
	
	public NutanixService getNutanixService() {
		return nutanixService;
	}
	
	/**
	 * Cluster mode is inferred only from a non-null cluster, so a null cluster means a
	 * standalone-host refresh.
	 */
	public boolean isClusterMode() {
		return cluster != null;
	}
	
	public NutanixCluster getCluster() {
		return cluster;
	}

	public NutanixHost getHost() {
		return host;
	}
	
	/**
	 * Changes this context in place rather than copying it, and returns it so calls can be
	 * chained.
	 */
	public RefreshContext setHost(NutanixHost host) {
		this.host = host;
		return this;
	}

	public NutanixDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}
	
	
}
