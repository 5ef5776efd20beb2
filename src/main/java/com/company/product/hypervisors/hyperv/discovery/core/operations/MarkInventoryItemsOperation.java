/*
 * Sweeps the stored inventory of one discovery item after a scan: the cluster, its hosts, and each
 * host's VMs and networks. Every record whose updated time is before timestamp is checked against
 * Hyper-V. A record that cannot be confirmed gets a new condition, is saved through
 * GenericResolver, and has its id added to a map keyed by type. Within one host, the host
 * connection is created lazily and shared by the VM and network checks, and the switch id set is
 * fetched at most once. The whole run is one Spring write transaction.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.Utils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.services.HypervNetworkService;
import intel.management.wsman.core.services.HypervService;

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
	private NetworkService networkService;

	/**
	 * Existence-check failures go to this alerter at info level, prefixed by the discovery item,
	 * with the object name and the exception description. They never stop the sweep.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Marks objects of the discovery item that no longer exist on Hyper-V and returns their ids
	 * planned for removal. Objects stamped by the current scan are taken as present; the others
	 * are looked up on their host.
	 *
	 * @throws HypervDiscoveryServiceException
	 *             if exception has occurred
	 */
	@Transactional(readOnly = false)
	public Map<HasTypeId, Set<Long>> run(final HypervDiscoveryItem di, final HypervService hypervService, final DateTime timestamp) throws HypervDiscoveryServiceException {
		try {
			// The initial capacities are only size hints, and the sets grow as needed.
			Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<HasTypeId, Set<Long>>(4);

			// Every type key is filled in up front, so later get(...).add calls never meet a
			// missing set, and callers get empty sets for types with nothing to remove.
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_CLUSTER, new HashSet<Long>(1));
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_HOST, new HashSet<Long>(5));
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_VM, new HashSet<Long>(5));
			plannedForRemoval.put(HypervConstants.TYPE.HYPERV_NETWORK, new HashSet<Long>(5));

			// With a cluster, hosts are read by cluster. Without one, the sweep covers the hosts
			// attached directly to the discovery item.
			HypervCluster cluster = clusterService.getByDiscoveryItem(di);
			List<HypervHost> hostList;
			// Example: timestamp 10:00, cluster updated 09:00, and hypervService reports a cluster
			// with a different uuid. The cluster is both stale and unconfirmed, so it is marked
			// NOT_FOUND. This check uses the hypervService passed in, not a per-host one.
			if (cluster != null) {
				hostList = hostService.getByCluster(cluster);
				// The cluster is dropped only if it is stale and either the host reports no
				// cluster or reports a cluster with another uuid.
				if ((cluster.getUpdated() == null || timestamp.compareTo(cluster.getUpdated()) > 0)
						&& (!HypervUtils.hasClusterInfo(hypervService) || !HypervUtils.getClusterUuid(HypervUtils.getCluster(hypervService)).equals(cluster.getUuid()))) {
					cluster.setCondition(CONDITION.NOT_FOUND);
					gr.save(cluster);

					plannedForRemoval.get(HypervConstants.TYPE.HYPERV_CLUSTER).add(cluster.getId());
				}
			} else {
				hostList = hostService.getByDiscoveryItemDirectly(di);
			}

			for (HypervHost host : hostList) {

				// Starts as the stored condition. It is replaced by the resolved one if the host
				// check fails, and the NOT_FOUND test below reads this local value.
				CONDITION hostCondition = host.getCondition();
				// Created on first need and reused by the later checks of this host. If creating
				// it throws inside the VM or network loop, it stays null, so the next stale object
				// tries again.
				HypervService hostHypervService = null;
				// A host refreshed by this scan is not checked again. If it is INACCESSIBLE, its
				// VMs and networks are neither checked nor planned for removal.
				if (host.getUpdated() != null && timestamp.compareTo(host.getUpdated()) <= 0) {
					if (hostCondition == CONDITION.INACCESSIBLE) {
						continue;
					}
				} else {
					// A stale host is probed by opening a connection and reading its host system.
					// A null host system is turned into an exception so it takes the same path as
					// a failed connection.
					try {
						hostHypervService = HypervUtils.createHypervService(gr, host);
						if (hostHypervService.getHypervHostService().getHost() == null) {
							throw new HypervException("host " + host.getHostNameOrIp() + " reports no host system");
						}
					} catch (Exception e) {
						String instanceHandler = Utils.getDescription(e);
						alerter.l7info(CustomOptions.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", new Object[]{host.getName(), instanceHandler});

						// The condition comes from the exception. Only NOT_FOUND pulls the host's
						// VMs and networks into the map wholesale; with any other condition they
						// are still checked one by one.
						hostCondition = HypervUtils.resolveCondition(e);
						host.setCondition(hostCondition);
						gr.save(host);

						// The host id is collected for any failure, not only for NOT_FOUND.
						plannedForRemoval.get(HypervConstants.TYPE.HYPERV_HOST).add(host.getId());
						// Cleared so a service whose host check failed is not reused. Later checks
						// of this host build a new one.
						hostHypervService = null;
					}
				}

				// Both lists are read for every host that gets here, including hosts refreshed by
				// this scan, because their children can still be stale.
				List<VirtualMachine> vmList = virtualMachineService.getByHost(host);
				List<Network> networkList = networkService.getByHost(host);

				// A dropped host takes its VMs and networks with it, without further checks.
				if (hostCondition == CONDITION.NOT_FOUND) {
					plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).addAll(vmList.stream().map(VirtualMachine::getId).collect(Collectors.toList()));
					plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).addAll(networkList.stream().map(Network::getId).collect(Collectors.toList()));
					continue;
				}

				// ------------ resolve existence of vm -----------------------
				for (VirtualMachine vm : vmList) {
					// Example: with timestamp 10:00, a VM updated at 09:30 gives compareTo > 0 and
					// is checked. One updated at 10:00 gives 0 and is skipped.
					if (vm.getUpdated() == null || timestamp.compareTo(vm.getUpdated()) > 0) {
						// collected by a previous scan, may not exist any more

						boolean hasDuplicatedVmInHost = false;
						// Another record on this host with the same uuid, updated by this scan,
						// means the VM was recorded again under a new id; the stale one goes.
						for (VirtualMachine vm1 : vmList) {
							// vm1 must carry exactly the scan timestamp (compareTo == 0); a later
							// updated time does not count. The loop does not stop at the first
							// match.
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
								if (hostHypervService == null) {
									hostHypervService = HypervUtils.createHypervService(gr, host);
								}
								// The lookup result is dropped. Only an exception marks the VM.
								HypervUtils.createVm(vm.getUuid(), hostHypervService);
							} catch (Exception e) {
								String instanceHandler = Utils.getDescription(e);
								alerter.l7info(CustomOptions.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", new Object[]{vm.getName(), instanceHandler});

								// The resolved condition may be other than NOT_FOUND, but the id
								// is collected either way.
								vm.setCondition(HypervUtils.resolveCondition(e));
								gr.save(vm);

								plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).add(vm.getId());
							}
						}
					}
				}

				// ------------------ resolve networks ------------------------
				Set<String> switchIds = null;
				// switchIds is filled on the first stale network of the host and reused for the
				// rest. Once assigned, it is never read again from Hyper-V for this host.
				for (Network network : networkList) {
					if (network.getUpdated() == null || timestamp.compareTo(network.getUpdated()) > 0) {
						// collected by a previous scan, may not exist any more
						try {
							if (switchIds == null) {
								if (hostHypervService == null) {
									hostHypervService = HypervUtils.createHypervService(gr, host);
								}
								switchIds = new HashSet<>();
								for (Msvm_VirtualEthernetSwitchSettingData settingData : new HypervNetworkService(hostHypervService.getConnection())
										.listVirtualEthernetSwitchSettingData()) {
									switchIds.add(settingData.getInstanceID());
								}
							}
							// A network counts as present when its uuid equals the InstanceID of
							// some virtual Ethernet switch setting on the host. Otherwise it
							// becomes NOT_FOUND without any exception.
							if (!switchIds.contains(network.getUuid())) {
								network.setCondition(CONDITION.NOT_FOUND);
								gr.save(network);
								plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).add(network.getId());
							}
						} catch (Exception e) {
							String instanceHandler = Utils.getDescription(e);
							alerter.l7info(CustomOptions.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", new Object[]{network.getName(), instanceHandler});

							// As for VMs, the condition is resolved from the exception, and the id
							// is collected whatever that condition is.
							network.setCondition(HypervUtils.resolveCondition(e));
							gr.save(network);
							plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).add(network.getId());
						}
					}
				}
			}

			return plannedForRemoval;
		} catch (Throwable t) {
			// Any failure surfaces as this one exception type, and no partial map is returned.
			throw new HypervDiscoveryServiceException(t);
		}
	}
}
