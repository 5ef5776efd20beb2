/*
 * Takes a map of ids keyed by Nutanix type, such as the one MarkInventoryItemsOperation returns,
 * and removes the items in a fixed order: VMs, networks, storage containers, hosts, then clusters.
 * Each non-empty type is announced with a warning naming its ids before anything is removed. A VM
 * first loses any transporter found for it, and networks first lose their network mappings. Only
 * an error outside the guards for each type surfaces as NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes the Nutanix items planned for removal, children before their parents. A transporter
 * that ran in a removed VM is removed with it (its VM is not destroyed). A type that fails is
 * logged and the others still go.
 */
@Component("NutanixRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

	@Autowired
	private NutanixTransporterHostService nutanixTransporterHostService;

	@Autowired
	private TransporterService transporterService;

	@Autowired
	private NetworkMappingService networkMappingService;

	@Override
	public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws NutanixDiscoveryServiceException {
		try {
			// A missing key and an empty set are both skipped, so callers need not fill every
			// type.
			Set<Long> ids = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM);
			if (ids != null && !ids.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", ids.toString());
				try {
					// The whole VM set is fetched and handled under one guard. A failure on any
					// VM's transporter leaves every VM of the set in place, because gr.remove(vms)
					// is never reached.
					List<VirtualMachine> vms = gr.get(VirtualMachine.class, ids);
					for (VirtualMachine vm : vms) {
						TransporterHost th = transporterService.getByVmVid(InventoryTypeService.toVid(vm));
						if (th != null) {
							// Runs synchronously, so the transporter is gone before gr.remove(vms)
							// runs below; destroy stays false.
							RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
							request.setAsync(false);
							transporterService.remove(request);
						}
					}
					gr.remove(vms);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

			ids = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_NETWORK);
			if (ids != null && !ids.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", ids.toString());
				try {
					List<Network> networks = gr.get(Network.class, ids);
					// Mappings go before the networks, and both share one guard, so a failure in
					// either one keeps all of these networks.
					networkMappingService.removeAllByNetworkVid(new ArrayList<>(InventoryTypeService.toVid(networks)));
					gr.remove(networks);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

			// Storage containers need no extra step, so the shared helper handles them.
			remove(di, plannedForRemoval, NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, StorageContainer.class);

			ids = plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_HOST);
			if (ids != null && !ids.isEmpty()) {
				alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", ids.toString());
				// Unlike VMs and networks, hosts are guarded one at a time: a host that fails is
				// logged and the loop moves on to the next.
				for (NutanixHost host : gr.get(NutanixHost.class, ids)) {
					try {
						// A transporter on the host only adds a warning; the host is passed to
						// gr.remove either way.
						if (nutanixTransporterHostService.getTransporterOnNutanixHost(host) != null) {
							alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.host.transporter.keep", host.getName());
						}
						alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.host.remove", host.getName());
						gr.remove(host);
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			// Clusters go last, after every child type above.
			remove(di, plannedForRemoval, NutanixConstants.TYPE.NUTANIX_CLUSTER, NutanixCluster.class);
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Shared path for types with no extra steps. It returns when the ids are absent or empty,
	 * warns with the ids, then fetches and removes, reporting any failure instead of throwing. The
	 * ids print as a set, for example [12, 15].
	 */
	private void remove(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval, NutanixConstants.TYPE type, Class<?> clazz) {
		Set<Long> ids = plannedForRemoval.get(type);
		if (ids == null || ids.isEmpty()) {
			return;
		}
		alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", ids.toString());
		try {
			// Fetch and removal share one guard, so a failure here stops the rest of this type but
			// not the types handled after it.
			gr.remove(gr.get(clazz, ids));
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
}
