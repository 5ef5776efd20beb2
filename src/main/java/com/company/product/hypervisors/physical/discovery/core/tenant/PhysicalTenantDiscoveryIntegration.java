/*
 * Copies physical-machine inventory from the master into a tenant and keeps that copy in step with
 * the master. updateVm saves a tenant copy of a machine, then scanForVm syncs its CPUs, NICs,
 * video adapters, volumes and disks, matching each tenant row to its master row through
 * masterTenantVid; processingNode and refreshInventory both call the two in that order. Node trees
 * from requests are flattened so that machine groups give way to their machines. refreshInventory
 * either refreshes an existing tenant discovery item or, under an exclusive lock, adds the machine
 * to the tenant's stored tree, and updateInventories remaps proxy transporter vids to the tenant's
 * own transporters.
 */
package com.company.product.hypervisors.physical.discovery.core.tenant;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedExistItemsDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.Cpu;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.Nic;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.VideoAdapter;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.discovery.call.AssignInventoryTenantRequest;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that fills in the physical-machine hooks of
 * AbstractHypervisorTenantDiscoveryIntegration; the gr, alerter and lockService members used
 * throughout are inherited from it. Tenant-side reads and writes mostly run inside
 * RunAsClosure.runAsSystem with the tenant uuid, while master-side reads run outside such closures
 * or through runAsMaster.
 */
