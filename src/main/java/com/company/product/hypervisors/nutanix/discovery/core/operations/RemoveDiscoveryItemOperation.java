package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.PoolService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageService;
import com.company.product.hypervisors.nutanix.discovery.core.services.host.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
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

@Component("NutanixRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation  extends AbstractRemoveOperation<NutanixDiscoveryItem> {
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
	private NutanixTransporterHostService nutanixTransporterHostService;
	
	@Override
	protected void removeDiscoveryItemContents(NutanixDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		try{
			NutanixCluster cluster = clusterService.getByDiscoveryItem(discoveryItem);
			// The list must be mutable, because directly attached hosts are appended to it next.
			List<NutanixHost> hosts = cluster == null ? new ArrayList<>() : hostService.getByCluster(cluster);
			hosts.addAll(hostService.getByDiscoveryItemDirectly(discoveryItem));
	
			//remove all vms and networks of each host
			for (NutanixHost host : hosts) {
				gr.remove(virtualMachineService.getByHost(host));
				List<Network> networks = networkService.getByHost(host);
				// Mappings are removed by network vid while the network entities still exist.
				networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(networks));
				gr.remove(networks);
			}
			
			//remove transporters still pending deployment, otherwise detach the hosts from their deployment info
			List<TransporterHost> transporters = nutanixTransporterHostService.getTransportersByDi(discoveryItem);
			for (TransporterHost transporterHostTmp : transporters){
	            // Transporters still pending deployment are removed and flushed at once. The
	            // others are kept but detached from every host in this list.
	            if (transporterHostTmp.getStateInfo().getChangeStatus().deployIsPending()){
	                gr.removeAndFlush(transporterHostTmp);
	                continue;
	            }
	            nutanixTransporterHostService.removeNutanixHostsFromDeploymentInfo(transporterHostTmp, hosts);
			}
	
			//remove storage
			storageService.removeByHosts(hosts.stream().map(NutanixHost::getId).collect(Collectors.toList()));
			// Cluster-level storage exists only when the item has a cluster.
			if (cluster != null) {
				storageService.removeByCluster(cluster);
			}
	
			//remove pool
			poolService.removeByDiscoveryItem(discoveryItem);
			
			//remove hosts
			gr.remove(hosts);
	
			//remove cluster
			if (cluster != null){
				gr.remove(cluster);
			}
		}catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
}
