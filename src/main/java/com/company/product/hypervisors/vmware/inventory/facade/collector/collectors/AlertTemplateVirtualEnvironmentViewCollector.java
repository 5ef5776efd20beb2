/*
 * Builds trees of VMware inventory nodes for alert templates and returns them as a list of
 * top-level InventoryNodes. The filter-and-type run always loads virtual centers. Depending on the
 * requested item type it also loads hosts, clusters, datacenters, folders, resource pools, virtual
 * machines or datastores, drops those under a free ESX license, and hands them to an
 * InventoryCollectContext that places them beneath a synthetic root. The template run loads only
 * the hosts, virtual machines or datastores that the integration links to one alert template. Both
 * runs group datastores and datastore clusters under per-datacenter containers made by create,
 * sort the root's children, return them, and wrap any failure in InventoryCollectorException.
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
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.hypervisors.vmware.monitoring.alert.core.VmwareAlertTemplateServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose dependencies arrive through the constructor. The node service and resolver go
 * to the parent, and the methods below reach them as the inherited inventoryNodeService and gr.
 */
@Component
public class AlertTemplateVirtualEnvironmentViewCollector extends AbstractViewCollector {

    /**
     * Supplies the host ids and object source ids linked to an alert template; only the template
     * run reads it.
     */
    @Autowired
    private final VmwareAlertTemplateServiceIntegration vmwareAlertTemplateServiceIntegration;

    /**
     * Passes the node service and resolver up to the parent collector and keeps the alert template
     * integration for the template run.
     */
    public AlertTemplateVirtualEnvironmentViewCollector(
            InventoryNodeService inventoryNodeService,
            GenericResolver gr, VmwareAlertTemplateServiceIntegration vmwareAlertTemplateServiceIntegration) {
        super(inventoryNodeService, gr);
        this.vmwareAlertTemplateServiceIntegration = vmwareAlertTemplateServiceIntegration;
    }

