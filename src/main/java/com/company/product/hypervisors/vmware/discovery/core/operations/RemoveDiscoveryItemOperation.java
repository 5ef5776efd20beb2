/*
 * Implements the content-removal step of AbstractRemoveOperation. All deletions for one item
 * happen inside a single gr.write block, each child type before the entities it hangs off, and any
 * failure reaches the caller as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes a VMware discovery item together with everything discovered under it: its VMs first,
 * then the datastores (and the storage array mappings of them), networks, resource pools, hosts,
 * clusters and folders of each datacenter, the datacenters, the vCenter and the tags.
 */
@Component
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VmwareDiscoveryItem> {

	@Autowired
	private VirtualCenterService virtualCenterService;

	@Autowired
	private DatacenterService datacenterService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private DatastoreService datastoreService;

	@Autowired
	private DatastoreClusterService datastoreClusterService;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private ResourcePoolService resourcePoolService;

	@Autowired
	private EsxHostService esxHostService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private FolderService folderService;

	/**
	 * Supplies every registered DatastoreMappingRemoveOperation, so mappings held by integrations
	 * are cleared along with the datastores.
	 */
	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Override
	protected void removeDiscoveryItemContents(VmwareDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		try {
			gr.write(() -> {
				VmwareDiscoveryItem di = gr.reattach(discoveryItem);
				VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
				// With a vCenter, its datacenters are removed; otherwise, those tied directly to
				// the item.
				List<Datacenter> datacenters = vc != null ? datacenterService.getByVc(vc) : datacenterService.getWithDiscoveryItem(di);

				List<VirtualMachine> vms = new ArrayList<>();
				// VMs are matched in memory by isSameDiscoveryItem, so every stored VM is read.
				for (VirtualMachine vm : gr.<VirtualMachine>getAll(VirtualMachine.class)) {
					if (vm.isSameDiscoveryItem(di)) {
						vms.add(vm);
					}
				}
				// VMs go first, while the datacenters and other entities they belong to still
				// exist.
				for (VirtualMachine vm : vms) {
					virtualMachineService.remove(vm, true);
				}

				for (Datacenter dc : datacenters) {
					// Datastore ids are collected before removal, since the mapping operations
					// work on ids and run while the datastores still exist.
					List<Long> datastoreIds = new ArrayList<>();
					for (Datastore datastore : gr.<Datastore>getMultipleByAttribute(Datastore.class, null, Datastore.DATACENTER_COLUMN, dc)) {
						datastoreIds.add(datastore.getId());
					}
					// When a datacenter has no datastores, the integrations are not called.
					if (!datastoreIds.isEmpty()) {
						for (DatastoreMappingRemoveOperation mappingOperation : integrationLocatorService
								.getIntegrations(DatastoreMappingRemoveOperation.class).getIntegrations()) {
							mappingOperation.removeByDatastoreIds(datastoreIds);
						}
					}
					// Keep this order: hosts, which reference a cluster and a folder, are removed
					// before clusters and folders.
					datastoreService.removeAllByDatacenter(dc);
					datastoreClusterService.removeAllByDatacenter(dc);
					networkService.removeAllByDatacenter(dc);
					resourcePoolService.removeAllByDatacenter(dc);
					esxHostService.remove(esxHostService.getByDatacenter(dc));
					clusterService.remove(gr.getMultipleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Cluster.class,
							null, "datacenter", dc));
					folderService.removeAllByDatacenter(dc);
				}
				// Datacenters are removed only after all their contents.
				datacenterService.remove(datacenters);

				if (vc != null) {
					// Folders under the vCenter itself are removed before the vCenter, and only
					// when there is one.
					folderService.removeAllByVirtualCenter(vc);
					gr.remove(vc);
				}
				// Tags are found by the discovery item, so they are removed with or without a
				// vCenter.
				gr.remove(gr.getMultipleByAttribute(Tag.class, null, Tag.COLUMN_DISCOVERY_ITEM, di));
			});
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
}
