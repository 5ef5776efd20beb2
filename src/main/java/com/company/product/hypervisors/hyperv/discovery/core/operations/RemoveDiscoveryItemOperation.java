/*
 * Deletes everything recorded under one Hyper-V discovery item, from the leaves upward. For every
 * host of the item's cluster and every host attached directly, it removes the VMs, the network
 * mappings and networks, and the paths. It then settles the item's transporters, and only after
 * that removes the hosts and finally the cluster. Transporter deployment info is detached from the
 * hosts while those hosts still exist. Any failure at any step is wrapped in
 * HypervisorDiscoveryServiceException, so a run that stops partway can leave some of these records
 * removed and others still present.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation  extends AbstractRemoveOperation<HypervDiscoveryItem> {
	@Autowired
	private ClusterService clusterService;

	@Autowired
	private HostService hostService;

	@Autowired
	private VirtualMachineService virtualMachineService;
	
	@Autowired
	private NetworkService networkService;

	@Autowired
	private PathService pathService;
	
	@Autowired
	private NetworkMappingService networkMappingService;
		
	@Autowired
	private HypervTransporterHostService hypervTransporterHostService;
	
	@Override
	protected void removeDiscoveryItemContents(HypervDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		try{
			// When the item has no cluster, the host list starts empty and ends up holding only
			// the directly attached hosts.
			HypervCluster cluster = clusterService.getByDiscoveryItem(discoveryItem);
			// The list must be mutable, because directly attached hosts are appended to it next.
			List<HypervHost> hosts = cluster == null ? new ArrayList<>() : hostService.getByCluster(cluster);
			hosts.addAll(hostService.getByDiscoveryItemDirectly(discoveryItem));
	
			//remove all vms and networks of each host
			for (HypervHost host : hosts) {
				// For each host, its VMs are handed over for removal first, before the host's
				// networks and paths.
				gr.remove(virtualMachineService.getByHost(host));
				List<Network> networks = networkService.getByHost(host);
				// Mappings are removed by network vid while the network entities still exist.
				networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(networks));
				gr.remove(networks);
				// Paths are the last per-host records handled; the host itself stays until all
				// hosts have been processed.
				gr.remove(pathService.getByHost(host));
			}
			
			//remove transporters still pending deployment, otherwise detach the hosts from their deployment info
			List<TransporterHost> transporters = hypervTransporterHostService.getTransportersByDi(discoveryItem);
			// The full host list is passed to each kept transporter, so hosts from the cluster and
			// directly attached hosts are detached in one call.
			for (TransporterHost transporterHostTmp : transporters){
	            // Transporters still pending deployment are removed and flushed at once. The
	            // others are kept but detached from every host in this list.
	            if (transporterHostTmp.getStateInfo().getChangeStatus().deployIsPending()){
	                gr.removeAndFlush(transporterHostTmp);
	                continue;
	            }
	            hypervTransporterHostService.removeHypervHostsFromDeploymentInfo(transporterHostTmp, hosts);
			}
	
			//remove hosts
			gr.remove(hosts);
	
			//remove cluster
			if (cluster != null){
				// The cluster is removed last, after every host under it.
				gr.remove(cluster);
			}
		}catch(Throwable t) {
			// Throwable is caught, so errors as well as exceptions reach the caller as
			// HypervisorDiscoveryServiceException built around t.
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
}