    /**
     * Collects nodes by text filter and item type; a null or empty filter loads everything,
     * otherwise each loaded type is narrowed by the filter. Virtual centers are always collected.
     * ESX and VM types add clusters and hosts, the datastore type adds datacenters that have a
     * virtual center, and the VM type adds folders and resource pools. Datastores then go under
     * datacenter containers, and in filtered VM mode VMs are placed under their parents. The
     * result is the sorted children of a synthetic root, not the root itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<InventoryNode> run(@N String filter, VmwareConstants.TYPE itemType) throws InventoryCollectorException {
        try {
            // Null and empty filters both count as unfiltered. This flag chooses between the
            // load-all and search lookups and between the two branches further down.
            boolean isFiltered = filter != null && !filter.isEmpty();
            // Synthetic root; only its children are returned, so it never appears in the result.
            InventoryNode root = new InventoryNodeImpl();
            root.setChildren(new ArrayList<>(5));
            // Every processNodes and getOrCreateNode call below goes through this one context, so
            // all of them build into the same tree under root.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered, true, false);
            List<VirtualCenter> vcs = null;
            List<Datacenter> datacenters = null;
            List<Datacenter> nonHaDatacenters = null;
            List<Folder> folders = null;
            List<Cluster> clusters = null;
            List<EsxHost> esxHosts = null;
            vcs = loadFilteredIf(VirtualCenter.class, filter);
            // Drops virtual centers whose license editions show a free ESX license. The same check
            // is applied below to datacenters, resource pools, datastores and VMs, while hosts use
            // their own isFreeEsx flag.
            vcs = vcs.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());
            processNodes(vcs, context);

            // ESX and VM requests both collect clusters and non-free hosts; clusters get no
            // license check here.
            if (itemType.equals(VmwareConstants.TYPE.VMWARE_ESX) || itemType.equals(VmwareConstants.TYPE.VM)) {
                esxHosts = loadFilteredIf(EsxHost.class, filter);
                esxHosts = esxHosts.stream().filter(item -> !item.isFreeEsx()).collect(Collectors.toList());
                clusters = loadFilteredIf(Cluster.class, filter);
                processNodes(clusters, context);
                processNodes(esxHosts, context);
            }

            if (itemType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE)) {
                datacenters = loadFilteredIf(Datacenter.class, filter);
                datacenters = datacenters.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());
                // Datacenters without a virtual center are kept out of processNodes, because their
                // items go into the shared container rather than under a datacenter node. The full
                // list stays in datacenters for the layout loop below.
                nonHaDatacenters = datacenters.stream().filter(item -> item.getVirtualCenter() != null).collect(Collectors.toList());
                processNodes(nonHaDatacenters, context);
            }

            if (itemType.equals(VmwareConstants.TYPE.VM)) {
                folders = loadFilteredIf(Folder.class, filter);
                Collection<ResourcePool> rpools = null;
                // Resource pools are looked up directly through the resolver rather than through
                // loadFilteredIf, and the result is null-checked before it is filtered and
                // processed.
                if (isFiltered) {
                    rpools = gr.searchByPartialName(ResourcePool.class, filter);
                } else {
                    rpools = gr.getAll(ResourcePool.class);
                }

                if (rpools != null) {
                    rpools = rpools.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());
                }

                // Passes the loaded folders, with the VM folder type as the exclusion set, before
                // the folders are processed.
                excludeFolders(folders, CollectionUtils.set(VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name()));
                processNodes(folders, context);

                if (rpools != null) {
                    processNodes(rpools, context);
                }
            }

            // One container shared by every datacenter that has no virtual center; create(null)
            // gives it identifier -2. It gathers the clusters and datastores of those datacenters
            // and is added to the root only if it ends up with children.
            VmwareNodeDto haDcFolder = create(null);
            haDcFolder.setChildren(new ArrayList<>(5));

            // Unfiltered mode lays out every datastore the resolver holds per datacenter, while
            // filtered mode works only from items matching the filter. The datacenters list is
            // loaded above only for the datastore type, so the same type check also keeps this
            // loop off a null list.
            if (!isFiltered) {
                if (itemType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE)) {
                    for (Datacenter dc : datacenters) {
                        // A datacenter with no virtual center gets no node of its own. dcNode
                        // stays null and the datacenter's items go into the shared container.
                        boolean isHaDc = dc.getVirtualCenter() == null;
                        InventoryNode dcNode = isHaDc ? null : context.getOrCreateNode(dc);
                        // A fresh container for each datacenter. For a datacenter without a
                        // virtual center it stays empty and is never attached.
                        VmwareNodeDto dcFolder = create(dc);
                        dcFolder.setChildren(new ArrayList<>(5));
                        boolean hasNormal = false;

                        // All datastore clusters of this datacenter, with no name filter.
                        List<DatastoreCluster> datastoreClusters = gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", dc);
                        for (DatastoreCluster datastoreCluster : datastoreClusters) {
                            // hasNormal becomes true if any cluster, or any standalone datastore
                            // in the next scan, of this datacenter is in normal condition; each
                            // scan stops at its first hit.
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

                        // Datastores of this datacenter that belong to no datastore cluster,
                        // selected by a null datastoreCluster attribute.
                        List<Datastore> nonClusterDss = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", dc, "datastoreCluster", null);
                        for (Datastore ds : nonClusterDss) {
                            if (ds.getCondition().isNormal()) {
                                hasNormal = true;
                                break;
                            }
                        }

                        // With no normal cluster or datastore the container is marked
                        // inaccessible. The shared container is never set back to true, so one
                        // such datacenter without a virtual center marks it inaccessible for all
                        // of them.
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

                        // Empty containers are not attached, and a null dcNode leaves the
                        // container detached.
                        if (!dcFolder.getChildren().isEmpty() && dcNode != null) {
                            dcNode.addChild(dcFolder);
                        }
                    }
                }
            } else {
                // load vms filtered
                if (itemType.equals(VmwareConstants.TYPE.VM)) {
                    // Templates are excluded by the isTemplate attribute at load time, and
                    // free-license VMs are skipped one by one in the loop.
                    Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter, "isTemplate", false);
                    for (VirtualMachine vm : vms) {
                        if (!VmwareUtils.hasEsxFreeLicense(vm.getDiscoveryItem().getLicenseEditions())) {
                            // The VM's parent is found or created in the context. It gets a child
                            // list first if it has none, because addChild is called on it next.
                            InventoryNode parentNode = context.getOrCreateNode((Identifiable) vm.getParent());
                            InventoryNode childNode = inventoryNodeService.create(vm);

                            if (parentNode.getChildren() == null) {
                                parentNode.setChildren(new ArrayList<>(5));
                            }
                            parentNode.addChild(childNode);
                        }
                    }
                }

                // load datastore filtered
                if (itemType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE)) {
                    Collection<Datastore> datastores = loadFilteredIf(Datastore.class, filter);
                    datastores = datastores.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());
                    // Distinct ids of the datacenters owning a matching datastore; for example,
                    // datastores in datacenters 4, 4 and 9 give [4, 9]. Datastores with no
                    // datacenter are skipped.
                    List<Long> dcIds = datastores.stream().filter(it -> it.getDatacenter() != null).map(it -> it.getDatacenter().getId()).distinct().collect(Collectors.toList());
                    // Loaded by id list with no name filter, so a datacenter is listed because one
                    // of its datastores matched, not because its own name did.
                    datacenters = loadFilteredIf(Datacenter.class, null, "id", dcIds);
                    List<DatastoreCluster> dscFilters = loadFilteredIf(DatastoreCluster.class, filter);
                    // Adds the datacenter of each matching datastore cluster unless one with the
                    // same id is already listed, so a matching cluster appears even when none of
                    // its datastores matched.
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
                    // Only datacenters with a virtual center get nodes; the full list still drives
                    // the layout loop.
                    nonHaDatacenters = datacenters.stream().filter(item -> item.getVirtualCenter() != null).collect(Collectors.toList());
                    processNodes(nonHaDatacenters, context);
                    for (Datacenter dc : datacenters) {
                        boolean isHaDc = dc.getVirtualCenter() == null;
                        InventoryNode parentNode = isHaDc ? null : context.getOrCreateNode(dc);
                        VmwareNodeDto dcFolder = create(dc);
                        dcFolder.setChildren(new ArrayList<>(5));
                        boolean hasNormal = false;

                        // Only the clusters of this datacenter that also match the filter.
                        List<DatastoreCluster> datastoreClusters = loadFilteredIf(DatastoreCluster.class, filter, "datacenter", dc);
                        for (DatastoreCluster datastoreCluster : datastoreClusters) {
                            if (datastoreCluster.getCondition().isNormal()) {
                                hasNormal = true;
                                break;
                            }
                        }

                        if (!datastoreClusters.isEmpty()) {
                            if (isHaDc) {
                                // Marks where this datacenter's cluster nodes begin in the shared
                                // container. The loop below then visits only the nodes just
                                // appended and does not add datastores a second time to cluster
                                // nodes from earlier datacenters.
                                int firstNew = haDcFolder.getChildren().size();
                                appendTo(haDcFolder, datastoreClusters);
                                // Each new cluster node gets a fresh node for every matching
                                // datastore whose cluster id equals the node's identifier.
                                for (InventoryNode dto : haDcFolder.getChildren().subList(firstNew, haDcFolder.getChildren().size())) {
                                    for (Datastore ds : datastores) {
                                        if (ds.getDatastoreCluster() != null) {
                                            if (dto.getIdentifier() == ds.getDatastoreCluster().getId()) {
                                                InventoryNode childNode = inventoryNodeService.create(ds);
                                                dto.addChild(childNode);
                                            }
                                        }
                                    }
                                }
                            } else {
                                appendTo(dcFolder, datastoreClusters);
                                // This container is new for the datacenter, so all of its children
                                // here are the cluster nodes just appended.
                                for (InventoryNode dto : dcFolder.getChildren()) {
                                    for (Datastore ds : datastores) {
                                        if (ds.getDatastoreCluster() != null) {
                                            if (dto.getIdentifier() == ds.getDatastoreCluster().getId()) {
                                                InventoryNode childNode = inventoryNodeService.create(ds);
                                                dto.addChild(childNode);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Like the unfiltered branch, this check looks only at the datastores of
                        // the current datacenter.
                        for (Datastore ds : datastores) {
                            // Only datastores that passed the filter and the license check count,
                            // whether or not they sit in a cluster.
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

                        final Datacenter ndc = dc;
                        // Matching datastores of this datacenter that sit in no cluster; the
                        // clustered ones were already placed under their cluster nodes above.
                        List<Datastore> dss = datastores.stream().filter(it -> it.getDatacenter() != null && it.getDatacenter().getId().equals(ndc.getId()) && it.getDatastoreCluster() == null).collect(Collectors.toList());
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

            }

            // The shared container reaches the root only if some datacenter without a virtual
            // center contributed children.
            if (!haDcFolder.getChildren().isEmpty()) {
                root.addChild(haDcFolder);
            }

            // Sorts the top-level nodes before returning them.
            InventoryCollectContext.sortContainerNodes(root.getChildren());
            return root.getChildren();
        } catch (Throwable t) {
            // Any Throwable, errors included, is rethrown wrapped in InventoryCollectorException.
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Collects the tree for one alert template. The template's type decides whether hosts, VMs or
     * datastores are shown. Only objects whose ids the integration links to the template are
     * loaded, further narrowed by the name filter. Unlike the other run there is no free-license
     * check, and the context is created as filtered with its last flag set. The result is the
     * sorted children of a synthetic root.
     */
    @Override
    public List<InventoryNode> run(Long id, @N String filter) throws InventoryCollectorException {
        try {
            // The template is read only for its type; the id itself is passed to the integration
            // to get the linked ids.
            AlertTemplate alertTemplate = gr.get(AlertTemplate.class, id);
            AlertTemplate.ALERT_TYPE alertType = alertTemplate.getType();
            InventoryNode root = new InventoryNodeImpl();
            root.setChildren(new ArrayList<>(5));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, true, true, true);
            List<Datacenter> datacenters = null;
            List<Folder> folders = null;
            List<EsxHost> esxHosts = null;

            if (AlertTemplate.ALERT_TYPE.HOST.equals(alertType)) {
                // Hosts are loaded only for host templates, by the linked host ids plus the
                // filter. For other types esxHosts is still null when it reaches processNodes.
                List<Long> alertHostIds = vmwareAlertTemplateServiceIntegration.getAlertTemplateHostIds(id);
                esxHosts = loadFilteredIf(EsxHost.class, filter, "id", alertHostIds);
            }

            excludeFolders(folders, CollectionUtils.set(VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name()));
            processNodes(esxHosts, context);

            // Object source ids are fetched for every template type and serve as the id list for
            // VMs or datastores.
            List<Long> objectSourceIds = vmwareAlertTemplateServiceIntegration.getAlertTemplateObjectSourceIds(id);
            if (AlertTemplate.ALERT_TYPE.VM.equals(alertType)) {
                Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter, "id", objectSourceIds);
                for (VirtualMachine vm : vms) {
                    // Here VM templates are skipped after loading, instead of being excluded by an
                    // attribute as in the other run.
                    if (vm.isVmTemplate()) {
                        continue;
                    }
                    InventoryNode parentNode = context.getOrCreateNode((Identifiable) vm.getParent());
                    InventoryNode childNode = inventoryNodeService.create(vm);
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(childNode);
                }
            }

