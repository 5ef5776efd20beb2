/*
 * Inside one gr.write block, looks up every stored datacenter, folder, cluster, host, resource
 * pool, network, datastore cluster, datastore and VM of a discovery item that the current pass
 * left stale, and records the condition vSphere reports for it. Each type goes to the generic
 * check with its own update-time getter, managed object id getter and lookup from VmwareUtils.
 * Tags are not looked up; those already NOT_FOUND are collected as they stand. The result maps
 * each of ten types to a set of ids to remove, and the set is empty when nothing of that type is
 * missing.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Marks the inventory items of one discovery item that the current pass did not refresh and that
 * vSphere no longer confirms, and collects the ids of those that are gone, per type. An item
 * counts as refreshed when its updated time is at or after the timestamp of the pass.
 */
@Component("VmwareMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private VirtualCenterService virtualCenterService;

	@Autowired
	private DatacenterService datacenterService;

	/**
	 * Every looked-up item is logged through this alerter with its name and resolved condition.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * si must be connected to the endpoint of di, since every lookup goes through it; timestamp is
	 * compared with each item's updated time.
	 */
	public Map<HasTypeId, Set<Long>> run(final ServiceInstance si, final VmwareDiscoveryItem di, final DateTime timestamp)
			throws VmwareDiscoveryServiceException {
		try {
			final Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>();
			// One set per type is created before the write, so the lambda can fill them and every
			// type has an entry even when it has no items.
			for (VmwareConstants.TYPE type : new VmwareConstants.TYPE[] { VmwareConstants.TYPE.VMWARE_DATACENTER,
					VmwareConstants.TYPE.VMWARE_FOLDER, VmwareConstants.TYPE.VMWARE_CLUSTER, VmwareConstants.TYPE.VMWARE_ESX,
					VmwareConstants.TYPE.VMWARE_RESOURCE_POOL, VmwareConstants.TYPE.VMWARE_NETWORK, VmwareConstants.TYPE.VMWARE_DATASTORE,
					VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, VmwareConstants.TYPE.VM, VmwareConstants.TYPE.VMWARE_TAG }) {
				plannedForRemoval.put(type, new HashSet<>());
			}

			gr.write(() -> {
				VmwareDiscoveryItem localDi = gr.reattach(di);
				VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(localDi);
				// With a vCenter, its datacenters are used; otherwise, those tied directly to the
				// discovery item.
				List<Datacenter> datacenters = vc != null ? datacenterService.getByVc(vc) : datacenterService.getWithDiscoveryItem(localDi);

				// Datacenters are checked first, but the items under a NOT_FOUND datacenter are
				// still looked up one by one below.
				check(datacenters, Datacenter::getUpdated, Datacenter::getMorId, VmwareUtils::createDc, si, timestamp,
						plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER), localDi);

				List<Folder> folders = new ArrayList<>();
				if (vc != null) {
					// Folders hang off the vCenter as well as off each datacenter, so both sources
					// are merged into one list.
					folders.addAll(gr.getMultipleByAttribute(Folder.class, null, "virtualCenter", vc));
				}
				for (Datacenter dc : datacenters) {
					for (Folder folder : gr.<Folder>getMultipleByAttribute(Folder.class, null, "datacenter", dc)) {
						// A folder found through both sources is kept once, so it is looked up and
						// logged once; this relies on Folder equality.
						if (!folders.contains(folder)) {
							folders.add(folder);
						}
					}
					check(gr.getMultipleByAttribute(Cluster.class, null, "datacenter", dc), Cluster::getUpdated, Cluster::getMorId,
							VmwareUtils::createCluster, si, timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER), localDi);
					check(gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", dc), EsxHost::getUpdated, EsxHost::getMorId,
							VmwareUtils::createHostSystem, si, timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX), localDi);
					check(gr.getMultipleByAttribute(ResourcePool.class, null, "datacenter", dc), ResourcePool::getUpdated,
							ResourcePool::getMorId, VmwareUtils::createResourcePool, si, timestamp,
							plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL), localDi);
					check(gr.getMultipleByAttribute(Network.class, null, "datacenter", dc), Network::getUpdated, Network::getMorId,
							(morId, serviceInstance) -> VmwareUtils.createNet(morId, serviceInstance), si, timestamp,
							plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK), localDi);
					check(gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", dc), DatastoreCluster::getUpdated,
							DatastoreCluster::getMorId, VmwareUtils::createDsc, si, timestamp,
							plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER), localDi);
					check(gr.getMultipleByAttribute(Datastore.class, null, "datacenter", dc), Datastore::getUpdated, Datastore::getMorId,
							VmwareUtils::createDs, si, timestamp, plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE), localDi);
				}
				// Folders are checked only after the loop, once the list is complete.
				check(folders, Folder::getUpdated, Folder::getMorId, VmwareUtils::createFolder, si, timestamp,
						plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER), localDi);

				List<VirtualMachine> vms = new ArrayList<>();
				// Every stored VM, of any discovery item, is read and filtered in memory by
				// isSameDiscoveryItem.
				for (VirtualMachine vm : gr.<VirtualMachine>getAll(VirtualMachine.class)) {
					if (vm.isSameDiscoveryItem(localDi)) {
						vms.add(vm);
					}
				}
				check(vms, VirtualMachine::getUpdated, VirtualMachine::getMorId, VmwareUtils::createVm, si, timestamp,
						plannedForRemoval.get(VmwareConstants.TYPE.VM), localDi);

				// Tags are refreshed by the tag discovery, which marks the ones the vCenter no
				// longer has.
				for (Tag tag : gr.<Tag>getMultipleByAttribute(Tag.class, null, Tag.COLUMN_DISCOVERY_ITEM, localDi)) {
					if (tag.getCondition() == CONDITION.NOT_FOUND) {
						plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_TAG).add(tag.getId());
					}
				}
			});
			// The sets filled by check during the write are returned, and callers get them only
			// when the whole block succeeded.
			return plannedForRemoval;
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	/**
	 * Each stale item is looked up in vSphere by its managed object id. Whatever condition that
	 * gives is stored; a NOT_FOUND item is planned for removal.
	 */
	private <T extends Identifiable & Hierarchical> void check(Collection<T> items, Function<T, DateTime> updated,
			Function<T, String> morId, BiFunction<String, ServiceInstance, ? extends ManagedEntity> lookup, ServiceInstance si,
			DateTime timestamp, Set<Long> planned, VmwareDiscoveryItem di) {
		for (T item : items) {
			DateTime itemUpdated = updated.apply(item);
			// An item counts as refreshed when its updated time is at or after timestamp. For
			// example, with a pass at 10:00, an item updated at 10:05 is skipped, while one
			// updated at 09:59 or never updated is looked up.
			if (itemUpdated != null && timestamp.compareTo(itemUpdated) <= 0) {
				continue;
			}
			CONDITION condition;
			try {
				// A failing lookup is turned into a condition by resolveCondition(Throwable), so
				// one bad item does not stop the loop.
				condition = VmwareUtils.resolveCondition(lookup.apply(morId.apply(item), si));
			} catch (Throwable t) {
				condition = VmwareUtils.resolveCondition(t);
			}
			alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.ict.exist.check", item.getName(), condition);
			// The item is saved only when its condition changed, so unchanged items cause no
			// write.
			if (condition != item.getCondition()) {
				item.setCondition(condition);
				gr.save(item);
			}
			// A NOT_FOUND item is planned for removal on every pass, even if it was already
			// NOT_FOUND before.
			if (condition == CONDITION.NOT_FOUND) {
				planned.add(item.getId());
			}
		}
	}
}
