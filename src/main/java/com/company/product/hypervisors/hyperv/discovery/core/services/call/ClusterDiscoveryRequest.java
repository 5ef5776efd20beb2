/*
 * Carries what cluster discovery needs: the discovery item, the Hyper-V service connected to the
 * host, the cluster that host reports, and the time of the run. There is no no-arg constructor, so
 * all four are supplied together; the chained setters can replace them afterwards.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.services.HypervService;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The failover cluster reported by the host a cluster item connects to. All four fields come
 * through the one constructor.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ClusterDiscoveryRequest {

	private HypervDiscoveryItem di;

	private HypervService hypervService;

	private MSCluster_Cluster cluster;

	private DateTime timestamp;

	public ClusterDiscoveryRequest(HypervDiscoveryItem di, HypervService hypervService, MSCluster_Cluster cluster, DateTime timestamp) {
		this.di = di;
		this.hypervService = hypervService;
		this.cluster = cluster;
		this.timestamp = timestamp;
	}
}
