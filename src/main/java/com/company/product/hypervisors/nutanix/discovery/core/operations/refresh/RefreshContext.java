/*
 * Immutable holder built once per refresh and handed to the cluster, host and network services
 * inside their discover requests. They use the item to find existing records, the client to query
 * Prism, and the timestamp for Added and Updated.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations.refresh;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;

/**
 * Holds the state shared by the steps of one refresh of a Nutanix cluster: the discovery item, the
 * API client connected to its Prism address, and the timestamp every record touched in the
 * refresh is stamped with.
 */
public class RefreshContext {

	private final NutanixDiscoveryItem discoveryItem;

	private final ApiClient2 apiClient;

	/**
	 * Written into Added of new records and Updated of every saved record, so all records touched
	 * in one refresh carry equal values.
	 */
	private final DateTime timestamp;

	public RefreshContext(NutanixDiscoveryItem discoveryItem, ApiClient2 apiClient, DateTime timestamp) {
		this.discoveryItem = discoveryItem;
		this.apiClient = apiClient;
		this.timestamp = timestamp;
	}

	public NutanixDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public ApiClient2 getApiClient() {
		return apiClient;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}
}
