/*
 * Clears out what was discovered through a Nutanix discovery item, child types before parents.
 * Transporters with a pending deployment go first, then VMs cluster by cluster, then networks
 * together with their network mappings. After that come each cluster's storage containers and
 * hosts, then the hosts fetched for the item directly, and finally the clusters. Any failure stops
 * the sequence and comes out as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes a Nutanix discovery item with what was discovered through it: the VMs, networks,
 * storage containers, nodes and clusters. Transporters still waiting to be deployed into it go
 * too; deployed ones stay.
 */
@Component("NutanixRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NutanixDiscoveryItem> {

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private HostService hostService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private StorageContainerService storageContainerService;

	@Autowired
	private NetworkMappingService networkMappingService;

	@Autowired
	private NutanixTransporterHostService nutanixTransporterHostService;

	@Override
	public void removeDiscoveryItemContents(NutanixDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		try {
			for (TransporterHost transporterHost : nutanixTransporterHostService.getTransportersByDi(discoveryItem)) {
				if (transporterHost.getStateInfo().getChangeStatus().deployIsPending()) {
					gr.removeAndFlush(transporterHost);
				}
			}

			// Fetched once and reused by the VM pass and by the container and host pass, so both
			// see the same clusters.
			List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(discoveryItem);
			for (NutanixCluster cluster : clusters) {
				// VMs are passed to gr.remove before any network, container, host or cluster.
				gr.remove(virtualMachineService.getByCluster(cluster));
			}

			List<Network> networks = networkService.getByDiscoveryItem(discoveryItem);
			// Mappings that name these networks go before the networks themselves and are matched
			// by the networks' vids. The ArrayList copies the vids into a list for this call.
			networkMappingService.removeAllByNetworkVid(new ArrayList<>(InventoryTypeService.toVid(networks)));
			gr.remove(networks);

			for (NutanixCluster cluster : clusters) {
				gr.remove(storageContainerService.getByCluster(cluster));
				gr.remove(hostService.getByCluster(cluster));
			}
			// Hosts fetched by the discovery item itself rather than by cluster; they go before
			// the clusters, which come last.
			gr.remove(hostService.getByDiscoveryItemDirectly(discoveryItem));
			gr.remove(clusters);
		} catch (Throwable t) {
			// Every throwable is wrapped, so a removal that stops partway shows only as this
			// exception.
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
}
