/*
 * Immutable pair of lists fixed by the all-arguments constructor, volumes first then network
 * interfaces; the getters return the lists as stored, without copying.
 */
package com.company.product.hypervisors.aws.discovery.core.util.call;

import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The volumes and network interfaces found attached to one EC2 instance.
 */
@Getter
@AllArgsConstructor
public class DiscoverVolumesAndNetworkInterfacesResponse {
	private final List<Volume> volumes;
	private final List<NetworkInterface> networkInterfaces;
}
