/*
 * Copies Hyper-V inventory (clusters, hosts, VMs, networks, virtual disks and NICs) from master
 * records into a tenant's local records, where each local copy points back to its master through
 * masterTenantVid. processingNode dispatches a tree node to an update method, which copies master
 * data into the local item and re-links its parents by looking up local records whose
 * masterTenantVid matches the master parent's vid. It then reconciles child lists (networks for
 * hosts, NICs and disks for VMs). Deletions go through four Function fields that mark an item
 * NOT_FOUND when it is not ready to go, or else remove its children before the item. Other paths
 * copy a local VM up to master, build or refresh tree nodes from master children, flag
 * already-discovered hosts, and remap proxy transporter vids to local transporters.
 */
package com.company.product.hypervisors.hyperv.discovery.core.tenant;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedExistItemsDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service plugged in as the Hyper-V variant of the tenant discovery integration. The
 * repository gr and the alerter used throughout are not declared in this class and come from the
 * superclass, as do the helpers getItem, saveItem, deleteItem, deleteList, removeLocalItem and the
 * readiness checks.
 */
@Service
public class HypervTenantDiscoveryIntegration extends AbstractHypervisorTenantDiscoveryIntegration {

    /**
     * Used to list master VM vids by host ids during cleanup, to set a VM's condition when it
     * cannot be deleted, and to list VMs per host when building tree nodes.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Only used to list the hosts of a master cluster when building or refreshing cluster tree
     * nodes.
     */
    @Autowired
    private HostService hostService;

    @Override
    protected Class getDiscoverItemClass() {
        return HypervDiscoveryItem.class;
    }

