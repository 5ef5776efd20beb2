/*
 * Deletes everything a Proxmox discovery item has found, as the contents step of
 * AbstractRemoveOperation. It gathers the hosts of the item's cluster plus the hosts attached to
 * the item directly. It then removes each host's VMs, network mappings and networks, settles
 * transporters, and removes storage and pools, then the hosts and last the cluster, so dependents
 * go before the records they belong to. Any failure stops the remaining steps and is rethrown as
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation  extends AbstractRemoveOperation<ProxmoxDiscoveryItem> {
	@Autowired
	private ClusterService clusterService;

	@Autowired
	private HostService hostService;

	@Autowired
	private VirtualMachineService virtualMachineService;
	
	@Autowired
	private NetworkService networkService;

	@Autowired
    private PoolService poolService;
	
	@Autowired
	private StorageService storageService;
	
	@Autowired
	private NetworkMappingService networkMappingService;
		
	@Autowired
	private ProxmoxTransporterHostService proxmoxTransporterHostService;
	
	@Override
	protected void removeDiscoveryItemContents(ProxmoxDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		try{
			ProxmoxCluster cluster = clusterService.getByDiscoveryItem(discoveryItem);
			// Without a cluster a fresh empty list is used, so the host list then holds only the
			// hosts tied to the item directly.
			List<ProxmoxHost> hosts = cluster == null ? new ArrayList<>() : hostService.getByCluster(cluster);
			// Directly attached hosts are appended, so this one list serves every later step: VM,
			// network, transporter, storage and host removal.
			hosts.addAll(hostService.getByDiscoveryItemDirectly(discoveryItem));
	
			//remove all vms and networks of each host
			for (ProxmoxHost host : hosts) {
				// All VMs on the host are removed in one call before its networks are touched.
				gr.remove(virtualMachineService.getByHost(host));
				List<Network> networks = networkService.getByHost(host);
				// Mappings are removed by the networks' VIDs before the networks themselves are
				// removed.
				networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(networks));
				gr.remove(networks);
			}
			
			//remove transporters still pending deployment, otherwise detach the hosts from their deployment info
			List<TransporterHost> transporters = proxmoxTransporterHostService.getTransportersByDi(discoveryItem);
			for (TransporterHost transporterHostTmp : transporters){
	            // A transporter whose deployment is still pending is removed and flushed at once.
	            // Any other transporter is kept and only has this item's hosts taken out of its
	            // deployment info.
	            if (transporterHostTmp.getStateInfo().getChangeStatus().deployIsPending()){
	                gr.removeAndFlush(transporterHostTmp);
	                continue;
	            }
	            proxmoxTransporterHostService.removeProxmoxHostsFromDeploymentInfo(transporterHostTmp, hosts);
			}
	
			//remove storage
			storageService.removeByHosts(hosts.stream().map(ProxmoxHost::getId).collect(Collectors.toList()));
			// Cluster-level storage is removed only when a cluster exists, after the storage
			// matched by host ID.
			if (cluster != null) {
				storageService.removeByCluster(cluster);
			}
	
			//remove pool
			poolService.removeByDiscoveryItem(discoveryItem);
			
			//remove hosts
			gr.remove(hosts);
	
			//remove cluster
			if (cluster != null){
				// The cluster goes last, after the hosts that were gathered from it.
				gr.remove(cluster);
			}
		}catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
}
