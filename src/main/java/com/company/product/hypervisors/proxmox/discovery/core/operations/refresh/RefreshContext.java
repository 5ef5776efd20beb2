/*
 * Holds the state shared by the steps of one refresh pass: the discovery item being refreshed, the
 * cluster (if any), the current host, the service used to reach the hypervisor and the timestamp
 * stamped on everything the pass writes. Every field is set once in the constructor except the
 * host, which callers can swap with setHost as the pass moves from one host to the next.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations.refresh;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.service.ProxmoxService;

import org.joda.time.DateTime;

public class RefreshContext {
	private ProxmoxDiscoveryItem discoveryItem;
	private ProxmoxCluster cluster;
	private ProxmoxHost host;
	private ProxmoxService proxmoxService;
	private DateTime timestamp;
	
	public RefreshContext(ProxmoxDiscoveryItem discoveryItem, ProxmoxCluster cluster, ProxmoxHost host, ProxmoxService proxmoxService, DateTime timestamp) {
		this.discoveryItem = discoveryItem;
		this.cluster = cluster;
		this.host = host;
		this.proxmoxService = proxmoxService;
		this.timestamp = timestamp;
	}
	
	public ProxmoxService getProxmoxService() {
		return proxmoxService;
	}
	
	/**
	 * Cluster mode is decided only by whether a cluster was given to the constructor; passing null
	 * makes this a standalone-host context.
	 */
	public boolean isClusterMode() {
		return cluster != null;
	}
	
	public ProxmoxCluster getCluster() {
		return cluster;
	}

	public ProxmoxHost getHost() {
		return host;
	}
	
	/**
	 * Returns this so the call can be chained, and leaves the other fields untouched, so one
	 * context can be reused for each host in turn.
	 */
	public RefreshContext setHost(ProxmoxHost host) {
		this.host = host;
		return this;
	}

	public ProxmoxDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}
	
	
}