    @Override
    protected Class getVirtualMachineClass() {
        return VirtualMachine.class;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    /**
     * The local copy is looked up by the node's vid for this tenant; when none is found, the
     * node's own object is passed on instead. The update method then takes its update or create
     * path from that object's id. Hosts additionally get their networks reconciled, and VMs their
     * NICs and disks. The returned, saved local item replaces the node's object so later steps see
     * the local record.
     */
    @Override
    protected void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception {
        Identifiable nodeItem = node.getNode();
        if (nodeItem instanceof HypervCluster) {
            HypervCluster item = (HypervCluster) getItem(node.getVid(), HypervCluster.class, tenantUuid);
            HypervCluster cluster = updateCluster(item != null ? item : (HypervCluster) nodeItem, tenantUuid);
            node.setNode(cluster);
        } else if (nodeItem instanceof HypervHost) {
            HypervHost item = (HypervHost) getItem(node.getVid(), HypervHost.class, tenantUuid);
            HypervHost host = updateHypervHost(item != null ? item : (HypervHost) nodeItem, tenantUuid);
            scanForHost(host, tenantUuid);
            node.setNode(host);
        } else if (nodeItem instanceof VirtualMachine) {
            // VM failures are caught here, including Errors, so one bad VM does not stop the
            // caller; the VM is logged and marked inaccessible. Cluster and host failures
            // propagate to the caller.
            try {
                VirtualMachine item = (VirtualMachine) getItem(node.getVid(), VirtualMachine.class, tenantUuid);
                VirtualMachine vm = updateVm(item != null ? item : (VirtualMachine) nodeItem, tenantUuid);
                scanForVm(vm, tenantUuid);
                node.setNode(vm);
            } catch (Throwable t) {
                alerter.l7error("services.mt.assigned.error.at.virtual.machine", new Object[]{node.getVid(), tenantUuid});
                setVmInAccessible(node.getVid(), tenantUuid, "services.mt.error.at.virtual.machine.set.inaccessible");
            }
        } else {
            // Any node type other than cluster, host or VM is rejected with the node's class, id,
            // name and tenant in the message.
            throw new FeatureNotSupportedException(Lang.get("services.mt.assigned.error.at.processing.node",
                    new Object[]{nodeItem.getClass(), nodeItem.getId(), nodeItem.getName(), tenantUuid}));
        }
    }

    /**
     * Picks the delete function from the type decoded out of the master vid itself rather than
     * from a loaded object. Any other type raises FeatureNotSupportedException.
     */
    @Override
    protected void deleteNode(String masterVid, String tenantUuid) throws Exception {
        TypeInfo typeInfoFromVid = InventoryTypeService.getTypeInfoFromVid(masterVid);
        if (VirtualMachine.class.equals(typeInfoFromVid.getClazz())) {
            deleteItem(masterVid, tenantUuid, VirtualMachine.class, deleteVmFunction);
        } else if (HypervHost.class.equals(typeInfoFromVid.getClazz())) {
            deleteItem(masterVid, tenantUuid, HypervHost.class, deleteHostFunction);
        } else if (HypervCluster.class.equals(typeInfoFromVid.getClazz())) {
            deleteItem(masterVid, tenantUuid, HypervCluster.class, deleteClusterFunction);
        } else {
            throw new FeatureNotSupportedException(Lang.get("services.mt.assigned.error.at.delete.node", new Object[]{masterVid, tenantUuid}));
        }
    }

    /**
     * A null secondsSpent yields an update-started event; a non-null value yields an updated event
     * carrying the duration and the item's pending change flag. Only a CLUSTER type is labelled as
     * a cluster; every other type is labelled as a host.
     */
    @Override
    protected AbstractEvent createEvent(DiscoveryItem localDi, Integer secondsSpent) {
        HypervDiscoveryItem di = (HypervDiscoveryItem) localDi;
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();

        discoveryItemEventInfo.setItemType(HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType()) ?
                Lang.get("name.hyperv.cluster") :
                Lang.get("name.hyperv.host"))
                .setName(di.getHost())
                .setTitle(Lang.get("name.hyperv"));
        if (secondsSpent != null) {

            return new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, secondsSpent, di, di.getStateInfo().getChangeStatus().createIsPending());
        } else {
            return new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo);
        }
    }

    /**
     * Removes local items whose master vid no longer occurs in the tenant's assigned tree. For
     * each tree, the local discovery item copied from the tree's root vid is found, then its
     * clusters and hosts. VMs are deleted before hosts and hosts before clusters, so children go
     * before their parents. When the discovery item has no local hosts, its clusters are left as
     * they are as well.
     */
    @Override
    protected void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // All trees are processed inside one gr.write block that runs in the tenant's
                // system context.
                gr.write(() -> {
                    for (TreeNodeDto tree : trees) {
                        // Collects the vids deleted for this tree so that one info line can list
                        // them all.
                        List<String> logMastertenantVids = new ArrayList<>();
                        String masterVid = tree.getVid();
                        // A tree whose root vid has no local copy has nothing to clean in this
                        // tenant.
                        HypervDiscoveryItem localDi = gr.getSingleByAttribute(HypervDiscoveryItem.class, null, "masterTenantVid", masterVid);
                        if (localDi == null) {
                            continue;
                        }

                        List<HypervCluster> clusters = gr.getMultipleByAttribute(HypervCluster.class, null, "discoveryItem", localDi);
                        List<HypervHost> hosts = gr.getMultipleByAttribute(HypervHost.class, null, "discoveryItem", localDi);

                        if (hosts.isEmpty()) {
                            continue;
                        }

                        List<Long> hostIds = hosts.stream().map(item -> item.getId()).collect(Collectors.toList());
                        // VM vids come from the service by the ids of the local hosts, so only VMs
                        // under this discovery item's hosts are checked.
                        List<String> vmMastertenantVids = virtualMachineService.getVmMastertenantVids(hostIds);
                        for (String vmMastertenantVid : vmMastertenantVids) {
                            // A VM is deleted only when isExistNode reports its master vid absent
                            // from the tree.
                            if (!isExistNode(tree, vmMastertenantVid)) {
                                deleteItem(vmMastertenantVid, tenantUuid, VirtualMachine.class, deleteVmFunction);
                                logMastertenantVids.add(vmMastertenantVid);
                            }
                        }
                        for (HypervHost host : hosts) {
                            if (!isExistNode(tree, host.getMasterTenantVid())) {
                                deleteItem(host.getMasterTenantVid(), tenantUuid, HypervHost.class, deleteHostFunction);
                                logMastertenantVids.add(host.getMasterTenantVid());
                            }
                        }
                        for (HypervCluster cluster : clusters) {
                            if (!isExistNode(tree, cluster.getMasterTenantVid())) {
                                deleteItem(cluster.getMasterTenantVid(), tenantUuid, HypervCluster.class, deleteClusterFunction);
                                logMastertenantVids.add(cluster.getMasterTenantVid());
                            }
                        }

                        // Logs only when at least one item was deleted for this tree.
                        if (!logMastertenantVids.isEmpty()) {
                            alerter.l7info("services.mt.clean.inventories", new Object[]{tenantUuid, masterVid, localDi, String.join(", ", logMastertenantVids)});
                        }
                    }
                });
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * The master cluster is loaded by the id decoded from the local item's masterTenantVid. An
     * item that already has an id is first passed to saveItem with the master. The item is then
     * linked to the local discovery item copied from the master's discovery item and saved. If the
     * master has no discovery item, the item's current link is kept.
     */
    private HypervCluster updateCluster(HypervCluster item, String tenantUuid) throws Exception {
        String masterTenantVid = item.getMasterTenantVid();
        HypervCluster clusterMaster = gr.get(HypervCluster.class, InventoryTypeService.getIdFromVid(masterTenantVid));

        if (item.getId() != null) {
            saveItem(item, clusterMaster, tenantUuid);
        }

        // The master discovery item's vid is computed before switching to the tenant's system
        // context. The local copy is then found by that vid inside the closure.
        String discoveryItemVid = clusterMaster.getDiscoveryItem() != null ?
                InventoryTypeService.toVid((Identifiable) gr.reattach(clusterMaster.getDiscoveryItem())) : null;
        return (HypervCluster) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                if (discoveryItemVid != null) {
                    item.setDiscoveryItem(gr.getSingleByAttribute(HypervDiscoveryItem.class, null, "masterTenantVid", discoveryItemVid));
                }
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * When isVidReadyForDeleting says no, the cluster is kept but marked NOT_FOUND with the
     * current time, saved and logged. Otherwise its hosts are deleted first, and the cluster
     * itself is removed only if every host was removed. If any host failed, the cluster is
     * returned unchanged. Any Throwable is logged and the cluster returned.
     */
    private HypervCluster deleteCluster(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        HypervCluster cluster = (HypervCluster) item;
        try {
            if (!isVidReadyForDeleting(cluster, removingParent, tenantUuid)) {
                cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                cluster.setUpdated(DatetimeUtils.getCurrentDatetime());
                HypervCluster saved = gr.save(cluster);
                logChildItemDeletedFailed(cluster, removingParent, tenantUuid);
                return saved;
            }
            return (HypervCluster) new RunAsClosure() {
                @Override
                public <T> T execute() {
                    List<HypervHost> hosts = gr.getMultipleByAttribute(HypervHost.class, null, "cluster", cluster);
                    List<Identifiable> itemsDeletedFail = deleteList(hosts, cluster, tenantUuid, deleteHostFunction);
                    // Example: a cluster with three hosts where one host is not ready gives a
                    // one-element failure list, so the cluster stays.
                    return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(cluster, removingParent, tenantUuid) : (T) cluster;
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return cluster;
    }

    /**
     * An existing local host (non-null id) is only refreshed through saveItem, and its cluster and
     * discovery item links are not touched. A new host is linked to the local discovery item and
     * local cluster that correspond to its master's, then saved in the tenant's system context.
     */
    private HypervHost updateHypervHost(HypervHost item, String tenantUuid) throws Exception {
        String masterTenantVid = item.getMasterTenantVid();
        HypervHost hostMaster = gr.get(HypervHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));
        if (item.getId() != null) {
            return saveItem(item, hostMaster, tenantUuid);
        } else {
            String clusterVid = hostMaster.getCluster() != null ?
                    InventoryTypeService.toVid((Identifiable) gr.reattach(hostMaster.getCluster())) : null;
            // When the master host belongs to a cluster, the discovery item is taken from that
            // cluster rather than from the host. Example: master host in cluster C whose discovery
            // item is D, so the new local host gets the local item whose masterTenantVid is
            // vid(D).
            String discoveryItemVid = (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    if (clusterVid != null) {
                        HypervCluster cluster = gr.reattach(hostMaster.getCluster());
                        return (T) InventoryTypeService.toVid((Identifiable) gr.reattach(cluster.getDiscoveryItem()));
                    } else {
                        return (T) InventoryTypeService.toVid((Identifiable) gr.reattach(hostMaster.getDiscoveryItem()));
                    }
                }
            });
            return (HypervHost) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    if (discoveryItemVid != null) {
                        item.setDiscoveryItem(gr.getSingleByAttribute(HypervDiscoveryItem.class, null, "masterTenantVid", discoveryItemVid));
                    }
                    // If no local copy of the master cluster exists yet, the host's cluster
                    // becomes null and a warning names the host's master vid and the missing
                    // cluster vid.
                    if (clusterVid != null) {
                        HypervCluster localCluster = gr.getSingleByAttribute(HypervCluster.class, null, "masterTenantVid", clusterVid);
                        item.setCluster(localCluster);
                        if (localCluster == null) {
                            alerter.l7warn("services.mt.no.data.error", new Object[]{HypervHost.class.getSimpleName(), masterTenantVid, clusterVid});
                        }
                    }
                    return (T) gr.save(item);
                }
            }.runAsSystem(tenantUuid);
        }
    }

    /**
     * Only networks are reconciled for a host; its VMs are handled when their own tree nodes are
     * processed.
     */
    private void scanForHost(HypervHost host, String tenantUuid) throws Exception {
        HypervHost hostMaster = gr.get(HypervHost.class, InventoryTypeService.getIdFromVid((host).getMasterTenantVid()));
        scanNetworkFromHost(host, hostMaster, tenantUuid);
    }

    /**
     * Same not-ready handling as clusters. When ready, networks are deleted before VMs, failures
     * from both are collected, and the host is removed only when the combined list is empty. Any
     * Throwable is logged and the host returned.
     */
    private HypervHost deleteHost(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        HypervHost host = (HypervHost) item;
        try {
            if (!isVidReadyForDeleting(host, removingParent, tenantUuid)) {
                host.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                host.setUpdated(DatetimeUtils.getCurrentDatetime());
                HypervHost saved = gr.save(host);
                logChildItemDeletedFailed(host, removingParent, tenantUuid);
                return saved;
            }
            return (HypervHost) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<Identifiable> itemsDeletedFail = new ArrayList<>();
                    List<Network> networks = gr.getMultipleByAttribute(Network.class, null, "host", host);
                    itemsDeletedFail.addAll(deleteList(networks, host, tenantUuid, deleteNetworkFunction));

                    List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);
                    itemsDeletedFail.addAll(deleteList(vms, host, tenantUuid, deleteVmFunction));

                    return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(host, removingParent, tenantUuid) : (T) host;
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return host;
        }
    }

    /**
     * Loads the master VM named by the local VM's masterTenantVid, then reconciles NICs and then
     * disks against it.
     */
    @Override
    protected void scanForVm(com.company.product.services.hypervisor.interfaces.VirtualMachine vm1, String tenantUuid) throws Exception {
        VirtualMachine vm = (VirtualMachine) vm1;
        VirtualMachine vmMaster = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid((vm).getMasterTenantVid()));
        scanVirtualNics(vm, vmMaster, tenantUuid);
        scanVirtualDisks(vm, vmMaster, tenantUuid);
    }

    /**
     * The master VM is loaded inside a read block with its IP address collection initialized, so
     * the addresses can be read after the block ends. Only a local VM that already has an id is
     * refreshed from the master through updateItem. Both new and existing VMs get their host
     * re-linked and their IP addresses replaced before being saved in the tenant's system context.
     */
    @Override
    protected VirtualMachine updateVm(com.company.product.services.hypervisor.interfaces.VirtualMachine item1, String tenantUuid) throws Exception {
        VirtualMachine item = (VirtualMachine) item1;
        String masterTenantVid = item.getMasterTenantVid();
        VirtualMachine vmMaster = (VirtualMachine) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine virtualMachine = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                gr.initialize(virtualMachine.getIpAddresses());
                return (T) gr.reattach(virtualMachine);
            }
        });
        if (item.getId() != null) {
            item.updateItem(vmMaster);
        }
        String hostVid = vmMaster.getHost() != null ?
                InventoryTypeService.toVid((Identifiable) gr.reattach(vmMaster.getHost())) : null;
        return (VirtualMachine) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The local host is found by the master host's vid; if it is not there yet, the
                // VM's host becomes null and a warning is logged.
                if (hostVid != null) {
                    HypervHost localHost = gr.getSingleByAttribute(HypervHost.class, null, "masterTenantVid", hostVid);
                    item.setHost(localHost);
                    if (localHost == null) {
                        alerter.l7warn("services.mt.no.data.error", new Object[]{VirtualMachine.class.getSimpleName(), masterTenantVid, hostVid});
                    }
                }
                updateIpAddress(vmMaster, item);
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Copies vm1's IP addresses onto vm2. A null or empty list on vm1 sets vm2's addresses to
     * null, not to an empty list.
     */
    private void updateIpAddress(VirtualMachine vm1, VirtualMachine vm2) {
        if (CollectionUtils.isNotNullAndNotEmpty(vm1.getIpAddresses())) {
            vm2.setIpAddresses(vm1.getIpAddresses());
        } else {
            vm2.setIpAddresses(null);
        }
    }

    /**
     * When not ready, the VM is marked NOT_FOUND through the VM service instead of a direct save,
     * and the unsaved object is returned. When ready, its disks and NICs are removed before the
     * local VM. Any Throwable is logged and the VM returned.
     */
    private VirtualMachine deleteVm(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        VirtualMachine vm = (VirtualMachine) item;
        try {
            if (!isVidReadyForDeleting(vm, removingParent, tenantUuid)) {
                virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, null);
                logChildItemDeletedFailed(vm, removingParent, tenantUuid);
                return vm;
            }
            return (VirtualMachine) new RunAsClosure() {
                @Override
                public <T> T execute() {
                    gr.removeByAttribute(VirtualDisk.class, null, "installedInVm", vm);
                    gr.removeByAttribute(VirtualNic.class, null, "installedInVm", vm);
                    return (T) removeLocalItem(vm, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return vm;
    }

    /**
     * Reconciles the local host's networks with the master host's. With no master networks, every
     * local network of the host is deleted. Otherwise each master network updates the local one
     * whose master vid matches it, or is cloned and attached to the local host. Local networks
     * matched by none are deleted. Example: masters N1 and N2 with local copies of N2 and N3
     * update N2, create N1 and delete N3.
     */
    private void scanNetworkFromHost(HypervHost host, HypervHost hostMaster, String tenantUuid) throws Exception {
        List<Network> networkMasters = gr.getMultipleByAttribute(Network.class, null, "host", hostMaster);
        if (CollectionUtils.isNullOrEmpty(networkMasters)) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<Network> removes = gr.getMultipleByAttribute(Network.class, null, "host", host);
                    // A null removing parent is passed, because these removals come from a rescan
                    // rather than from deleting a parent.
                    deleteList(removes, null, tenantUuid, deleteNetworkFunction);
                    return null;
                }
            }.runAsSystem(tenantUuid);
            return;
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<Network> networkList = new ArrayList<>();
                List<String> vids = new ArrayList<>();
                List<Network> olds = gr.getMultipleByAttribute(Network.class, null, "host", host);
                for (Network networkMaster : networkMasters) {
                    String masterVid = InventoryTypeService.toVid(networkMaster);
                    Optional<Network> findOne = findOldOne(olds, masterVid);

                    Network network = findOne.isPresent() ?
                            (Network) findOne.get().updateItem(networkMaster) :
                            ((Network) networkMaster.cloneInstance(masterVid)).setHost(host);

                    networkList.add(network);
                    vids.add(masterVid);
                }
                // All created and updated networks are saved together before stale ones are
                // deleted.
                gr.save(networkList);

                List<Network> removes = findRemoves(olds, vids);
                // Stale networks go through deleteNetworkFunction, so their NICs are removed and
                // the not-ready check applies. Stale disks and NICs below are removed directly.
                deleteList(removes, null, tenantUuid, deleteNetworkFunction);
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Uses isNetworkReadyForDeleting instead of the vid check that the other deletes use. When
     * ready, NICs attached to the network are removed first, then the network. When not ready, the
     * network is marked NOT_FOUND and saved. Any Throwable is logged and the network returned.
     */
    private Network deleteNetwork(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        Network network = (Network) item;
        try {
            if (!isNetworkReadyForDeleting(network, removingParent, tenantUuid)) {
                network.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                network.setUpdated(DatetimeUtils.getCurrentDatetime());
                Network saved = gr.save(network);
                logChildItemDeletedFailed(network, removingParent, tenantUuid);
                return saved;
            }
            return (Network) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    removeByParentObject(VirtualNic.class, tenantUuid, "network", network);
                    return (T) removeLocalItem(network, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return network;
    }

    /**
     * Reconciles the local VM's disks with the master VM's, in the same way as networks. The
     * differences are that new disks are attached to the local VM and stale ones are removed
     * straight away, without a readiness check or failure handling.
     */
    private void scanVirtualDisks(VirtualMachine vm, VirtualMachine vmMaster, String tenantUuid) throws Exception {
        List<VirtualDisk> virtualDiskMasters = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vmMaster);
        // With no master disks, every local disk of this VM is removed.
        if (CollectionUtils.isNullOrEmpty(virtualDiskMasters)) {
            removeByParentObject(VirtualDisk.class, tenantUuid, "installedInVm", vm);
            return;
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<VirtualDisk> vdList = new ArrayList<>();
                List<String> vids = new ArrayList<>();
                List<VirtualDisk> olds = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vm);
                for (VirtualDisk vdMaster : virtualDiskMasters) {
                    String masterVid = InventoryTypeService.toVid(vdMaster);
                    Optional<VirtualDisk> findOne = findOldOne(olds, masterVid);

                    VirtualDisk vd = findOne.isPresent() ?
                            (VirtualDisk) findOne.get().updateItem(vdMaster) :
                            ((VirtualDisk) vdMaster.cloneInstance(masterVid)).setInstalledInVm(vm);

                    vdList.add(vd);
                    vids.add(masterVid);
                }
                gr.save(vdList);

                gr.remove(findRemoves(olds, vids));
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Reconciles the local VM's NICs with the master VM's, in the same way as disks. Each NIC is
     * also pointed at the local network copied from its master NIC's network. That network must
     * already exist locally, which holds when the host's networks were scanned first.
     */
    private void scanVirtualNics(VirtualMachine vm, VirtualMachine vmMaster, String tenantUuid) throws Exception {
        List<VirtualNic> virtualNicMasters = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vmMaster);
        if (CollectionUtils.isNullOrEmpty(virtualNicMasters)) {
            removeByParentObject(VirtualNic.class, tenantUuid, "installedInVm", vm);
            return;
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<VirtualNic> vnList = new ArrayList<>();
                List<String> vids = new ArrayList<>();
                List<VirtualNic> olds = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vm);
                for (VirtualNic vnMaster : virtualNicMasters) {
                    String masterVid = InventoryTypeService.toVid(vnMaster);
                    Optional<VirtualNic> findOne = findOldOne(olds, masterVid);

                    VirtualNic vn = findOne.isPresent() ?
                            (VirtualNic) findOne.get().updateItem(vnMaster) :
                            ((VirtualNic) vnMaster.cloneInstance(masterVid)).setInstalledInVm(vm);

                    // The network is re-linked only when the master NIC has one. It uses the local
                    // network whose masterTenantVid equals the master network's vid.
                    if (vnMaster.getNetwork() != null) {
                        Network network = gr.getSingleByAttribute(Network.class, null, "masterTenantVid", InventoryTypeService.toVid(vnMaster.getNetwork()));
                        vn.setNetwork(network);
                    }

                    vnList.add(vn);
                    vids.add(masterVid);
                }
                gr.save(vnList);

                gr.remove(findRemoves(olds, vids));
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Copies a local VM up to master, the opposite direction to the rest of this class. The master
     * VM is saved first in the master system context, with the local host mapped to its master
     * host through the host's masterTenantVid. Each local disk and NIC is then cloned into master,
     * and each local copy records the new master vid. Finally the local VM's masterTenantVid is
     * set to the saved master VM's vid and the local VM is saved.
     */
    @Override
    public VirtualMachine createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception {
        // The VM is loaded in a read block with its IP addresses initialized so they can be copied
        // after the block.
        VirtualMachine vmLocal = (VirtualMachine) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine virtualMachine = gr.get(VirtualMachine.class, request.getVmLocalId());
                gr.initialize(virtualMachine.getIpAddresses());
                return (T) gr.reattach(virtualMachine);
            }
        });

        VirtualMachine vmMaster = (VirtualMachine) vmLocal.cloneInstance(null);
        updateIpAddress(vmLocal, vmMaster);
        vmMaster.setIsReplica(request.isReplica());
        String hostVid = vmLocal.getHost() != null ?
                gr.reattach(vmLocal.getHost()).getMasterTenantVid() : null;

        // Saved before disks and NICs so their master copies can refer to the stored VM.
        VirtualMachine savedVm = (VirtualMachine) new RunAsClosure() {
            @Override
            public <T> T execute() {
                if (hostVid != null) {
                    vmMaster.setHost(gr.get(HypervHost.class, InventoryTypeService.getIdFromVid(hostVid)));
                }
                return (T) gr.save(vmMaster);
            }
        }.runAsMasterSystem();

        List<VirtualDisk> localDisks = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vmLocal);
        if (CollectionUtils.isNotNullAndNotEmpty(localDisks)) {
            for (VirtualDisk d : localDisks) {
                VirtualDisk diskMaster = (VirtualDisk) d.cloneInstance(null);
                diskMaster.setInstalledInVm(savedVm);

                VirtualDisk savedDisk = (VirtualDisk) new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) gr.save(diskMaster);
                    }
                }.runAsMasterSystem();

                // Each local disk is linked to its new master disk here, and all local disks are
                // saved together after the loop.
                d.setMasterTenantVid(InventoryTypeService.toVid(savedDisk));
            }
            gr.save(localDisks);
        }

        List<VirtualNic> localNics = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vmLocal);
        if (CollectionUtils.isNotNullAndNotEmpty(localNics)) {
            for (VirtualNic n : localNics) {
                VirtualNic nicMaster = (VirtualNic) n.cloneInstance(null);
                nicMaster.setInstalledInVm(vmMaster);
                // The network's master vid is read in the current context; the master network is
                // then loaded by the decoded id inside the master system context, or set to null
                // when the local NIC has none.
                String networkVid = n.getNetwork() != null ? gr.reattach(n.getNetwork()).getMasterTenantVid() : null;
                VirtualNic savedNic = (VirtualNic) new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        nicMaster.setNetwork(networkVid != null ? (gr.get(Network.class, InventoryTypeService.getIdFromVid(networkVid))) : null);
                        return (T) gr.save(nicMaster);
                    }
                }.runAsMasterSystem();

                n.setMasterTenantVid(InventoryTypeService.toVid(savedNic));
            }
            gr.save(localNics);
        }

        // Set only after disks and NICs are copied, so the local VM gets its master link once its
        // children are linked.
        vmLocal.setMasterTenantVid(InventoryTypeService.toVid(savedVm));
        return gr.save(vmLocal);
    }

    /**
     * Reports master discovery items whose host is already discovered independently in the tenant.
     * For each node, the master object's discovery item is found, if the object is
     * DiscoveryItemAware. In the tenant's system context, any local Hyper-V discovery item with no
     * masterTenantVid and an equal host string counts as existing. Each such master discovery item
     * is reported once.
     */
    @Override
    public void validateInventoryExistInLocalTenant(ValidateTenantInfoDto res, List<Map> nodes, String tenantUuid) throws Exception {
        Set<String> existedSet = new HashSet<>();
        for (Object node : nodes) {
            String vid = NodeUtils.getVid((Map) node);
            HypervDiscoveryItem masterHost = (HypervDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, vid);
                    if (identifiable instanceof DiscoveryItemAware) {
                        DiscoveryItem di = ((DiscoveryItemAware) identifiable).getDiscoveryItem();
                        return (T) di;
                    }
                    return null;
                }
            });
            // existedSet holds only items already reported. Example: two VM nodes under the same
            // master discovery item yield one failure entry; an item found not existing is checked
            // again for later nodes.
            if (masterHost != null && !existedSet.contains(InventoryTypeService.toVid(masterHost))) {
                boolean exist = (boolean) new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        List<HypervDiscoveryItem> discoveryItems = gr.getAll(HypervDiscoveryItem.class);
                        if (!discoveryItems.isEmpty()) {
                            for (HypervDiscoveryItem di : discoveryItems) {
                                if (null == di.getMasterTenantVid() && di.getHost().equals(masterHost.getHost())) {
                                    return (T) Boolean.TRUE;
                                }
                            }
                        }
                        return (T) Boolean.FALSE;
                    }
                }.runAsSystem(tenantUuid);

                if (exist) {
                    String masterHostVid = InventoryTypeService.toVid(masterHost);
                    res.addFailedAssignedExistInventory(new AssignedExistItemsDto(masterHostVid, masterHost.getHost()));
                    existedSet.add(masterHostVid);
                }
            }
        }
    }

    /**
     * Removes a master VM's disks and NICs before the VM itself. No RunAsClosure is used here, so
     * it runs in the caller's context.
     */
    @Override
    protected void deleteVmMaster(com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        gr.removeByAttribute(VirtualDisk.class, null, "installedInVm", vm);
        gr.removeByAttribute(VirtualNic.class, null, "installedInVm", vm);
        gr.remove(vm);
    }

    @Override
    protected ApiConstants.INVENTORY_VIEW_TYPE getViewType() {
        return ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_VIRTUAL_ENVIRONMENT;
    }

    /**
     * Only hosts and clusters are refreshed, since VM nodes are built without children. Any other
     * object type raises the not-supported error.
     */
    @Override
    protected void calculateUpdatingNode(Object object, Map node) throws HypervisorTenantDiscoveryIntegrationException {
        if (object instanceof HypervHost) {
            calculateHostNode((HypervHost) object, node);
        } else if (object instanceof HypervCluster) {
            calculateClusterNode((HypervCluster) object, node);
        } else {
            throwClassTypeNotSupported(object, "services.mt.refresh.inventory.error.at.calculating.vm.node");
        }
    }

    /**
     * Hosts, clusters and VMs each become a node map added to children; other types raise the
     * not-supported error.
     */
    @Override
    protected void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException {
        if (item instanceof HypervHost) {
            children.add(createHypervHost((HypervHost) item));
        } else if (item instanceof HypervCluster) {
            children.add(createClusterNode((HypervCluster) item));
        } else if (item instanceof VirtualMachine) {
            children.add(createVM((VirtualMachine) item));
        } else {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.error.at.add.vm.node");
        }
    }

    /**
     * A host node's children are the host's master VMs.
     */
    private Map createHypervHost(HypervHost hostMaster) throws HypervisorTenantDiscoveryIntegrationException {
        return createNode(InventoryTypeService.toVid(hostMaster), getAllChildrenOfHost(hostMaster));
    }

    private void calculateHostNode(HypervHost hostMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
        processRefreshing(getAllChildrenOfHost(hostMaster), node);
    }

    /**
     * Only VMs are returned as host children; networks are not part of the tree. Any failure is
     * logged with the host's vid and rethrown wrapped.
     */
    private List<Identifiable> getAllChildrenOfHost(HypervHost hostMaster) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            List<Identifiable> allChildren = new ArrayList<>();
            allChildren.addAll(virtualMachineService.getByHost(hostMaster, null));
            return allChildren;
        } catch (Throwable t) {
            alerter.l7error("services.mt.refresh.inventory.error.at.hyperv.host", new Object[]{InventoryTypeService.toVid(hostMaster)});
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    private Map createClusterNode(HypervCluster clusterMaster) throws HypervisorTenantDiscoveryIntegrationException {
        return createNode(InventoryTypeService.toVid(clusterMaster), getAllChildrenOfCluster(clusterMaster));
    }

    private void calculateClusterNode(HypervCluster clusterMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
        processRefreshing(getAllChildrenOfCluster(clusterMaster), node);
    }

    /**
     * A cluster node's children are the master hosts of that cluster. Failures are logged with the
     * cluster's vid and rethrown wrapped.
     */
    private List<Identifiable> getAllChildrenOfCluster(HypervCluster clusterMaster) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            List<Identifiable> allChildren = new ArrayList<>();
            allChildren.addAll(hostService.getByCluster(clusterMaster));
            return allChildren;
        } catch (Throwable t) {
            alerter.l7error("services.mt.refresh.inventory.error.at.hyperv.cluster", new Object[]{InventoryTypeService.toVid(clusterMaster)});
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * VM nodes are leaves, so null is passed for the children.
     */
    private Map createVM(VirtualMachine vcMaster) throws HypervisorTenantDiscoveryIntegrationException {
        return createNode(InventoryTypeService.toVid(vcMaster), null);
    }

    /**
     * These four functions adapt the private delete methods to the Function form taken by
     * deleteItem and deleteList. Each one unpacks the deleted item, removing parent and tenant
     * from a DeletedAssignedItem.
     */
    private final Function<DeletedAssignedItem, Identifiable> deleteClusterFunction = item -> deleteCluster(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
    private final Function<DeletedAssignedItem, Identifiable> deleteVmFunction = item -> deleteVm(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
    private final Function<DeletedAssignedItem, Identifiable> deleteHostFunction = item -> deleteHost(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
    private final Function<DeletedAssignedItem, Identifiable> deleteNetworkFunction = item -> deleteNetwork(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

    /**
     * In the tenant's system context, each local Hyper-V discovery item with a non-null
     * proxyTransporterVid is remapped to a local transporter. Changes are gathered into one info
     * line and unmatched vids into one warning. Braces are added whenever any item is listed, so a
     * pass with items but no changes still logs "{}". Any failure is logged and rethrown wrapped.
     */
    @Override
    public void updateInventories(Tenant tenant) throws HypervisorTenantDiscoveryIntegrationException {
        String tenantUuid = tenant.getUuid();
        try {
            StringBuilder logBuilder = new StringBuilder();
            List<String> notFoundProxyTransporter = new ArrayList<>();
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    ListResult listResult = gr.getList(HypervDiscoveryItem.class, Filter.create("proxyTransporterVid", FilterCriterion.TYPE.NOT_NULL));
                    List<HypervDiscoveryItem> discoveryItems = listResult.getList();

                    if (!discoveryItems.isEmpty()) {
                        logBuilder.append("{");
                        for (HypervDiscoveryItem di : discoveryItems) {
                            updateProxyTransporterInDiscoveryItem(di, notFoundProxyTransporter, logBuilder);
                        }
                        logBuilder.append("}");
                    }

                    return null;
                }
            }.runAsSystem(tenantUuid);

            String logString = logBuilder.toString();
            if (!logString.isEmpty()) {
                alerter.l7info(Options.prefixedBy(tenant), "services.mt.update.inventories.dc", new Object[]{logString});
            }

            if (!notFoundProxyTransporter.isEmpty()) {
                String transporterList = CollectionUtils.toString(notFoundProxyTransporter);
                alerter.l7warn(Options.prefixedBy(tenant), "services.mt.update.inventories.dc.notfound", new Object[]{transporterList});
            }
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(tenant), "services.mt.update.inventories.error");
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * The stored proxyTransporterVid is looked up as a transporter's masterTenantVid. When no
     * local transporter matches, the vid is recorded as not found. When the match is a proxy
     * transporter whose own vid differs, ignoring case, both the current and previous proxy vids
     * are set to the local vid and the item is saved. A matching transporter that is not a proxy
     * leaves the item unchanged.
     */
    private void updateProxyTransporterInDiscoveryItem(HypervDiscoveryItem di, List<String> notFoundProxyTransporter, StringBuilder logBuilder) {
        String proxyTransporterVid = di.getProxyTransporterVid();
        if (proxyTransporterVid == null) {
            return;
        }

        TransporterHost localTr = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", proxyTransporterVid);
        if (localTr == null) {
            notFoundProxyTransporter.add(proxyTransporterVid);
        } else if (localTr.getIsProxyTransporter()) {
            String localTransporterVid = InventoryTypeService.toVid(localTr);
            if (!localTransporterVid.equalsIgnoreCase(proxyTransporterVid)) {
                // Example log entry: "[vid of discovery item -> {old proxy vid -> local
                // transporter vid}]", appended once per changed item.
                logBuilder.append("[" + InventoryTypeService.toVid(di) + " -> {" + proxyTransporterVid + " -> " + localTransporterVid + "}]");
                di.setProxyTransporterVid(localTransporterVid);
                di.setProxyTransporterVidPrevious(localTransporterVid);

                gr.save(di);
            }
        }
    }
}
