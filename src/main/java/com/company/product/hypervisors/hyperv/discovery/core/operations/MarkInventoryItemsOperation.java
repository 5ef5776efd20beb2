package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervPool;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervStorage;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PoolService;
import com.company.product.hypervisors.hyperv.discovery.core.services.StorageService;
import com.company.product.hypervisors.hyperv.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.libs.hyperv.exception.HypervException;
import com.company.product.libs.hyperv.exception.HypervNotFoundException;
import com.company.product.libs.hyperv.model.GetNetworkRequest;
import com.company.product.libs.hyperv.model.GetNodeRequest;
import com.company.product.libs.hyperv.model.GetPoolRequest;
import com.company.product.libs.hyperv.model.GetStorageRequest;
import com.company.product.libs.hyperv.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.hyperv.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.hyperv.model.Storage;
import com.company.product.libs.hyperv.service.HypervService;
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
 * the Hyperv API no longer confirms, and collects their ids per type. An item counts as refreshed
 * when its updated time is at or after timestamp; a null updated time always counts as stale.
 */
@Component("HypervMarkInventoryItemsOperation")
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
	 * @throws HypervDiscoveryServiceException
	 *             if exception has occurred
	 */
	@Transactional(readOnly = false)
	public Map<HasTypeId, Set<Long>> run(final HypervDiscoveryItem di, final HypervService hypervService, final DateTime timestamp) throws HypervDiscoveryServiceException {
		try {
			
			Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<HasTypeId, Set<Long>>(2);
			
			// Every type key is filled in up front, so later get(...).add calls never meet a
			// missing set, and callers get empty sets for types with nothing to remove.
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_CLUSTER, new HashSet<Long>(1));
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_HOST, new HashSet<Long>(5));
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_STORAGE, new HashSet<Long>(5));
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_POOL, new HashSet<Long>(5));
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_VM, new HashSet<Long>(5));
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_NETWORK, new HashSet<Long>(5));
			
			HypervCluster cluster = clusterService.getByDiscoveryItem(di);
			List<HypervHost> hostList;
			if (cluster != null) {
				// Hosts are read before the cluster check, so they are still checked even when the
				// cluster itself is marked NOT_FOUND.
				hostList = hostService.getByCluster(cluster);
				// The cluster is dropped only if it is stale and either the API reports no cluster
				// info or the reported cluster uuid differs from the stored one.
				if ((cluster.getUpdated() == null || timestamp.compareTo(cluster.getUpdated()) > 0) 
						&& (!HypervUtils.hasClusterInfo(hypervService) || !HypervUtils.getClusterUuid(HypervUtils.getCluster(hypervService).getCluster()).equals(cluster.getUuid()) )  ) {
					cluster.setCondition(CONDITION.NOT_FOUND);
					gr.save(cluster);
					
					plannedForRemoval.get(HypervConstants.TYPE.HYPERV_CLUSTER).add(cluster.getId());
				}
				
			} else {
				hostList = hostService.getByDiscoveryItemDirectly(di); 
			}

			for (HypervHost host: hostList) {
				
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
						hypervService.getNode(new GetNodeRequest(host.getApiHostId()));
					} catch (HypervException | HypervNotFoundException e) {
						String instanceHandler = Utils.getDescription(e);
						alerter.l7info(CustomOptions.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", new Object[]{host.getName(), instanceHandler});
						
						hostCondition = HypervUtils.resolveCondition(e);
						host.setCondition(hostCondition);
						gr.save(host);
						
						plannedForRemoval.get(HypervConstants.TYPE.HYPERV_HOST).add(host.getId());
					}
				}
				
				// fetch items in any case
				List<VirtualMachine> vmList = virtualMachineService.getByHost(host);
				List<Network> networkList = networkService.getByHost(host);
				List<HypervStorage> storageList = storageService.getByHost(host);
				
				// if host dropped, drop underlying items actual to removal
				if (hostCondition == CONDITION.NOT_FOUND) {

					// Only NOT_FOUND cascades. Child ids are added without API calls and without
					// changing their stored condition. Any other host condition falls through, and
					// the children are checked one by one.
					plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).addAll(vmList.stream().map(VirtualMachine::getId).collect(Collectors.toList()));
					plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).addAll(networkList.stream().map(Network::getId).collect(Collectors.toList()));
					plannedForRemoval.get(HypervConstants.TYPE.HYPERV_STORAGE).addAll(storageList.stream().map(HypervStorage::getId).collect(Collectors.toList()));
					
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
							plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).add(vm.getId());
						} else {
							try {
								GetVirtualMachineConfigResponse response = hypervService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(vm.getHost().getApiHostId(), vm.getVmId()));
								
								// The vmId still answers, but with a different uuid, so the id now
								// belongs to another VM.
								if (!vm.getUuid().equals(response.getVmConfig().getUuid())) {
									vm.setCondition(CONDITION.NOT_FOUND);
									gr.save(vm);
									
									plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).add(vm.getId());
								}
							} catch (HypervException | HypervNotFoundException e) {
								String instanceHandler = Utils.getDescription(e);
								alerter.l7info(CustomOptions.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", new Object[]{vm.getName(), instanceHandler});
								
								vm.setCondition(HypervUtils.resolveCondition(e));
								gr.save(vm);
								
								plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).add(vm.getId());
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
							hypervService.getNetwork(new GetNetworkRequest(network.getHost().getApiHostId(), network.getUuid()));
						} catch (HypervException | HypervNotFoundException e) {
							String instanceHandler = Utils.getDescription(e);
							alerter.l7info(CustomOptions.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", new Object[]{network.getName(), instanceHandler});
							
							network.setCondition(HypervUtils.resolveCondition(e));
							gr.save(network);
							plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).add(network.getId());
						}

					}
				}
				
				// ---------- resolve storage content ---------------
				for (HypervStorage storage: storageList) {
					if (storage.getUpdated() == null || timestamp.compareTo(storage.getUpdated()) > 0) { 	
						// collected by previous scan, may be not found already, check if it exists

						try {
							Storage hypervStorage = hypervService.getStorage(new GetStorageRequest(host.getApiHostId(), storage.getUuid())).getStorage();

							// A disabled or system storage is thrown as not found so it follows
							// the same path as an API failure. A null storage in the response
							// counts as present.
							if (hypervStorage != null && (!hypervStorage.isEnabled() || HypervUtils.isSystemStorage(hypervStorage.getType()))) {
								throw new HypervNotFoundException("Storage not found or not enabled");
							}
							
						} catch (HypervException | HypervNotFoundException e) {
							String instanceHandler = Utils.getDescription(e);
							alerter.l7info(CustomOptions.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", new Object[]{storage.getName(), instanceHandler});
							
							storage.setCondition(HypervUtils.resolveCondition(e));
							gr.save(storage);
							
							// The storage keeps its new condition, but while disks are on it, its
							// id is not planned for removal.
							List<VirtualDisk> disksOnStorage = virtualDiskService.getDisksOnStorage(storage);
							
							if (disksOnStorage != null && disksOnStorage.size() > 0) {
								// Do not remove storages with attached disks
							} else {
								plannedForRemoval.get(HypervConstants.TYPE.HYPERV_STORAGE).add(storage.getId());
							}
						}

					}

					
				}
				
			}
			
			// Pools belong to the discovery item, not to a host, so they are checked regardless of
			// host outcomes.
			List<HypervPool> poolList = poolService.getByDiscoveryItem(di);
			for (HypervPool pool: poolList) {

				if (pool.getUpdated() == null || timestamp.compareTo(pool.getUpdated()) > 0) { 	
					// collected by previous scan, may be not found already, check if it exists

					try {
						hypervService.getPool(new GetPoolRequest(pool.getUuid()));
					} catch (HypervException | HypervNotFoundException e) {
						String instanceHandler = Utils.getDescription(e);
						alerter.l7info(CustomOptions.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", new Object[]{pool.getName(), instanceHandler});
						
						pool.setCondition(HypervUtils.resolveCondition(e));
						gr.save(pool);
						
						plannedForRemoval.get(HypervConstants.TYPE.HYPERV_POOL).add(pool.getId());
					}

				}
			}
			
			
			return plannedForRemoval;
		} catch (Throwable t) { // wrap any exception
			// Any failure, unchecked ones included, surfaces as this one exception type, and no
			// partial map is returned.
			throw new HypervDiscoveryServiceException(t);
		}
	}

	
}
