package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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

import nutanix.v2.ApiClient2;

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
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Marks objects of the discovery item that no longer exist and returns their ids planned for
	 * removal, per type.
	 */
	@Transactional(readOnly = false)
	public Map<HasTypeId, Set<Long>> run(final NutanixDiscoveryItem di, final ApiClient2 apiClient, final DateTime timestamp) throws NutanixDiscoveryServiceException {
		try {
			Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(6);
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_CLUSTER, new HashSet<>(1));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_HOST, new HashSet<>(5));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_VM, new HashSet<>(5));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_NETWORK, new HashSet<>(5));
			plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, new HashSet<>(5));

			for (NutanixCluster cluster : clusterService.getByDiscoveryItem(di)) {
				CONDITION clusterCondition = cluster.getCondition();
				if (isStale(cluster.getUpdated(), timestamp)) {
					try {
						NutanixUtils.getCluster(apiClient, cluster);
					} catch (Exception e) {
						clusterCondition = markAs(di, cluster.getName(), e);
						cluster.setCondition(clusterCondition);
						gr.save(cluster);
						plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_CLUSTER).add(cluster.getId());
					}
				}

				List<NutanixHost> hosts = hostService.getByCluster(cluster);
				List<VirtualMachine> vms = virtualMachineService.getByCluster(cluster);
				List<Network> networks = networkService.getByCluster(cluster);
				List<StorageContainer> containers = storageContainerService.getByCluster(cluster);

				// A dropped cluster takes everything in it along, without further checks.
				if (clusterCondition == CONDITION.NOT_FOUND) {
					hosts.forEach(host -> plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_HOST).add(host.getId()));
					vms.forEach(vm -> plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).add(vm.getId()));
					networks.forEach(network -> plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_NETWORK).add(network.getId()));
					containers.forEach(container -> plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER).add(container.getId()));
					continue;
				}

				for (NutanixHost host : hosts) {
					if (isStale(host.getUpdated(), timestamp)) {
						try {
							NutanixUtils.getHost(apiClient, host);
						} catch (Exception e) {
							host.setCondition(markAs(di, host.getName(), e));
							gr.save(host);
							plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_HOST).add(host.getId());
						}
					}
				}

				for (VirtualMachine vm : vms) {
					if (isStale(vm.getUpdated(), timestamp)) {
						try {
							NutanixUtils.getVm(apiClient, vm);
						} catch (Exception e) {
							alerter.l7info(CustomOptions.prefixedBy(di), "nutanix.services.discovery.ict.exist.check", vm.getName(), Utils.getDescription(e));
							vm.setCondition(NutanixUtils.resolveVmCondition(e));
							gr.save(vm);
							plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).add(vm.getId());
						}
					}
				}

				for (Network network : networks) {
					if (isStale(network.getUpdated(), timestamp)) {
						try {
							NutanixUtils.getNetwork(apiClient, network);
						} catch (Exception e) {
							network.setCondition(markAs(di, network.getName(), e));
							gr.save(network);
							plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_NETWORK).add(network.getId());
						}
					}
				}

				for (StorageContainer container : containers) {
					if (isStale(container.getUpdated(), timestamp)) {
						try {
							NutanixUtils.getStorageContainer(apiClient, container);
						} catch (Exception e) {
							alerter.l7info(CustomOptions.prefixedBy(di), "nutanix.services.discovery.ict.exist.check", container.getName(), Utils.getDescription(e));
							container.setCondition(NutanixUtils.resolveContainerCondition(e));
							gr.save(container);
							plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER).add(container.getId());
						}
					}
				}
			}
			return plannedForRemoval;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	private static boolean isStale(DateTime updated, DateTime timestamp) {
		return updated == null || timestamp.compareTo(updated) > 0;
	}

	/**
	 * An object the API no longer answers for is not found; any other failure leaves it
	 * inaccessible.
	 */
	private CONDITION markAs(NutanixDiscoveryItem di, String name, Exception e) {
		alerter.l7info(CustomOptions.prefixedBy(di), "nutanix.services.discovery.ict.exist.check", name, Utils.getDescription(e));
		return NutanixUtils.resolveVmCondition(e);
	}
}
