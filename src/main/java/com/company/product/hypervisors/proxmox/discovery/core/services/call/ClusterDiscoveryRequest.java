/*
 * Bundles the inputs for discovering one cluster: a discovery item, the service used for calls,
 * the cluster response, a version string and a timestamp. Lombok generates getters, and setters
 * that return this instance so they can be chained.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.service.ProxmoxService;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ClusterDiscoveryRequest {

	private ProxmoxDiscoveryItem di;

	private ProxmoxService proxmoxService;

	private ClusterResponse cluster;
	
	private String version;
	
	private DateTime timestamp;

	/**
	 * This is the only constructor, so each of the five fields is supplied up front; the setters
	 * can still replace them later.
	 */
	public ClusterDiscoveryRequest(ProxmoxDiscoveryItem di, ProxmoxService proxmoxService, ClusterResponse cluster, String version, DateTime timestamp) {
		super();
		this.di = di;
		this.proxmoxService = proxmoxService;
		this.cluster = cluster;
		this.version = version;
		this.timestamp = timestamp;
	};
}
