/*
 * Walks the ids planned for removal one type at a time in a fixed order: VMs, resource pools, ESX
 * hosts, datastores, datastore clusters, networks, clusters, folders, datacenters, tags. announce
 * decides whether a type has anything to remove and logs its ids first. Each id of most types is
 * removed in its own try, so one failed removal is reported through alerter and the loop goes on.
 * Folders and tags are instead passed as one whole set. Only an error outside those inner catches
 * ends the run, wrapped as VmwareDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes the items of a discovery item that vSphere no longer has and nothing keeps, children
 * before their parents. A failure on one type is logged and the next type is still handled.
 */
@Component("VmwareRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

	/**
	 * Used only in the VM block, to find and remove the transporter host tied to a VM before that
	 * VM is removed.
	 */
	@Autowired
	private TransporterService transporterService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private EsxHostService esxHostService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private ResourcePoolService resourcePoolService;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private DatastoreService datastoreService;

	@Autowired
	private DatastoreClusterService datastoreClusterService;

	@Autowired
	private FolderService folderService;

	@Autowired
	private DatacenterService datacenterService;

	/**
	 * plannedForRemoval maps a type to the ids to remove. A type with no key yields null from the
	 * map, and announce treats that like an empty set, so the type is skipped silently.
	 */
	@Override
	public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws VmwareDiscoveryServiceException {
		try {
			Set<Long> idList;

			// VMs, each after the transporter that runs in it
			idList = plannedForRemoval.get(VmwareConstants.TYPE.VM);
			if (announce(di, idList)) {
				for (Long id : idList) {
					try {
						VirtualMachine vm = gr.get(VirtualMachine.class, id);
						// The transporter is found through the VM's vid. A VM with none goes
						// straight to removal.
						TransporterHost th = transporterService.getByVmVid(InventoryTypeService.toVid(vm));
						if (th != null) {
							RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
							// The call is synchronous, so the transporter removal has returned
							// before the VM removal below starts.
							removeTransporterRequest.setAsync(false);
							transporterService.remove(removeTransporterRequest);
						}
						virtualMachineService.remove(vm, true);
					} catch (Throwable t) {
						// Catching Throwable per id keeps one failing VM from stopping the rest of
						// the VMs and every later type.
						alerter.error(t);
					}
				}
			}

			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL);
			if (announce(di, idList)) {
				for (Long id : idList) {
					try {
						resourcePoolService.remove(gr.get(ResourcePool.class, id));
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX);
			if (announce(di, idList)) {
				for (Long id : idList) {
					try {
						esxHostService.remove(gr.get(EsxHost.class, id), true);
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);
			if (announce(di, idList)) {
				for (Long id : idList) {
					try {
						datastoreService.remove(gr.get(Datastore.class, id));
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER);
			if (announce(di, idList)) {
				for (Long id : idList) {
					try {
						datastoreClusterService.remove(gr.get(DatastoreCluster.class, id));
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK);
			if (announce(di, idList)) {
				for (Long id : idList) {
					try {
						networkService.remove(gr.get(Network.class, id));
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER);
			if (announce(di, idList)) {
				for (Long id : idList) {
					try {
						clusterService.remove(gr.get(Cluster.class, id));
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			// Folders go to the service as the whole set in one call, not id by id, so a failure
			// is reported once for the set.
			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER);
			if (announce(di, idList)) {
				try {
					folderService.remove(idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER);
			if (announce(di, idList)) {
				for (Long id : idList) {
					try {
						datacenterService.remove(gr.get(Datacenter.class, id));
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_TAG);
			if (announce(di, idList)) {
				try {
					// Tags are removed last, as one set, with no type service involved.
					gr.remove(Tag.class, idList);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			// Reached only by errors outside the per-id catches, for example a null
			// plannedForRemoval map.
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	/**
	 * Returns false and logs nothing for a null or empty set. Otherwise it logs the set through
	 * its toString, prefixed by the item, and returns true. For example, a set holding 5 and 9 is
	 * logged as "[5, 9]" in the set's iteration order.
	 */
	private boolean announce(DiscoveryItem di, Set<Long> idList) {
		if (idList == null || idList.isEmpty()) {
			return false;
		}
		alerter.l7warn(Options.prefixedBy(di), "vmware.services.discovery.ict.about.to.remove", idList.toString());
		return true;
	}
}