@Service
public class PhysicalTenantDiscoveryIntegration
        extends AbstractHypervisorTenantDiscoveryIntegration {

    /**
     * Receives the rebuilt node map in refreshInventory when a machine is added to a tenant.
     */
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * Called with the tenant and the added machine once refreshInventory has assigned that
     * machine.
     */
    @Autowired
    private PhysicalTransporterTenantDiscoveryIntegration physicalTransporterTenantDiscoveryIntegration;

    /**
     * Resolves the master machine of a discovery item in validateInventoryExistInLocalTenant.
     */
    @Autowired
    private PhysicalMachineService physicalMachineService;

    /**
     * Supplies the tenant's assigned inventories, from which refreshInventory extracts leaf vids;
     * a machine found among them is not added again.
     */
    @Autowired
    private MultitenancyFencingService multitenancyFencingService;

    /**
     * Replaces every node that has children by its children before the default filtering.
     */
    @Override
    public List filterNodes(List nodes) throws Exception {
        // Null or empty input returns a new empty list, and the base filtering is not reached.
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return new ArrayList();

        }
        List processNodes = new ArrayList();
        // Only one level is flattened, so a child that has children of its own is kept as one
        // node; for example [group{children: [a, b]}, c] becomes [a, b, c] before
        // super.filterNodes runs.
        nodes.forEach(node -> {
            List children = NodeUtils.getChildren((Map) node);
            if (CollectionUtils.isNotNullAndNotEmpty(children)) {
                processNodes.addAll(children);
            } else {
                processNodes.add(node);
            }
        });
        return super.filterNodes(processNodes);
    }

    @Override
    public void assignInventoryToLocalTenant(InventoryTenantDiscoveryRequest request)
            throws HypervisorTenantDiscoveryIntegrationException {
        // Only the tenant uuid, both node lists and the refresh-from-master flag are carried over;
        // both node lists go through rebuildNodes so the two listed group nodes are replaced by
        // their children before the base class sees them.
        InventoryTenantDiscoveryRequest newRequest = new InventoryTenantDiscoveryRequest()
                .setTenantUuid(request.getTenantUuid())
                .setDiscoverNodes(rebuildNodes(request.getDiscoverNodes()))
                .setOldDiscoverNodes(rebuildNodes(request.getOldDiscoverNodes()))
                .setRefreshFromMaster(request.isRefreshFromMaster());
        super.assignInventoryToLocalTenant(newRequest);
    }

    @Override
    protected Class getDiscoverItemClass() {
        // The class returned here is also what refreshInventory loads by id and by
        // masterTenantVid.
        return PhysicalDiscoveryItem.class;
    }

    @Override
    protected Class getVirtualMachineClass() {
        return PhysicalMachine.class;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    protected void deleteNode(String masterVid, String tenantUuid) throws Exception {
    }

    @Override
    protected AbstractEvent createEvent(DiscoveryItem localDi, Integer secondsSpent) {
        // Both event kinds carry the host of the discovery item as their name; the cast means a
        // discovery item that is not a PhysicalDiscoveryItem fails with ClassCastException.
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(Lang.get("name.physical.di"))
                .setName(((PhysicalDiscoveryItem) localDi).getHost())
                .setTitle(Lang.get("name.physical"));
        // A null secondsSpent yields the started event, and a value yields the updated event with
        // the pending flag taken from the item's change status.
        if (secondsSpent != null) {
            PhysicalDiscoveryItem di = (PhysicalDiscoveryItem) localDi;
            return new DiscoveryItemUpdatedEvent(discoveryItemEventInfo,
                    secondsSpent, di, di.getStateInfo().getChangeStatus().createIsPending());
        }
        return new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo);
    }

    @Override
    protected void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid)
            throws Exception {
        // Nodes whose item is not a PhysicalMachine are left untouched.
        Identifiable nodeItem = node.getNode();

        if (nodeItem instanceof PhysicalMachine) {
            try {
                // With an old node the tenant already holds a copy, so that copy is loaded by the
                // node vid for this tenant and updated; without one, the node's own item is used
                // as the new copy.
                PhysicalMachine pm = updateVm(oldNode != null ? (PhysicalMachine) getItem(node.getVid(),
                        PhysicalMachine.class, tenantUuid) : (PhysicalMachine) nodeItem, tenantUuid);
                // scanForVm must follow updateVm, since it reads the master through the
                // masterTenantVid of the saved copy and attaches the children to that copy.
                scanForVm(pm, tenantUuid);
                // The node is pointed at the saved instance that updateVm returned.
                node.setNode(pm);
            } catch (Throwable t) {
                // Any Throwable is logged and the machine is set inaccessible; nothing is
                // rethrown, so the exception does not leave this method.
                alerter.l7error("services.mt.assigned.error.at.virtual.machine", node.getVid(), tenantUuid);
                setVmInAccessible(node.getVid(), tenantUuid, "services.mt.error.at.virtual.machine.set.inaccessible");
            }
        }
    }

    private List rebuildNodes(List nodes) {
        // A null list gives an empty list, so the rebuilt request never carries null node lists.
        if (nodes == null) {
            return new ArrayList();
        }
        List resultNodes = new ArrayList();
        // The machine groups with ids 1 and 2 are replaced by their children
        List<String> ignoreVids = new ArrayList<>(2);
        ignoreVids.add(InventoryTypeService.toVid(new PhysicalMachineGroup().setId(1l)));
        ignoreVids.add(InventoryTypeService.toVid(new PhysicalMachineGroup().setId(2l)));
        // Unlike filterNodes, only the two listed group vids are expanded; every other node, group
        // or not, passes through unchanged and in its original order.
        for (Object node : nodes) {
            Map mapNode = (Map) node;
            if (ignoreVids.contains(NodeUtils.getVid(mapNode))) {
                resultNodes.addAll(NodeUtils.getChildren(mapNode));
            } else {
                resultNodes.add(node);
            }
        }
        return resultNodes;
    }

    @Override
    protected PhysicalMachine updateVm(VirtualMachine vm, String tenantUuid) throws Exception {
        // The copy must carry the master machine's vid in masterTenantVid, whose id part selects
        // the master row read below.
        PhysicalMachine item = (PhysicalMachine) vm;
        String masterTenantVid = item.getMasterTenantVid();

        PhysicalMachine pmMaster = (PhysicalMachine) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                PhysicalMachine pm = gr.get(PhysicalMachine.class,
                        InventoryTypeService.getIdFromVid(masterTenantVid));
                //Initialize the IP addresses before reattaching
                gr.initialize(pm.getIpAddress());
                pm = gr.reattach(pm);
                return (T) pm;
            }
        });
        // Only a copy that is already persisted (non-null id) is refreshed from the master here; a
        // new copy keeps its fields as given.
        if (item.getId() != null)
            item.updateItem(pmMaster);

        // Computed outside the tenant closure because it reads the master discovery item; it is
        // null when the master machine has none.
        String discoverItemId = pmMaster.getDiscoveryItem() != null ?
                InventoryTypeService.toVid((Identifiable) gr.reattach(pmMaster.getDiscoveryItem())) : null;
        return (PhysicalMachine) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // A new copy is linked to the tenant discovery item whose masterTenantVid equals
                // the master item's vid, and to that item's machine group; an existing copy keeps
                // its links.
                if (item.getId() == null && discoverItemId != null) {
                    PhysicalDiscoveryItem di = gr.getSingleByAttribute(PhysicalDiscoveryItem.class,
                            null, "masterTenantVid", discoverItemId);
                    item.setDiscoveryItem(di)
                            .setPhysicalMachineGroup(PhysicalUtils.getMachineGroup(di));
                }

                // Only the first master address is kept, as a one-element list: master addresses
                // [a, b] leave the copy with [a]. With no master addresses, the copy's list is not
                // touched.
                if (CollectionUtils.isNotNullAndNotEmpty(pmMaster.getIpAddresses())) {
                    List<String> collect = pmMaster.getIpAddresses().stream()
                            .map(ip -> ip)
                            .collect(Collectors.toList());
                    item.setIpAddress(Collections.singletonList(collect.get(0)));
                }

                // Callers must use the returned saved instance, which processingNode and
                // refreshInventory both do.
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }

    @Override
    protected void scanForVm(VirtualMachine vm, String tenantUuid) throws Exception {
        // The master machine is read outside the tenant closures, and each sync below reads the
        // tenant rows inside its own closure.
        PhysicalMachine pm = (PhysicalMachine) vm;
        PhysicalMachine pmMaster = gr.get(PhysicalMachine.class,
                InventoryTypeService.getIdFromVid(pm.getMasterTenantVid()));
        scanCpus(pm, pmMaster, tenantUuid);
        scanNics(pm, pmMaster, tenantUuid);
        scanVideoAdapters(pm, pmMaster, tenantUuid);
        // Order matters: the disk links of every tenant volume are cleared before volumes and
        // disks are synced. Links are rebuilt last because buildRelationshipDiskVolume finds
        // tenant volumes by masterTenantVid, and those exist only after scanVolumes has saved
        // them.
        removeRelationshipsDisksVolumns(pm, tenantUuid);
        scanVolumes(pm, pmMaster, tenantUuid);
        scanDisks(pm, pmMaster, tenantUuid);
        buildRelationshipDiskVolume(pm, pmMaster, tenantUuid);
    }

    /**
     * The same sync is used for CPUs, NICs, video adapters, volumes and disks. With no master
     * rows, all tenant rows of that type under pm are removed. Otherwise each master row is
     * matched by its vid to a tenant row through findOldOne; a match is updated from the master,
     * and a miss is cloned with the master vid and attached to pm. After saving, findRemoves drops
     * tenant rows whose master vid was not seen. Example: master CPUs A and B with tenant copies
     * of B and C gives B updated, A cloned and C removed.
     */
    private void scanCpus(PhysicalMachine pm, PhysicalMachine pmMaster, String tenantUuid) throws Exception {
        List<Cpu> cpuMasters = gr.getMultipleByAttribute(Cpu.class, null, "physicalMachine", pmMaster);
        if (CollectionUtils.isNullOrEmpty(cpuMasters)) {
            removeByParentObject(Cpu.class, tenantUuid, "physicalMachine", pm);
        } else
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<Cpu> cpuList = new ArrayList<>();
                    List<String> vids = new ArrayList<>();
                    List<Cpu> olds = gr.getMultipleByAttribute(Cpu.class, null, "physicalMachine", pm);
                    Optional<Cpu> findOne;
                    String masterVid;

                    for (Cpu cpuMaster : cpuMasters) {
                        masterVid = InventoryTypeService.toVid(cpuMaster);
                        findOne = findOldOne(olds, masterVid);
                        Cpu cpu = findOne.isPresent() ?
                                (Cpu) findOne.get().updateItem(cpuMaster) :
                                ((Cpu) cpuMaster.cloneInstance(masterVid)).setPhysicalMachine(pm);
                        cpuList.add(cpu);
                        vids.add(masterVid);
                    }
                    // Saving comes before removal, so an exception from save leaves the old rows
                    // in place.
                    gr.save(cpuList);
                    gr.remove(findRemoves(olds, vids));
                    return null;
                }
            }.runAsSystem(tenantUuid);
    }


    private void scanNics(PhysicalMachine pm, PhysicalMachine pmMaster, String tenantUuid) throws Exception {
        // Same sync as scanCpus, applied to the machine's NICs.
        List<Nic> nicMasters = gr.getMultipleByAttribute(Nic.class, null, "physicalMachine", pmMaster);
        if (CollectionUtils.isNullOrEmpty(nicMasters)) {
            removeByParentObject(Nic.class, tenantUuid, "physicalMachine", pm);
        } else
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<Nic> nicList = new ArrayList<>();
                    List<String> vids = new ArrayList<>();
                    List<Nic> olds = gr.getMultipleByAttribute(Nic.class, null, "physicalMachine", pm);
                    Optional<Nic> findOne;
                    String masterVid;

                    for (Nic nicMaster : nicMasters) {
                        masterVid = InventoryTypeService.toVid(nicMaster);
                        findOne = findOldOne(olds, masterVid);
                        Nic nic = findOne.isPresent() ?
                                (Nic) findOne.get().updateItem(nicMaster) :
                                ((Nic) nicMaster.cloneInstance(masterVid)).setPhysicalMachine(pm);
                        nicList.add(nic);
                        vids.add(masterVid);
                    }
                    gr.save(nicList);
                    gr.remove(findRemoves(olds, vids));
                    return null;
                }
            }.runAsSystem(tenantUuid);
    }

    private void scanVideoAdapters(PhysicalMachine pm, PhysicalMachine pmMaster, String tenantUuid) throws Exception {
        // Same sync as scanCpus, applied to the machine's video adapters.
        List<VideoAdapter> vaMasters = gr.getMultipleByAttribute(VideoAdapter.class, null, "physicalMachine", pmMaster);
        if (CollectionUtils.isNullOrEmpty(vaMasters)) {
            removeByParentObject(VideoAdapter.class, tenantUuid, "physicalMachine", pm);
        } else
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<VideoAdapter> vaList = new ArrayList<>();
                    List<String> vids = new ArrayList<>();
                    List<VideoAdapter> olds = gr.getMultipleByAttribute(VideoAdapter.class, null, "physicalMachine", pm);
                    Optional<VideoAdapter> findOne;
                    VideoAdapter va;
                    String masterVid;

                    for (VideoAdapter vaMaster : vaMasters) {
                        masterVid = InventoryTypeService.toVid(vaMaster);
                        findOne = findOldOne(olds, masterVid);
                        va = findOne.isPresent() ? (VideoAdapter) findOne.get().updateItem(vaMaster) :
                                ((VideoAdapter) vaMaster.cloneInstance(masterVid)).setPhysicalMachine(pm);
                        vaList.add(va);
                        vids.add(masterVid);
                    }
                    gr.save(vaList);
                    gr.remove(findRemoves(olds, vids));
                    return null;
                }
            }.runAsSystem(tenantUuid);
    }

    private void removeRelationshipsDisksVolumns(PhysicalMachine pm, String tenantUuid) throws Exception {
        // Only the volume-to-disk links are emptied; the volumes stay until scanVolumes decides
        // which ones to keep.
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                List<Volume> volumns = gr.getMultipleByAttribute(Volume.class, null,
                        "physicalMachine", pm);
                // A new empty list replaces each volume's disks, and all volumes are saved
                // together.
                volumns.stream().forEach(v -> v.setDisks(new ArrayList<>()));
                gr.save(volumns);
                return null;
            }
        }.runAsSystem(tenantUuid);

    }

    private void buildRelationshipDiskVolume(PhysicalMachine pm, PhysicalMachine pmMaster, String tenantUuid) throws Exception {
        // Master disks are read again here, after scanDisks, so the map reflects the master's
        // current disk-volume links.
        List<Disk> diskMasters = gr.getMultipleByAttribute(Disk.class, null, "physicalMachine", pmMaster);
        // Maps each master disk vid to the vids of its master volumes; for example, disk D with
        // volumes V1 and V2 gives vid(D) -> [vid(V1), vid(V2)].
        Map<String, List<String>> maps = new HashMap<>();
        for (Disk disk : diskMasters) {
            String diskMasterVid = InventoryTypeService.toVid(disk);
            List<String> collect = disk.getVolumes().stream()
                    .map(v -> InventoryTypeService.toVid(v))
                    .collect(Collectors.toList());
            maps.put(diskMasterVid, collect);
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() {
                List<Disk> disks = gr.getMultipleByAttribute(Disk.class, null,
                        "physicalMachine", pm);
                // One IN criterion on masterTenantVid is built once, and its values are replaced
                // for each disk before querying.
                List<FilterCriterion> criteria = new ArrayList<>();
                FilterCriterion typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN);
                criteria.add(typeFilter);
                for (Disk disk : disks) {
                    // The tenant disk's masterTenantVid is the key into the master map, so each
                    // disk gets the tenant volumes cloned from its master's volumes; in the
                    // example, the tenant copy of D receives the tenant copies of V1 and V2.
                    List volumnsMasterVid = maps.get(disk.getMasterTenantVid());
                    criteria.get(0).setValues(volumnsMasterVid);
                    ListResult list = gr.getList(Volume.class, Filter.create(criteria));
                    disk.setVolumes(list.getList());
                }
                // All tenant disks are saved once, after every link has been set.
                gr.save(disks);
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    private void scanDisks(PhysicalMachine pm, PhysicalMachine pmMaster, String tenantUuid) throws Exception {
        // Same sync as scanCpus, applied to disks.
        List<Disk> diskMasters = gr.getMultipleByAttribute(Disk.class, null, "physicalMachine", pmMaster);
        if (CollectionUtils.isNullOrEmpty(diskMasters)) {
            removeByParentObject(Disk.class, tenantUuid, "physicalMachine", pm);
        } else {
            // Only disks deduplicate the master list, using equals, before matching, so a disk
            // returned twice by the query is processed once.
            List<Disk> collect = diskMasters.stream().distinct().collect(Collectors.toList());
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    List<Disk> diskList = new ArrayList<>();
                    List<String> vids = new ArrayList<>();
                    List<Disk> olds = gr.getMultipleByAttribute(Disk.class, null, "physicalMachine", pm);
                    Optional<Disk> findOne;

                    for (Disk diskMaster : collect) {
                        String masterVid = InventoryTypeService.toVid(diskMaster);
                        findOne = findOldOne(olds, masterVid);
                        Disk disk = findOne.isPresent() ?
                                (Disk) findOne.get().updateItem(diskMaster) :
                                ((Disk) diskMaster.cloneInstance(masterVid)).setPhysicalMachine(pm);
                        diskList.add(disk);
                        vids.add(masterVid);
                    }
                    gr.save(diskList);
                    gr.remove(findRemoves(olds, vids));
                    return null;
                }
            }.runAsSystem(tenantUuid);
        }
    }

    private void scanVolumes(PhysicalMachine pm, PhysicalMachine pmMaster, String tenantUuid) throws Exception {
        // Same sync as scanCpus for volumes; it must run before buildRelationshipDiskVolume, which
        // links disks to the volumes saved here.
        List<Volume> volumeMasters = gr.getMultipleByAttribute(Volume.class, null, "physicalMachine", pmMaster);
        if (CollectionUtils.isNullOrEmpty(volumeMasters)) {
            removeByParentObject(Volume.class, tenantUuid, "physicalMachine", pm);
        } else
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    List<Volume> volumeList = new ArrayList<>();
                    List<String> vids = new ArrayList<>();
                    List<Volume> olds = gr.getMultipleByAttribute(Volume.class, null, "physicalMachine", pm);
                    Optional<Volume> findOne;

                    for (Volume volumeMaster : volumeMasters) {
                        String masterVid = InventoryTypeService.toVid(volumeMaster);
                        findOne = findOldOne(olds, masterVid);
                        Volume volume = findOne.isPresent() ?
                                (Volume) findOne.get().updateItem(volumeMaster) :
                                ((Volume) volumeMaster.cloneInstance(masterVid)).setPhysicalMachine(pm);
                        volumeList.add(volume);
                        vids.add(masterVid);
                    }
                    gr.save(volumeList);
                    gr.remove(findRemoves(olds, vids));
                    return null;
                }
            }.runAsSystem(tenantUuid);
    }

    @Override
    public void refreshInventory(RefreshInventoryTenantRequest request)
            throws HypervisorTenantDiscoveryIntegrationException {
        // Set only on the path that assigns a new machine; the finally block releases it on every
        // exit, including the early returns.
        LockResult lock = null;
        try {
            // A master item that is missing or is not a physical discovery item ends the refresh
            // without error.
            Long idMaster = InventoryTypeService.getIdFromVid(request.getDiscoverItemMasterVid());
            Object diMaster = gr.get(getDiscoverItemClass(), idMaster);
            if (!(diMaster instanceof PhysicalDiscoveryItem)) {
                return;
            }
            // Looks in the tenant for a discovery item copied from this master item; finding one
            // chooses between refreshing an existing copy and assigning a new machine.
            Object item = new RunAsClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.getSingleByAttribute(getDiscoverItemClass(),
                            null, "masterTenantVid", request.getDiscoverItemMasterVid());
                }
            }.runAsSystem(request.getTenantUuid());

            if (item != null) {
                PhysicalMachine pm = (PhysicalMachine) new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // The copy is read again inside this closure and updated from the master.
                        // processNodeInfo resolves its credential reference, the copy is saved,
                        // and the machine is then found by the saved item.
                        Object oldDiscoveryItem = gr.getSingleByAttribute(getDiscoverItemClass(),
                                null, "masterTenantVid", request.getDiscoverItemMasterVid());
                        ((CanAssignToTenant) oldDiscoveryItem).updateItem((PhysicalDiscoveryItem) diMaster);
                        processNodeInfo((Identifiable) oldDiscoveryItem);
                        PhysicalDiscoveryItem diSaved = (PhysicalDiscoveryItem) gr.save(oldDiscoveryItem);
                        PhysicalMachine pm = gr.getSingleByAttribute(PhysicalMachine.class,
                                null, "discoveryItem", diSaved);

                        return (T) pm;
                    }
                }.runAsSystem(request.getTenantUuid());

                // The machine returned here is persisted, so updateVm refreshes it from its master
                // before scanForVm syncs its children.
                pm = updateVm(pm, request.getTenantUuid());
                scanForVm(pm, request.getTenantUuid());
                new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        // The item from the first lookup is reattached, given changeState(false,
                        // false, null) and flushed at once.
                        Identifiable reattach = gr.reattach((Identifiable) item);
                        ((AssignedDiscoveryItem) reattach).changeState(false, false, null);
                        gr.saveAndFlush(reattach);
                        return null;
                    }
                }.runAsSystem(request.getTenantUuid());
                return;
            }

            // From here on the tenant holds no copy of the item yet, so the machine is added to
            // the tenant's stored physical tree.
            String discoverItemMasterVid = request.getDiscoverItemMasterVid();
            String tenantUuid = request.getTenantUuid();

            Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
            TenantInventoryReference tenantInventoryReference = tenant.getTenantInventoryReference();

            // waitTo runs before the reference is reattached and exclusively locked with reason
            // REFRESH; the lock owner text names the master vid and the tenant.
            waitTo(tenantInventoryReference);
            tenantInventoryReference = gr.reattach(tenantInventoryReference);
            lock = lockExclusively(tenantInventoryReference,
                    toLockOwner(Lang.get("services.mt.refresh.inventory", discoverItemMasterVid, tenantUuid)),
                    LockingConstants.LOCK_REASON.REFRESH);

            // An empty stored tree ends the refresh, and the lock is still released by the finally
            // block.
            List allNodes = getNodes(tenantInventoryReference);
            if (!CollectionUtils.isNotNullAndNotEmpty(allNodes)) {
                return;
            }
            LinkedTreeMap map = getMap(tenantInventoryReference);
            // The stored tree map is keyed by hypervisor type; only its PHYSICAL list is edited,
            // but the whole map is sent on assignment.
            List nodes = (List) map.get(CommonConstants.HvType.PHYSICAL.toString());

            // The discovery item and machine here are master rows, looked up by the master vid.
            PhysicalDiscoveryItem di = (PhysicalDiscoveryItem) InventoryUtils.get(gr, discoverItemMasterVid);
            PhysicalMachine pm = (gr.getSingleByAttribute(PhysicalMachine.class, null,
                    "discoveryItem", di));
            List<Map> assignedInventories = multitenancyFencingService.
                    getAssignedInventories(tenant.getId(), false, null);
            List<String> leafVidsFromOthers = new ArrayList<>();
            List<String> containerVidsFromOthers = new ArrayList<>();
            NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, assignedInventories);
            // A machine whose vid is already a leaf in the assigned inventories returned for this
            // tenant id is not added again.
            if (leafVidsFromOthers.contains(InventoryTypeService.toVid(pm))) {
                return;
            }
            Boolean doAssigntoTenant = false;
            // Each top-level PHYSICAL node whose vid equals the machine's group vid gets a child
            // with the machine's vid and the group vid as top root. Example: node vid(G) with
            // machine M in group G gains the child {vid(M), topRoot vid(G)}. If no node matches
            // the group, nothing is assigned.
            if (CollectionUtils.isNotNullAndNotEmpty(nodes) && pm != null) {
                PhysicalMachineGroup pGroup = pm.getPhysicalMachineGroup();
                String pgVid = InventoryTypeService.toVid(pGroup);
                for (Object node : nodes) {
                    if (NodeUtils.getVid((Map) node).equals(pgVid)) {
                        Map machineNode = new LinkedTreeMap();
                        NodeUtils.setVid(machineNode, InventoryTypeService.toVid(pm));
                        NodeUtils.setTopRootVid(machineNode, InventoryTypeService.toVid(pGroup));
                        // The child is added to a node held inside map, so the edit travels with
                        // the map that becomes inventoryDto's nodes.
                        NodeUtils.addChild((Map) node, machineNode);
                        doAssigntoTenant = true;
                    }
                }
            }
            if (doAssigntoTenant) {
                // The assignment is limited to the PHYSICAL hypervisor type.
                Set<String> hvTypes = new HashSet<>(1);
                hvTypes.add(CommonConstants.HvType.PHYSICAL.toString());
                TenantInventoryDto inventoryDto = new TenantInventoryDto();
                inventoryDto.setNodes(map);
                AssignInventoryTenantRequest aRequest = new AssignInventoryTenantRequest().setHvTypes(hvTypes)
                        .setTenant(tenant)
                        .setTenantInventory(inventoryDto);
                tenantInventoryDiscoverService.assignInventories(aRequest);
                physicalTransporterTenantDiscoveryIntegration.assignPhysicalTransportersToTenant(tenant, pm);
            }
        } catch (Throwable t) {
            // Every failure is reported and rethrown wrapped in
            // HypervisorTenantDiscoveryIntegrationException.
            alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    @Override
    public VirtualMachine createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) {
        // Creating a machine in the master from a tenant is not supported for physical machines.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void validateInventoryExistInLocalTenant(ValidateTenantInfoDto res, List<Map> nodes, String tenantUuid) throws Exception {

        // For each node, the master machines are collected first and then compared by host with
        // the tenant's discovery items.
        for (Object node : nodes) {
            String vid = NodeUtils.getVid((Map) node);
            List<PhysicalMachine> masterPhysicalMachines = (List<PhysicalMachine>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, vid);
                    // An item with a discovery item yields that item's one machine; a machine
                    // group yields the machines of the node's children, loaded by vid; anything
                    // else yields an empty list.
                    if (identifiable instanceof DiscoveryItemAware) {
                        DiscoveryItem di = ((DiscoveryItemAware) identifiable).getDiscoveryItem();
                        PhysicalMachine pm = physicalMachineService.getByDi((PhysicalDiscoveryItem) di);
                        return (T) Collections.singletonList(pm);
                    } else if (identifiable instanceof PhysicalMachineGroup) {
                        List<PhysicalMachine> pms = new ArrayList<>();
                        List<Map> children = NodeUtils.getChildren((Map) node);
                        for (Map child : children) {
                            String vid = NodeUtils.getVid(child);
                            PhysicalMachine pm = (PhysicalMachine) InventoryUtils.get(gr, vid);
                            pms.add(pm);
                        }
                        if (pms != null && !pms.isEmpty())
                            return (T) pms;
                    }
                    return (T) Collections.EMPTY_LIST;

                }
            });

            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // Only tenant discovery items without a masterTenantVid are compared, so items
                    // copied from the master are never reported.
                    List<PhysicalDiscoveryItem> discoveryItems = gr.getAll(PhysicalDiscoveryItem.class);
                    if (!discoveryItems.isEmpty()) {
                        for (PhysicalDiscoveryItem di : discoveryItems) {
                            if (null == di.getMasterTenantVid()) {
                                // The first collected machine whose getHostnameOrIp equals the
                                // item's host is reported as a failed assignment of an existing
                                // item, with the machine vid and the host.
                                PhysicalMachine physicalMachine = masterPhysicalMachines.stream().filter(pm -> pm.getHostnameOrIp().equals(di.getHost())).findFirst().orElse(null);
                                if (physicalMachine != null) {
                                    res.addFailedAssignedExistInventory(new AssignedExistItemsDto(
                                            InventoryTypeService.toVid(physicalMachine), di.getHost()));
                                }
                            }
                        }
                    }
                    return (T) Collections.EMPTY_LIST;
                }
            }.runAsSystem(tenantUuid);
        }
    }

    @Override
    public void updateInventories(Tenant tenant) throws HypervisorTenantDiscoveryIntegrationException {
        // All changes run in the tenant context; the log text and the list of unknown vids are
        // filled there and reported afterwards.
        final String tenantUuid = tenant.getUuid();
        try {
            final StringBuilder logBuilder = new StringBuilder();
            final List<String> notFoundProxyTransporter = new ArrayList<>();
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // Only items that have a proxy transporter vid are loaded.
                    ListResult listResult = gr.getList(PhysicalDiscoveryItem.class,
                            Filter.create("proxyTransporterVid", FilterCriterion.TYPE.NOT_NULL));
                    List<PhysicalDiscoveryItem> discoveryItems = listResult.getList();
                    if (!discoveryItems.isEmpty()) {
                        // The braces are added only when items were found, so logString stays
                        // empty without items but is "{}" when items exist and none changed, and
                        // that text is still logged.
                        logBuilder.append("{");
                        for (PhysicalDiscoveryItem di : discoveryItems) {
                            updateProxyTransporterInDiscoveryItem(di, notFoundProxyTransporter, logBuilder);
                        }
                        logBuilder.append("}");
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);

            final String logString = logBuilder.toString();
            if (!logString.isEmpty()) {
                alerter.l7info(Options.prefixedBy(tenant), "services.mt.update.inventories.dc", logString);
            }
            // Proxy vids with no matching tenant transporter are reported as a warning, not as an
            // error.
            if (!notFoundProxyTransporter.isEmpty()) {
                String transporterList = CollectionUtils.toString(notFoundProxyTransporter);
                alerter.l7warn(Options.prefixedBy(tenant), "services.mt.update.inventories.dc.notfound", transporterList);
            }
        } catch (Throwable t) {
            // Any failure is logged for the tenant and rethrown wrapped.
            alerter.l7error(Options.prefixedBy(tenant), "services.mt.update.inventories.error");
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    @Override
    protected void deleteVmMaster(VirtualMachine vm) {
    }

    @Override
    protected ApiConstants.INVENTORY_VIEW_TYPE getViewType() {
        return ApiConstants.INVENTORY_VIEW_TYPE.PHYSICAL_ENVIRONMENT;
    }

    @Override
    protected void calculateUpdatingNode(Object o, Map node) {

    }

    @Override
    protected void addNodeTo(Identifiable item, List children) {

    }

    @Override
    protected void processNodeInfo(Identifiable node) throws Exception {
        // A null node is ignored.
        if (node == null) {
            return;
        }
        if (node instanceof PhysicalDiscoveryItem) {
            PhysicalDiscoveryItem pdi = (PhysicalDiscoveryItem) node;
            // The credential reference is resolved in the master context, its username and
            // password are copied into the item, the reference is cleared and applyEditChanges is
            // called. If no credential is found, the item keeps its reference unchanged.
            if (pdi.getCredentialVid() != null) {
                Credential cr = (Credential) new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        Credential cr = (Credential) InventoryUtils.get(gr, pdi.getCredentialVid());
                        return (T) cr;
                    }
                }.runAsMaster();
                if (cr != null) {
                    ((PhysicalDiscoveryItem) node).setCredentialVid(null).setUsername(cr.getUsername()).setPassword(cr.getPassword());
                    ((PhysicalDiscoveryItem) node).applyEditChanges();
                }
            }
        }

    }

    @Override
    protected void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception {
    }

    private void updateProxyTransporterInDiscoveryItem(final PhysicalDiscoveryItem di,
                                                       final List<String> notFoundProxyTransporter,
                                                       final StringBuilder logBuilder) {
        // A null vid is skipped.
        final String proxyTransporterVid = di.getProxyTransporterVid();
        if (proxyTransporterVid == null) {
            return;
        }
        // The tenant transporter chosen is the one whose masterTenantVid equals the item's current
        // proxy vid.
        final TransporterHost localTr = gr.getSingleByAttribute(TransporterHost.class,
                null, "masterTenantVid", proxyTransporterVid);

        // A missing transporter is only recorded; a found one that is not a proxy transporter
        // leaves the item unchanged.
        if (localTr == null) {
            notFoundProxyTransporter.add(proxyTransporterVid);
        } else if (localTr.getIsProxyTransporter()) {
            final String localTransporterVid = InventoryTypeService.toVid(localTr);
            // Vids are compared ignoring case. When they differ, the change is logged as [item vid
            // -> {old -> new}], both the current and previous proxy vids become the local one, and
            // the item is saved. Example: the proxy vid of master transporter X, whose tenant copy
            // is L, becomes vid(L).
            if (!localTransporterVid.equalsIgnoreCase(proxyTransporterVid)) {
                logBuilder.append("[" + InventoryTypeService.toVid(di) + " -> {"
                        + proxyTransporterVid + " -> " + localTransporterVid + "}]");
                di.setProxyTransporterVid(localTransporterVid);
                di.setProxyTransporterVidPrevious(localTransporterVid);
                gr.save(di);
            }
        }
    }
}
