package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixPool;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixStorage;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.PoolService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.nutanix.discovery.core.services.host.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.libs.nutanix.exception.NutanixException;
import com.company.product.libs.nutanix.exception.NutanixNotFoundException;
import com.company.product.libs.nutanix.model.GetNetworkRequest;
import com.company.product.libs.nutanix.model.GetNodeRequest;
import com.company.product.libs.nutanix.model.GetPoolRequest;
import com.company.product.libs.nutanix.model.GetStorageRequest;
import com.company.product.libs.nutanix.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.nutanix.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.nutanix.model.Storage;
import com.company.product.libs.nutanix.service.NutanixService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Marks inventory items of one discovery item that were not refreshed by the current scan and that
 * the Nutanix API no longer confirms, and collects their ids per type. An item counts as refreshed
 * when its updated time is at or after timestamp; a null updated time always counts as stale.
 */
@Component("NutanixMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private ClusterService clusterService;
	
	@Autowired
	private HostService hostService;
	
	@Autowired
	private PoolService poolService;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private StorageService storageService;
	@Autowired
	private VirtualDiskService virtualDiskService;
	
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	
	/**
	 * Marks objects of the discovery item that no longer exist in TX and returns their ids planned for removal.
	 * 
	 * @throws NutanixDiscoveryServiceException
	 *             if exception has occurred
	 */
	@Transactional(readOnly = false)
	public Map<HasTypeId, Set<Long>> run(final NutanixDiscoveryItem di, final NutanixService nutanixService, final DateTime timestamp) throws NutanixDiscoveryServiceException {
		try {
			
			Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<HasTypeId, Set<Long>>(2);
			
			// Every type key is filled in up front, so later get(...).add calls never meet a
			// missing set, and callers get empty sets for types with nothing to remove.
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_CLUSTER, new HashSet<Long>(1));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_HOST, new HashSet<Long>(5));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_STORAGE, new HashSet<Long>(5));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_POOL, new HashSet<Long>(5));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_VM, new HashSet<Long>(5));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_NETWORK, new HashSet<Long>(5));
			
			NutanixCluster cluster = clusterService.getByDiscoveryItem(di);
			List<NutanixHost> hostList;
			if (cluster != null) {
				// Hosts are read before the cluster check, so they are still checked even when the
				// cluster itself is marked NOT_FOUND.
				hostList = hostService.getByCluster(cluster);
				// The cluster is dropped only if it is stale and either the API reports no cluster
				// info or the reported cluster uuid differs from the stored one.
				if ((cluster.getUpdated() == null || timestamp.compareTo(cluster.getUpdated()) > 0) 
						&& (!NutanixUtils.hasClusterInfo(nutanixService) || !NutanixUtils.getClusterUuid(NutanixUtils.getCluster(nutanixService).getCluster()).equals(cluster.getUuid()) )  ) {
					cluster.setCondition(CONDITION.NOT_FOUND);
					gr.save(cluster);
					
					plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_CLUSTER).add(cluster.getId());
				}
				
			} else {
				hostList = hostService.getByDiscoveryItemDirectly(di); 
			}

			for (NutanixHost host: hostList) {
				
				CONDITION hostCondition = host.getCondition();
				// A host refreshed by this scan gets no API check. If it is INACCESSIBLE, its VMs,
				// networks and storages are neither checked nor planned for removal.
				if (host.getUpdated() != null && timestamp.compareTo(host.getUpdated()) <= 0) {
					// updated by current scan, skip inaccessible hosts entirely
					if (hostCondition == CONDITION.INACCESSIBLE) {
						continue;
					}
				} else {
				
					// Only reachability matters, so the response is ignored. On failure the host
					// id is planned for removal whatever condition resolveCondition returns.
					try {
						nutanixService.getNode(new GetNodeRequest(host.getApiHostId()));
					} catch (NutanixException | NutanixNotFoundException e) {
						String instanceHandler = Utils.getDescription(e);
						alerter.l7info(CustomOptions.prefixedBy(di), "nutanix.services.discovery.ict.exist.check", new Object[]{host.getName(), instanceHandler});
						
						hostCondition = NutanixUtils.resolveCondition(e);
						host.setCondition(hostCondition);
						gr.save(host);
						
						plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_HOST).add(host.getId());
					}
				}
				
				// fetch items in any case
				List<VirtualMachine> vmList = virtualMachineService.getByHost(host);
				List<Network> networkList = networkService.getByHost(host);
				List<NutanixStorage> storageList = storageService.getByHost(host);
				
				// if host dropped, drop underlying items actual to removal
				if (hostCondition == CONDITION.NOT_FOUND) {

					// Only NOT_FOUND cascades. Child ids are added without API calls and without
					// changing their stored condition. Any other host condition falls through, and
					// the children are checked one by one.
					plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).addAll(vmList.stream().map(VirtualMachine::getId).collect(Collectors.toList()));
					plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_NETWORK).addAll(networkList.stream().map(Network::getId).collect(Collectors.toList()));
					plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_STORAGE).addAll(storageList.stream().map(NutanixStorage::getId).collect(Collectors.toList()));
					
					continue;
				}
				
				// ------------ resolve existence of vm -----------------------
				for (VirtualMachine vm: vmList) {

					if (vm.getUpdated() == null || timestamp.compareTo(vm.getUpdated()) > 0) { 	
						// collected by previous scan, may be not found already, check if it exists

						boolean hasDuplicatedVmInHost = false;
						
						// Another record on this host with the same uuid, updated exactly at
						// timestamp, means this scan recorded the VM under a new id. The stale
						// record is dropped without an API call. Example: records 11 (older) and
						// 12 (updated == timestamp) share a uuid, so 11 is marked NOT_FOUND.
						for (VirtualMachine vm1: vmList) {
							if (!vm.getId().equals(vm1.getId()) && vm.getUuid().equals(vm1.getUuid()) && vm1.getUpdated() != null && timestamp.compareTo(vm1.getUpdated()) == 0) {
								hasDuplicatedVmInHost = true;
							} 
						}
						
						if (hasDuplicatedVmInHost) {
							vm.setCondition(CONDITION.NOT_FOUND);
							gr.save(vm);
							plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).add(vm.getId());
						} else {
							try {
								GetVirtualMachineConfigResponse response = nutanixService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(vm.getHost().getApiHostId(), vm.getVmId()));
								
								// The vmId still answers, but with a different uuid, so the id now
								// belongs to another VM.
								if (!vm.getUuid().equals(response.getVmConfig().getUuid())) {
									vm.setCondition(CONDITION.NOT_FOUND);
									gr.save(vm);
									
									plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).add(vm.getId());
								}
							} catch (NutanixException | NutanixNotFoundException e) {
								String instanceHandler = Utils.getDescription(e);
								alerter.l7info(CustomOptions.prefixedBy(di), "nutanix.services.discovery.ict.exist.check", new Object[]{vm.getName(), instanceHandler});
								
								vm.setCondition(NutanixUtils.resolveCondition(e));
								gr.save(vm);
								
								plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).add(vm.getId());
							}
							
						}
					}
				}
				
				// ------------------ resolve networks ----- -------------------------
				for (Network network: networkList) {

					if (network.getUpdated() == null || timestamp.compareTo(network.getUpdated()) > 0) { 	
						// collected by previous scan, may be not found already, check if it exists

						try {
							// Existence check only; the response is not used.
							nutanixService.getNetwork(new GetNetworkRequest(network.getHost().getApiHostId(), network.getUuid()));
						} catch (NutanixException | NutanixNotFoundException e) {
							String instanceHandler = Utils.getDescription(e);
							alerter.l7info(CustomOptions.prefixedBy(di), "nutanix.services.discovery.ict.exist.check", new Object[]{network.getName(), instanceHandler});
							
							network.setCondition(NutanixUtils.resolveCondition(e));
							gr.save(network);
							plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_NETWORK).add(network.getId());
						}

					}
				}
				
				// ---------- resolve storage content ---------------
				for (NutanixStorage storage: storageList) {
					if (storage.getUpdated() == null || timestamp.compareTo(storage.getUpdated()) > 0) { 	
						// collected by previous scan, may be not found already, check if it exists

						try {
							Storage nutanixStorage = nutanixService.getStorage(new GetStorageRequest(host.getApiHostId(), storage.getUuid())).getStorage();

							// A disabled or system storage is thrown as not found so it follows
							// the same path as an API failure. A null storage in the response
							// counts as present.
							if (nutanixStorage != null && (!nutanixStorage.isEnabled() || NutanixUtils.isSystemStorage(nutanixStorage.getType()))) {
								throw new NutanixNotFoundException("Storage not found or not enabled");
							}
							
						} catch (NutanixException | NutanixNotFoundException e) {
							String instanceHandler = Utils.getDescription(e);
							alerter.l7info(CustomOptions.prefixedBy(di), "nutanix.services.discovery.ict.exist.check", new Object[]{storage.getName(), instanceHandler});
							
							storage.setCondition(NutanixUtils.resolveCondition(e));
							gr.save(storage);
							
							// The storage keeps its new condition, but while disks are on it, its
							// id is not planned for removal.
							List<VirtualDisk> disksOnStorage = virtualDiskService.getDisksOnStorage(storage);
							
							if (disksOnStorage != null && disksOnStorage.size() > 0) {
								// Do not remove storages with attached disks
							} else {
								plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_STORAGE).add(storage.getId());
							}
						}

					}

					
				}
				
			}
			
			// Pools belong to the discovery item, not to a host, so they are checked regardless of
			// host outcomes.
			List<NutanixPool> poolList = poolService.getByDiscoveryItem(di);
			for (NutanixPool pool: poolList) {

				if (pool.getUpdated() == null || timestamp.compareTo(pool.getUpdated()) > 0) { 	
					// collected by previous scan, may be not found already, check if it exists

					try {
						nutanixService.getPool(new GetPoolRequest(pool.getUuid()));
					} catch (NutanixException | NutanixNotFoundException e) {
						String instanceHandler = Utils.getDescription(e);
						alerter.l7info(CustomOptions.prefixedBy(di), "nutanix.services.discovery.ict.exist.check", new Object[]{pool.getName(), instanceHandler});
						
						pool.setCondition(NutanixUtils.resolveCondition(e));
						gr.save(pool);
						
						plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_POOL).add(pool.getId());
					}

				}
			}
			
			
			return plannedForRemoval;
		} catch (Throwable t) { // wrap any exception
			// Any failure, unchecked ones included, surfaces as this one exception type, and no
			// partial map is returned.
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	
}
