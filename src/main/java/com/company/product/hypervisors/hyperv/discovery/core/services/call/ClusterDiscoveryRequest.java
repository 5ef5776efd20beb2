package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.libs.hyperv.model.ClusterResponse;
import com.company.product.libs.hyperv.service.HypervService;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * All five fields come through the one constructor. There is no no-args constructor, so callers
 * must supply every value up front. The chained setters return this.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ClusterDiscoveryRequest {

	private HypervDiscoveryItem di;

	private HypervService hypervService;

	private ClusterResponse cluster;
	
	private String version;
	
	private DateTime timestamp;

	public ClusterDiscoveryRequest(HypervDiscoveryItem di, HypervService hypervService, ClusterResponse cluster, String version, DateTime timestamp) {
		super();
		this.di = di;
		this.hypervService = hypervService;
		this.cluster = cluster;
		this.version = version;
		this.timestamp = timestamp;
	};
}
