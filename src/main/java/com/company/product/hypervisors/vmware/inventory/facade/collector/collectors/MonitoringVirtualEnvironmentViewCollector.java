/*
 * Builds trees of VMware inventory nodes for a monitoring view and returns the root's children
 * sorted. One run overload keeps only what monitoring reports: monitored hosts, VMs and
 * datastores, optionally narrowed to selected types and a filter. The other covers the whole
 * inventory, leaves out items under a free ESX license and switches between a full datastore
 * listing and a filter-driven one. Both overloads pass their object lists through processNodes
 * into one InventoryCollectContext and hang VMs under their parents' nodes. They then build a
 * datastore container per datacenter, while datacenters without a virtual center share a single
 * container under the root. The create, list and buildHaDclist methods build those containers.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.inventory.model.VmwareNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Spring-managed collector whose two collaborators, added to the inherited node service and
 * resolver, are used only for monitoring lookups and datastore-cluster reads.
 */
@Component
public class MonitoringVirtualEnvironmentViewCollector extends AbstractViewCollector {

    /**
     * Supplies the ids of monitored ESX hosts and the monitored objects whose source type and id
     * pick the VMs and datastores shown by the type-filtered run.
     */
    private final VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;
    /**
     * Used only by list and buildHaDclist to read a datacenter's datastore clusters; both run
     * overloads query clusters through the generic resolver instead.
     */
    private final DatacenterService datacenterService;


    public MonitoringVirtualEnvironmentViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr, VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration, DatacenterService datacenterService) {
        super(inventoryNodeService, gr);
        this.vmwareMonitoringServiceIntegration = vmwareMonitoringServiceIntegration;
        this.datacenterService = datacenterService;
    }

    /**
     * Monitoring-only tree: hosts come from the monitored host ids, and VMs and datastores come
     * from getMonitoredObjects split by source type. A null selectedItemTypes means every type is
     * included. A null filter is passed on to loadFilteredIf unchanged. Any Throwable, including a
     * bad type index, leaves as an InventoryCollectorException.
     */
    @Override
    public List<InventoryNode> run(@N String filter, int[] selectedItemTypes) throws InventoryCollectorException {
        try {
            final List<VmwareConstants.TYPE> typeFilter;
            if (selectedItemTypes != null) {
                typeFilter = new ArrayList<>();
                for (int selectedItemType : selectedItemTypes) {
                    // Each int is used as an ordinal into TYPE.values(). For example, 0 selects
                    // the first enum constant, and a value outside the range throws
                    // ArrayIndexOutOfBoundsException, which the catch at the end wraps.
                    typeFilter.add(VmwareConstants.TYPE.values()[selectedItemType]);
                }
            } else {
                typeFilter = null;
            }

            InventoryNode root = new InventoryNodeImpl();
            root.setChildren(new ArrayList<>(5));
            // The context owns the root, and every processNodes and getOrCreateNode call below
            // adds to that same tree, so the calls must run in this order before VMs and datastore
            // containers are attached.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, true, true, true);

            List<VirtualCenter> vcs = null;
            List<Datacenter> datacenters = null;
            List<Folder> folders = null;
            List<Cluster> clusters = null;
            List<EsxHost> esxHosts = null;

            // Queried even when hosts are filtered out by type, so a monitoring lookup happens on
            // every call.
            List<Long> monitoredHostIds = vmwareMonitoringServiceIntegration.getMonitoredExsHostIds();
            if (typeFilter == null || typeFilter.contains(VmwareConstants.TYPE.VMWARE_ESX)) {
                // Host ids come from the monitoring integration, so only monitored hosts matching
                // the filter are loaded.
                esxHosts = loadFilteredIf(EsxHost.class, filter, "id", monitoredHostIds);
            }

            excludeFolders(folders, CollectionUtils.set(VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name()));

            // Lists still null at this point are handed to processNodes as they are; only esxHosts
            // can have been filled in this overload.
            processNodes(vcs, context);
            processNodes(datacenters, context);
            processNodes(folders, context);
            processNodes(clusters, context);
            processNodes(esxHosts, context);

            // Read once and reused for both the VM and the datastore sections, each of which keeps
            // only entries of its own source type.
            List<MonitoringObject> monitoredObjects = vmwareMonitoringServiceIntegration.getMonitoredObjects(null);
            if (typeFilter == null || typeFilter.contains(VmwareConstants.TYPE.VM)) {
                List<Long> virtualMachineIds = monitoredObjects.stream().filter(monitoredObject -> VmwareConstants.TYPE.VM.equals(monitoredObject.getSourceType())).map(MonitoringObject::getSourceId).collect(Collectors.toList());
                Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter, "id", virtualMachineIds);
                for (VirtualMachine vm : vms) {
                    // Templates are skipped even when monitoring reports them.
                    if (vm.isVmTemplate()) continue;
                    // The parent's node is taken from the context so the VM lands under the same
                    // host or folder node processNodes produced, or under a node the context
                    // supplies.
                    InventoryNode parentNode = context.getOrCreateNode((Identifiable) vm.getParent());
                    InventoryNode vmNode = inventoryNodeService.create(vm);
                    // A node reached through the context may have no child list yet, so one is
                    // created before addChild.
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(vmNode);
                }
            }
            // Datastore section: builds a "datastores" container per datacenter holding its
            // datastore clusters, with the monitored datastores nested under them, plus datastores
            // that belong to no cluster.
            if (typeFilter == null || typeFilter.contains(VmwareConstants.TYPE.VMWARE_DATASTORE)) {
                // Load filtered datastores.
                List<Long> dataStoreIds = monitoredObjects.stream().filter(it -> VmwareConstants.TYPE.VMWARE_DATASTORE.equals(it.getSourceType())).map(MonitoringObject::getSourceId).collect(Collectors.toList());
                Collection<Datastore> datastores = loadFilteredIf(Datastore.class, filter, "id", dataStoreIds);

                // Get all datacenters containing filtered datastores.
                List<Long> dcIds = datastores.stream().filter(it -> it.getDatacenter() != null).map(it -> it.getDatacenter().getId()).distinct().collect(Collectors.toList());
                List<Datacenter> nonHaDatacenters = null;
                // Read datacenters
                datacenters = loadFilteredIf(Datacenter.class, null, "id", dcIds);

                // Process non HA datacenters with children as normal.
                nonHaDatacenters = datacenters.stream().filter((item) -> item.getVirtualCenter() != null).collect(Collectors.toList());
                processNodes(nonHaDatacenters, context);

                // Shared container with identifier -2 that collects clusters and datastores of
                // every datacenter lacking a virtual center.
                VmwareNodeDto haDcFolder = this.create(null);
                haDcFolder.setChildren(new ArrayList<>(5));
                for (Datacenter dc : datacenters) {
                    boolean isHaDc = dc.getVirtualCenter() == null;

                    // Null for a datacenter without a virtual center, so its own dcFolder is never
                    // attached by the check at the end of the loop and its content goes to
                    // haDcFolder instead.
                    InventoryNode parentNode = isHaDc ? null : context.getOrCreateNode(dc);
                    VmwareNodeDto dcFolder = this.create(dc);
                    dcFolder.setChildren(new ArrayList<>(5));
                    // Becomes true if any datastore cluster or any datastore of this datacenter
                    // reports a normal condition, and decides whether the container stays
                    // accessible.
                    boolean hasNormal = false;

                    // Get datastore clusters.
                    List<DatastoreCluster> datastoreClusters = gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", dc);
                    for (DatastoreCluster datastoreCluster : datastoreClusters) {
                        if (datastoreCluster.getCondition().isNormal()) {
                            hasNormal = true;
                            break;
                        }
                    }

                    if (!datastoreClusters.isEmpty()) {
                        if (isHaDc) {
                            // Remembers where this datacenter's clusters start in the shared list.
                            // For example, if the shared container already has 3 children and
                            // appendTo adds 2, the scan and pruning only touch subList(3, 5),
                            // leaving earlier datacenters' clusters alone.
                            int firstNew = haDcFolder.getChildren().size();
                            appendTo(haDcFolder, datastoreClusters);
                            for (InventoryNode dto : haDcFolder.getChildren().subList(firstNew, haDcFolder.getChildren().size())) {
                                for (Datastore ds : datastores) {
                                    // A datastore is nested under a cluster node when the node's
                                    // identifier equals the datastore's cluster id. The same
                                    // datastore node is not added at container level later,
                                    // because the later list excludes clustered datastores.
                                    if (ds.getDatastoreCluster() != null && dto.getIdentifier() == ds.getDatastoreCluster().getId().longValue()) {
                                        InventoryNode datastoreNode = inventoryNodeService.create(ds);
                                        dto.addChild(datastoreNode);
                                    }
                                }
                            }

                            // Removes cluster nodes that received no monitored datastore; removing
                            // through the subList view drops them from the shared container's own
                            // child list.
                            haDcFolder.getChildren().subList(firstNew, haDcFolder.getChildren().size()).removeIf((dto) -> dto.getChildren() == null || dto.getChildren().size() == 0);
                        } else {
                            appendTo(dcFolder, datastoreClusters);
                            for (InventoryNode dto : dcFolder.getChildren()) {
                                for (Datastore ds : datastores) {
                                    if (ds.getDatastoreCluster() != null && dto.getIdentifier() == ds.getDatastoreCluster().getId().longValue()) {
                                        InventoryNode datastoreNode = inventoryNodeService.create(ds);
                                        dto.addChild(datastoreNode);
                                    }
                                }
                            }

                            dcFolder.getChildren().removeIf((dto) -> dto.getChildren() == null || dto.getChildren().size() == 0);
                        }
                    }

                    // Datastores inside a cluster count here as well, since this check does not
                    // exclude them.
                    for (Datastore ds : datastores) {
                        if (ds.getDatacenter() != null && ds.getDatacenter().getId().equals(dc.getId()) && ds.getCondition().isNormal()) {
                            hasNormal = true;
                            break;
                        }
                    }

                    if (!hasNormal) {
                        // For the shared container, one datacenter without a normal item makes it
                        // inaccessible, and nothing in the loop sets it back to accessible.
                        if (isHaDc) {
                            haDcFolder.setAccessible(false);
                        } else {
                            dcFolder.setAccessible(false);
                        }
                    }

                    // Only datastores of this datacenter that are outside any cluster go directly
                    // into the container, next to the cluster nodes.
                    List<Datastore> dss = datastores.stream().filter(it -> it.getDatacenter() != null && it.getDatacenter().getId().equals(dc.getId()) && it.getDatastoreCluster() == null).collect(Collectors.toList());
                    if (!dss.isEmpty()) {
                        if (isHaDc) {
                            appendTo(haDcFolder, dss);
                        } else {
                            appendTo(dcFolder, dss);
                        }
                    }

                    // Empty containers are not attached, and containers of datacenters without a
                    // virtual center are never attached to a datacenter node.
                    if (!dcFolder.getChildren().isEmpty() && parentNode != null) {
                        parentNode.addChild(dcFolder);
                    }
                }

                // The shared container is added under the root only after all datacenters have
                // been scanned, and only if something was put into it.
                if (!haDcFolder.getChildren().isEmpty()) {
                    root.addChild(haDcFolder);
                }
            }

            // Sorting happens after every node has been attached, so the order does not depend on
            // the order of the processing steps above.
            InventoryCollectContext.sortContainerNodes(root.getChildren());
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Full-inventory tree. A null or empty filter lists everything, with datastores read per
     * datacenter. A non-empty filter adds matching VMs and builds datastore containers from the
     * datastores and datastore clusters that match. Each type of inventory object except datastore
     * clusters is first filtered against the free ESX license.
     */
    @Override
    public List<InventoryNode> run(@N String filter) throws InventoryCollectorException {
        try {
            // Both null and an empty string count as unfiltered, so either one takes the
            // full-listing branch below.
            boolean isFiltered = filter != null && !filter.isEmpty();

            InventoryNode root = new InventoryNodeImpl();
            root.setChildren(new ArrayList<>(5));

            // The first flag follows the filter state here, while the other overload always passes
            // true for it.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered, true, false);

            List<VirtualCenter> vcs = null;
            List<Datacenter> datacenters = null;
            List<Datacenter> nonHaDatacenters = null;
            List<Folder> folders = null;
            List<Cluster> clusters = null;
            List<EsxHost> esxHosts = null;

            // Read VC
            vcs = loadFilteredIf(VirtualCenter.class, filter);
            // Virtual centers whose discovery item carries a free ESX license are dropped; the
            // same check is applied to datacenters, resource pools, datastores and VMs, while
            // hosts use their own isFreeEsx flag.
            vcs = vcs.stream().filter((item) -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());

            // Read folders
            folders = loadFilteredIf(Folder.class, filter);

            // Read Clusters
            clusters = loadFilteredIf(Cluster.class, filter);

            // Read hosts
            esxHosts = loadFilteredIf(EsxHost.class, filter);
            esxHosts = esxHosts.stream().filter((item) -> !item.isFreeEsx()).collect(Collectors.toList());

            // Read datacenters
            datacenters = loadFilteredIf(Datacenter.class, filter);
            datacenters = datacenters.stream().filter((item) -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());
            // Taken from the full datacenter list; only these become ordinary nodes in the
            // unfiltered case, while the loop below still visits every datacenter.
            nonHaDatacenters = datacenters.stream().filter((item) -> item.getVirtualCenter() != null).collect(Collectors.toList());

            Collection<ResourcePool> rpools = null;
            if (isFiltered) {
                // With a filter, resource pools are found by partial name; without one, all are
                // read. A null result skips both the license filter and processing.
                rpools = gr.searchByPartialName(ResourcePool.class, filter);
            } else {
                rpools = gr.getAll(ResourcePool.class);
            }
            if (rpools != null) {
                rpools = rpools.stream().filter((item) -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());
            }

            // Exclude VM folders
            excludeFolders(folders, CollectionUtils.set(VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name()));

            processNodes(vcs, context);
            processNodes(nonHaDatacenters, context);
            processNodes(folders, context);
            processNodes(clusters, context);
            processNodes(esxHosts, context);

            if (rpools != null) {
                processNodes(rpools, context);
            }

            // Created before the branch so both branches can add to it; it is attached to the root
            // only at the end, if it has children.
            VmwareNodeDto haDcFolder = this.create(null);
            haDcFolder.setChildren(new ArrayList<>(5));

            // Unfiltered: every datacenter gets all of its datastore clusters and non-clustered
            // datastores, with no datastores nested under the cluster nodes here, unlike the
            // filtered branch.
            if (!isFiltered) {
                for (Datacenter dc : datacenters) {
                    boolean isHaDc = dc.getVirtualCenter() == null;

                    InventoryNode dcNode = isHaDc ? null : context.getOrCreateNode(dc);
                    VmwareNodeDto dcFolder = this.create(dc);
                    dcFolder.setChildren(new ArrayList<>(5));
                    boolean hasNormal = false;

                    // Get datastore clusters.
                    List<DatastoreCluster> datastoreClusters = gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", dc);
                    for (DatastoreCluster datastoreCluster : datastoreClusters) {
                        if (datastoreCluster.getCondition().isNormal()) {
                            hasNormal = true;
                            break;
                        }
                    }

                    if (!datastoreClusters.isEmpty()) {
                        if (isHaDc) {
                            appendTo(haDcFolder, datastoreClusters);
                        } else {
                            appendTo(dcFolder, datastoreClusters);
                        }
                    }


                    // Load datastores.
                    List<Datastore> nonClusterDss = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", dc, "datastoreCluster", null);
                    for (Datastore ds : nonClusterDss) {
                        if (ds.getCondition().isNormal()) {
                            hasNormal = true;
                            break;
                        }
                    }

                    if (!hasNormal) {
                        if (isHaDc) {
                            haDcFolder.setAccessible(false);
                        } else {
                            dcFolder.setAccessible(false);
                        }
                    }

                    if (!nonClusterDss.isEmpty()) {
                        if (isHaDc) {
                            appendTo(haDcFolder, nonClusterDss);
                        } else {
                            appendTo(dcFolder, nonClusterDss);
                        }
                    }

                    if (!dcFolder.getChildren().isEmpty() && dcNode != null) {
                        dcNode.addChild(dcFolder);
                    }
                }
            } else {
                // Load filtered vms
                Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter, "isTemplate", false);
                for (VirtualMachine vm : vms) {

                    if (!VmwareUtils.hasEsxFreeLicense(vm.getDiscoveryItem().getLicenseEditions())) {
                        InventoryNode parentNode = context.getOrCreateNode((Identifiable) vm.getParent());
                        InventoryNode vmNode = inventoryNodeService.create(vm);
                        if (parentNode.getChildren() == null) {
                            parentNode.setChildren(new ArrayList<>(5));
                        }
                        parentNode.addChild(vmNode);
                    }
                }

                // Load filtered datastores.
                Collection<Datastore> datastores = loadFilteredIf(Datastore.class, filter);
                datastores = datastores.stream().filter((item) -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());

                // Get all datacenters containing filtered datastores.
                List<Long> dcIds = datastores.stream().filter(it -> it.getDatacenter() != null).map(it -> it.getDatacenter().getId()).distinct().collect(Collectors.toList());

                // Read datacenters
                datacenters = loadFilteredIf(Datacenter.class, null, "id", dcIds);

                // Find filtered datastore clusters.
                List<DatastoreCluster> dscFilters = loadFilteredIf(DatastoreCluster.class, filter);
                for (DatastoreCluster dsc : dscFilters) {
                    boolean existed = false;
                    for (Datacenter dc : datacenters) {
                        if (dsc.getDatacenter().getId().equals(dc.getId())) {
                            existed = true;
                            break;
                        }
                    }
                    if (!existed) {
                        datacenters.add(dsc.getDatacenter());
                    }
                }

                // Computed after datastore clusters may have added datacenters, so those
                // datacenters also become nodes.
                nonHaDatacenters = datacenters.stream().filter((item) -> item.getVirtualCenter() != null).collect(Collectors.toList());
                // Process non HA datacenters with children as normal.
                processNodes(nonHaDatacenters, context);

                for (Datacenter dc : datacenters) {
                    boolean isHaDc = dc.getVirtualCenter() == null;

                    InventoryNode parentNode = isHaDc ? null : context.getOrCreateNode(dc);
                    VmwareNodeDto dcFolder = this.create(dc);
                    dcFolder.setChildren(new ArrayList<>(5));
                    boolean hasNormal = false;

                    // Get datastore clusters.
                    List<DatastoreCluster> datastoreClusters = loadFilteredIf(DatastoreCluster.class, filter, "datacenter", dc);

                    for (DatastoreCluster datastoreCluster : datastoreClusters) {
                        if (datastoreCluster.getCondition().isNormal()) {
                            hasNormal = true;
                            break;
                        }
                    }

                    // Unlike the monitoring overload, cluster nodes that received no datastore are
                    // kept here.
                    if (!datastoreClusters.isEmpty()) {
                        if (isHaDc) {
                            int firstNew = haDcFolder.getChildren().size();
                            appendTo(haDcFolder, datastoreClusters);
                            for (InventoryNode dto : haDcFolder.getChildren().subList(firstNew, haDcFolder.getChildren().size())) {
                                for (Datastore ds : datastores) {
                                    if (ds.getDatastoreCluster() != null && dto.getIdentifier() == ds.getDatastoreCluster().getId().longValue()) {
                                        InventoryNode datastoreNode = inventoryNodeService.create(ds);
                                        dto.addChild(datastoreNode);
                                    }
                                }
                            }
                        } else {
                            appendTo(dcFolder, datastoreClusters);
                            for (InventoryNode dto : dcFolder.getChildren()) {
                                for (Datastore ds : datastores) {
                                    if (ds.getDatastoreCluster() != null && dto.getIdentifier() == ds.getDatastoreCluster().getId().longValue()) {
                                        InventoryNode datastoreNode = inventoryNodeService.create(ds);
                                        dto.addChild(datastoreNode);
                                    }
                                }
                            }
                        }
                    }

                    for (Datastore ds : datastores) {
                        if (ds.getDatacenter() != null && ds.getDatacenter().getId().equals(dc.getId()) && ds.getCondition().isNormal()) {
                            hasNormal = true;
                            break;
                        }
                    }

                    if (!hasNormal) {
                        if (isHaDc) {
                            haDcFolder.setAccessible(false);
                        } else {
                            dcFolder.setAccessible(false);
                        }
                    }

                    // Matching datastores of this datacenter that are outside any cluster are
                    // placed directly in the container.
                    List<Datastore> dss = datastores.stream().filter(it -> it.getDatacenter() != null && it.getDatacenter().getId().equals(dc.getId()) && it.getDatastoreCluster() == null).collect(Collectors.toList());
                    if (!dss.isEmpty()) {
                        if (isHaDc) {
                            appendTo(haDcFolder, dss);
                        } else {
                            appendTo(dcFolder, dss);
                        }
                    }

                    if (!dcFolder.getChildren().isEmpty() && parentNode != null) {
                        parentNode.addChild(dcFolder);
                    }
                }
            }

            if (!haDcFolder.getChildren().isEmpty()) {
                root.addChild(haDcFolder);
            }

            InventoryCollectContext.sortContainerNodes(root.getChildren());
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Builds the "datastores" container for a datacenter, or the shared one when dc is null. The
     * vid joins the container type name and the id, for example "VMWARE_DATASTORE_DC_CONTAINER-17"
     * for datacenter 17, or ending in "--2" for the shared one. It starts accessible, with no
     * child list set, so callers create the list before appending.
     */
    public VmwareNodeDto create(@N Datacenter dc) {
        VmwareNodeDto defaultNodeDto = new VmwareNodeDto();
        // -2 identifies the shared container for datacenters without a virtual center
        long id = dc != null ? dc.getId().longValue() : -2L;
        defaultNodeDto
                .setIdentifier(id)
                .setVid(ApiConstants.VMWARE_TYPE.VMWARE_DATASTORE_DC_CONTAINER.name() + "-" + id)
                .setName(Lang.get("monitoring.inventory.vmware.datastores.node.title"))
                .setAccessible(true)
                .setType(ApiConstants.VMWARE_TYPE.VMWARE_DATASTORE_DC_CONTAINER.toString());
        return defaultNodeDto;
    }

    /**
     * Builds one datacenter's datastore container on its own, without attaching it anywhere: its
     * clusters come from datacenterService and its non-clustered datastores from the resolver. It
     * is marked inaccessible when none of them reports a normal condition.
     */
    public InventoryNode list(Datacenter dc) throws Exception {
        // Get datastore clusters.
        List<DatastoreCluster> datastoreClusters = datacenterService.getDatastoreClusters(dc);

        VmwareNodeDto dcFolder = this.create(dc);
        dcFolder.setChildren(new ArrayList<>(5));
        boolean hasNormal = false;
        for (DatastoreCluster datastoreCluster : datastoreClusters) {
            if (datastoreCluster.getCondition().isNormal()) {
                hasNormal = true;
                break;
            }
        }

        // Cluster nodes are appended first, so they come before the non-clustered datastores in
        // the child list.
        if (!datastoreClusters.isEmpty()) {
            appendTo(dcFolder, datastoreClusters);
        }
        // Load datastores.
        List<Datastore> nonClusterDss = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", dc, "datastoreCluster", null);
        for (Datastore ds : nonClusterDss) {
            if (ds.getCondition().isNormal()) {
                hasNormal = true;
                break;
            }
        }

        if (!hasNormal) {
            dcFolder.setAccessible(false);
        }

        if (!nonClusterDss.isEmpty()) {
            appendTo(dcFolder, nonClusterDss);
        }

        return dcFolder;
    }

    /**
     * Merges the datastore clusters and non-clustered datastores of every given datacenter into
     * one shared container with identifier -2. No child list is created on it here before
     * appendTo. If any single datacenter has no normal item, the whole container is marked
     * inaccessible, and that flag is never cleared for later datacenters.
     */
    public InventoryNode buildHaDclist(List<Datacenter> dcs) throws Exception {
        VmwareNodeDto haDcFolder = this.create(null);
        for (Datacenter dc : dcs) {
            // Get datastore clusters.
            List<DatastoreCluster> datastoreClusters = datacenterService.getDatastoreClusters(dc);
            // Reset for each datacenter, so the normal-condition check judges each one on its own
            // items.
            boolean hasNormal = false;
            for (DatastoreCluster datastoreCluster : datastoreClusters) {
                if (datastoreCluster.getCondition().isNormal()) {
                    hasNormal = true;
                    break;
                }
            }

            if (!datastoreClusters.isEmpty()) {
                appendTo(haDcFolder, datastoreClusters);
            }

            // Load datastores.
            List<Datastore> nonClusterDss = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", dc, "datastoreCluster", null);
            for (Datastore ds : nonClusterDss) {
                if (ds.getCondition().isNormal()) {
                    hasNormal = true;
                    break;
                }
            }

            if (!hasNormal) {
                haDcFolder.setAccessible(false);
            }

            if (!nonClusterDss.isEmpty()) {
                appendTo(haDcFolder, nonClusterDss);
            }

        }

        // Returned even when the list was empty, in which case it only holds the values set by
        // create.
        return haDcFolder;
    }
}