            if (AlertTemplate.ALERT_TYPE.DATASTORE.equals(alertType)) {
                // Datastores are loaded by linked id and filter, with no license check.
                Collection<Datastore> datastores = loadFilteredIf(Datastore.class, filter, "id", objectSourceIds);
                List<Long> dcIds = datastores.stream().filter(it -> it.getDatacenter() != null).map(it -> it.getDatacenter().getId()).distinct().collect(Collectors.toList());
                List<Datacenter> nonHaDatacenters = null;
                // Only datacenters holding at least one of the template's datastores are listed.
                // Unlike the filtered run, matching clusters do not add datacenters.
                datacenters = loadFilteredIf(Datacenter.class, null, "id", dcIds);
                nonHaDatacenters = datacenters.stream().filter(item -> item.getVirtualCenter() != null).collect(Collectors.toList());
                processNodes(nonHaDatacenters, context);
                // The shared container is local to the datastore branch, so it can reach the root
                // only for datastore templates.
                VmwareNodeDto haDcFolder = create(null);
                haDcFolder.setChildren(new ArrayList<>(5));
                for (Datacenter dc : datacenters) {
                    boolean isHaDc = dc.getVirtualCenter() == null;
                    InventoryNode parentNode = isHaDc ? null : context.getOrCreateNode(dc);
                    VmwareNodeDto dcFolder = create(dc);
                    dcFolder.setChildren(new ArrayList<>(5));
                    boolean hasNormal = false;

                    // All clusters of the datacenter are loaded regardless of the template, so
                    // hasNormal can be set by a cluster holding none of the template's datastores.
                    List<DatastoreCluster> datastoreClusters = gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", dc);
                    for (DatastoreCluster datastoreCluster : datastoreClusters) {
                        if (datastoreCluster.getCondition().isNormal()) {
                            hasNormal = true;
                            break;
                        }
                    }

                    if (!datastoreClusters.isEmpty()) {
                        if (isHaDc) {
                            // Start of this datacenter's nodes in the shared container, so only
                            // they are filled and pruned below.
                            int firstNew = haDcFolder.getChildren().size();
                            appendTo(haDcFolder, datastoreClusters);
                            for (InventoryNode dto : haDcFolder.getChildren().subList(firstNew, haDcFolder.getChildren().size())) {
                                for (Datastore ds : datastores) {
                                    if (ds.getDatastoreCluster() != null) {
                                        if (dto.getIdentifier() == ds.getDatastoreCluster().getId()) {
                                            InventoryNode childNode = inventoryNodeService.create(ds);
                                            dto.addChild(childNode);
                                        }
                                    }
                                }
                            }
                            // Drops each cluster node just appended that is left with no children,
                            // so only clusters holding one of the template's datastores remain.
                            // Removing through the subList view also changes the shared
                            // container's list, and nodes from earlier datacenters are left
                            // untouched.
                            haDcFolder.getChildren().subList(firstNew, haDcFolder.getChildren().size()).removeIf(dto -> (dto.getChildren() == null || dto.getChildren().size() == 0));
                        } else {
                            appendTo(dcFolder, datastoreClusters);
                            for (InventoryNode dto : dcFolder.getChildren()) {
                                for (Datastore ds : datastores) {
                                    if (ds.getDatastoreCluster() != null) {
                                        if (dto.getIdentifier() == ds.getDatastoreCluster().getId()) {
                                            InventoryNode childNode = inventoryNodeService.create(ds);
                                            dto.addChild(childNode);
                                        }
                                    }
                                }
                            }
                            // The same pruning, applied to this datacenter's own container.
                            dcFolder.getChildren().removeIf(dto -> (dto.getChildren() == null || dto.getChildren().size() == 0));
                        }
                    }

                    // The normal-condition check runs over the template's datastores of this
                    // datacenter.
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

                    final Datacenter ndc = dc;
                    // The template's datastores in this datacenter that sit in no cluster.
                    List<Datastore> dss = datastores.stream().filter(it -> it.getDatacenter() != null && it.getDatacenter().getId().equals(ndc.getId()) && it.getDatastoreCluster() == null).collect(Collectors.toList());
                    if (!dss.isEmpty()) {
                        if (isHaDc) {
                            appendTo(haDcFolder, dss);
                        } else {
                            appendTo(dcFolder, dss);
                        }
                    }

                    // The container joins its datacenter node only when it is non-empty and the
                    // datacenter has a virtual center.
                    if (!dcFolder.getChildren().isEmpty() && parentNode != null) {
                        parentNode.addChild(dcFolder);
                    }
                }

                // Added only if some datacenter without a virtual center kept clusters or
                // datastores after pruning.
                if (!haDcFolder.getChildren().isEmpty()) {
                    root.addChild(haDcFolder);
                }
            }

            InventoryCollectContext.sortContainerNodes(root.getChildren());
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Builds a container node labelled with the localized datastores title and accessible until a
     * caller marks it otherwise. The identifier is the datacenter id, or -2 when dc is null. The
     * vid joins the container type name and that id: id 7 gives VMWARE_DATASTORE_DC_CONTAINER-7
     * and null gives VMWARE_DATASTORE_DC_CONTAINER--2, so each datacenter's container gets its own
     * vid.
     */
    @Override
    public VmwareNodeDto create(@N Datacenter dc) {
        VmwareNodeDto defaultNodeDto = new VmwareNodeDto();
        long id = (dc != null) ? dc.getId() : -2;
        defaultNodeDto
                .setIdentifier(id)
                .setVid(ApiConstants.VMWARE_TYPE.VMWARE_DATASTORE_DC_CONTAINER.name() + "-" + id)
                .setName(Lang.get("monitoring.inventory.vmware.datastores.node.title"))
                .setAccessible(true)
                .setType(ApiConstants.VMWARE_TYPE.VMWARE_DATASTORE_DC_CONTAINER.toString());
        return defaultNodeDto;
    }
}
