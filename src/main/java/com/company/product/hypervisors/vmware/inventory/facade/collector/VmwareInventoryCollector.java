/*
 * Serves VMware inventory trees and listings to the inventory framework defined by
 * AbstractInventoryCollector. collect and search route each request by its view type to one of the
 * injected view collectors, and collect also looks at an optional root node vid first. Any failure
 * is wrapped in InventoryCollectorException. listChildren and getVirtualMachines load one entity
 * by id and type, then build an InventoryNode whose children come from the discovery services,
 * filtered by include and exclude type sets. The discovery item methods turn a VmwareDiscoveryItem
 * into a DTO carrying lock state, alert details, and host and VM counts taken from its virtual
 * center or first datacenter.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.hypervisors.vmware.discovery.dto.DiscoveryItemStatsHolder;
import com.company.product.api.hypervisors.vmware.discovery.dto.VmwareDiscoveryItemDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VmwareInfrastructureNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VmwareNodeDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.AlertTemplateVirtualEnvironmentViewCollector;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.MonitoringReportViewCollector;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.MonitoringVirtualEnvironmentViewCollector;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.NetworkViewCollector;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.VirtualEnvironmentViewCollector;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.VmsAndTemplatesViewCollector;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.CustomHierarchicalProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collects inventory items for Vmware machine.
 */
@Component
public class VmwareInventoryCollector extends AbstractInventoryCollector {

    /**
     * Data sources for the VM children that listChildren, getVirtualMachines and collectStatsFor
     * attach or count.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private FolderService folderService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private VirtualCenterService virtualCenterService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private DatastoreClusterService datastoreClusterService;
    /**
     * View collectors that collect, search and list delegate whole views to, each one chosen by
     * the request's view type.
     */
    @Autowired
    private VirtualEnvironmentViewCollector virtualEnvironmentViewCollector;
    @Autowired
    private VmsAndTemplatesViewCollector vmsAndTemplatesViewCollector;
    @Autowired
    private MonitoringVirtualEnvironmentViewCollector monitoringVirtualEnvironmentViewCollector;
    @Autowired
    private NetworkViewCollector networkViewCollector;
    /**
     * Used only by toDto to report whether a discovery item is currently locked.
     */
    @Autowired
    private LockService lockService;
    @Autowired
    private AlertTemplateVirtualEnvironmentViewCollector alertTemplateVirtualEnvironmentViewCollector;
    @Autowired
    private MonitoringReportViewCollector monitoringReportViewCollector;

    /**
     * Passed as excludeTypes when collect lists the children of an ESX root node. Networks,
     * datastores and datastore clusters are kept out of that result, so only resource pools and
     * VMs remain.
     */
    private static final Set<String> EXCLUDED_STANDALONE_ESX_ITEMS = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName(),
            VmwareConstants.TYPE.VMWARE_DATASTORE.getTypeName(),
            VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName());

    /**
     * Every view type that collect, search or list can route. The switches below fall back to the
     * virtual environment view for supported views that have no case of their own, for example
     * VIRTUAL_ENVIRONMENT_CLUSTERS.
     */
    @Override
    public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(INVENTORY_VIEW_TYPE.VIRTUAL_ENVIRONMENT,
                INVENTORY_VIEW_TYPE.VIRTUAL_ENVIRONMENT_LU,
                INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES,
                INVENTORY_VIEW_TYPE.VMWARE_NETWORKS_TREE,
                INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES_LU,
                INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE,
                INVENTORY_VIEW_TYPE.MONITORING_INVENTORY_TREE,
                INVENTORY_VIEW_TYPE.MONITORING_INVENTORY_TREE_VIEW,
                INVENTORY_VIEW_TYPE.MONITORING_VIRTUAL_ENVIRONMENT_LU,
                INVENTORY_VIEW_TYPE.MONITORING_ALERT_TEMPLATE_INVENTORY_VM,
                INVENTORY_VIEW_TYPE.MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_DATASTORE,
                INVENTORY_VIEW_TYPE.MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_ESX,
                INVENTORY_VIEW_TYPE.MONITORING_ALERT_TEMPLATE_INVENTORY_TREE_VIEW,
                INVENTORY_VIEW_TYPE.MONITORING_REPORT_INVENTORY_TREE_VIEW,
                INVENTORY_VIEW_TYPE.MONITORING_REPORT_INVENTORY_INFRASTRUCTURE,
                INVENTORY_VIEW_TYPE.MONITORING_REPORT_INVENTORY_VMWARE_ESX,
                INVENTORY_VIEW_TYPE.MONITORING_REPORT_INVENTORY_VM,
                INVENTORY_VIEW_TYPE.MONITORING_REPORT_INVENTORY_VMWARE_DATASTORE,
                INVENTORY_VIEW_TYPE.MONITORING_REPORT_INVENTORY_PROTECTION,
                INVENTORY_VIEW_TYPE.VIRTUAL_ENVIRONMENT_CLUSTERS);
    }

    /**
     * Entity types that can be listed without a parent id. The same fourteen types appear as cases
     * in the id-less loop at the end of listChildren.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(VmwareConstants.TYPE.VM, VmwareConstants.TYPE.VMWARE_VC,
                VmwareConstants.TYPE.VMWARE_DATACENTER, VmwareConstants.TYPE.VMWARE_CLUSTER, VmwareConstants.TYPE.VMWARE_RESOURCE_POOL,
                VmwareConstants.TYPE.VMWARE_ESX, VmwareConstants.TYPE.VMWARE_FOLDER, VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM,
                VmwareConstants.TYPE.VMWARE_NETWORK, VmwareConstants.TYPE.VMWARE_DATASTORE, VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER,
                VmwareConstants.TYPE.VMWARE_VDISK, VmwareConstants.TYPE.VMWARE_VNIC, VmwareConstants.TYPE.VMWARE_TAG);
    }

    /**
     * The read-only transaction covers every lazy load done by the delegated collectors.
     * noRollbackFor keeps a caught failure from marking the transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {

        // Every Throwable, including FeatureNotSupportedException for an unsupported root type, is
        // rethrown as InventoryCollectorException, so callers see a single exception type.
        try {
            // With a root vid, the request is resolved against that entity and the view switch
            // below is never reached.
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                // The vid is split into a type name and a numeric id, and the entity is loaded
                // from that pair before any branch is chosen.
                Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                Identifiable root = InventoryUtils.get(gr, rootNodeInfo);

                // In either VMs-and-templates view, the tree is built under the given root, and
                // the root's type does not matter.
                if (INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES.equals(request.getViewType()) ||
                        INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES_LU.equals(request.getViewType())) {
                    return vmsAndTemplatesViewCollector.run(root, null, request.getViewType());
                } else if (VmwareConstants.TYPE.VMWARE_DATACENTER.equals(rootNodeInfo.getOne())
                        || VmwareConstants.TYPE.VMWARE_VC.equals(rootNodeInfo.getOne())) {
                    return virtualEnvironmentViewCollector.run(root, null, request.getViewType());
                } else if (VmwareConstants.TYPE.VMWARE_ESX.equals(rootNodeInfo.getOne())) {
                    // Returns only the ESX node's children and drops the node itself. The exclude
                    // set keeps networks and datastores out, and the request's additional filters
                    // can drop VM templates.
                    InventoryNode node = listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, EXCLUDED_STANDALONE_ESX_ITEMS,
                            null, request.getAdditionalFilters());
                    return node.getChildren();
                } else {
                    throw new FeatureNotSupportedException();
                }
            }

            // Without a root vid, the view type alone selects the collector, and each call starts
            // from that collector's own top level.
            switch (request.getViewType()) {
                case VMWARE_VMS_TEMPLATES:
                case VMWARE_VMS_TEMPLATES_LU:
                    return vmsAndTemplatesViewCollector.run(null, null, request.getViewType());
                case VMWARE_NETWORKS_TREE:
                    return networkViewCollector.run();
                // Wraps the full virtual environment view under one synthetic infrastructure node,
                // so the result always holds exactly one top-level element.
                case TENANT_INVENTORY_TREE:
                    List<InventoryNode> results = new ArrayList<>(1);
                    InventoryNode environmentNode = createRootNodeInfrastructure();
                    environmentNode.setChildren(virtualEnvironmentViewCollector.run(null, null, INVENTORY_VIEW_TYPE.VIRTUAL_ENVIRONMENT));
                    results.add(environmentNode);
                    return results;
                case MONITORING_INVENTORY_TREE:
                    return monitoringVirtualEnvironmentViewCollector.run(null);
                case MONITORING_INVENTORY_TREE_VIEW:
                    return monitoringVirtualEnvironmentViewCollector.run(null, request.getSelectedItemTypes());
                // The three alert template views share one call, and the nested conditional maps
                // each view to its item type. For example, the datastore view passes
                // VMWARE_DATASTORE, and the ESX view falls through to VMWARE_ESX.
                case MONITORING_ALERT_TEMPLATE_INVENTORY_VM:
                case MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_DATASTORE:
                case MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_ESX:
                    return alertTemplateVirtualEnvironmentViewCollector.run(null,
                            (INVENTORY_VIEW_TYPE.MONITORING_ALERT_TEMPLATE_INVENTORY_VM == request.getViewType())
                                    ? VmwareConstants.TYPE.VM
                                    : (INVENTORY_VIEW_TYPE.MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_DATASTORE == request.getViewType()
                                    ? VmwareConstants.TYPE.VMWARE_DATASTORE : VmwareConstants.TYPE.VMWARE_ESX));
                case MONITORING_ALERT_TEMPLATE_INVENTORY_TREE_VIEW:
                    // The tree view is keyed by the numeric id taken from the request's param vid
                    // and gets no filter here. search passes its filter through the same overload.
                    return alertTemplateVirtualEnvironmentViewCollector.run(InventoryTypeService.getIdFromVid(request.getParamVid()), null);
                // All six report views go to the report collector, which receives the view type to
                // tell them apart.
                case MONITORING_REPORT_INVENTORY_TREE_VIEW:
                case MONITORING_REPORT_INVENTORY_INFRASTRUCTURE:
                case MONITORING_REPORT_INVENTORY_VM:
                case MONITORING_REPORT_INVENTORY_VMWARE_DATASTORE:
                case MONITORING_REPORT_INVENTORY_VMWARE_ESX:
                case MONITORING_REPORT_INVENTORY_PROTECTION:
                    return monitoringReportViewCollector.run(null, request.getViewType());
                // Any other supported view, such as VIRTUAL_ENVIRONMENT or
                // VIRTUAL_ENVIRONMENT_CLUSTERS, gets the virtual environment tree with no root and
                // no filter.
                default:
                    return virtualEnvironmentViewCollector.run(null, null, request.getViewType());
            }
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Mirrors collect but passes the request's filter to each collector. Only the
     * VMs-and-templates views honor a root vid.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            switch (request.getViewType()) {
                case VMWARE_VMS_TEMPLATES:
                case VMWARE_VMS_TEMPLATES_LU:
                    // The root stays null when no root vid is given, so the collector then
                    // searches the whole VMs-and-templates tree.
                    Identifiable root = null;
                    String rootVid = request.getRootNodeVid();
                    if (rootVid != null) {
                        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                        root = InventoryUtils.get(gr, rootNodeInfo);
                    }
                    return vmsAndTemplatesViewCollector.run(root, request.getFilter(), request.getViewType());
                case MONITORING_INVENTORY_TREE:
                    return monitoringVirtualEnvironmentViewCollector.run(request.getFilter());
                case MONITORING_INVENTORY_TREE_VIEW:
                    return monitoringVirtualEnvironmentViewCollector.run(request.getFilter(), request.getSelectedItemTypes());
                // Unlike collect, search gives each alert template view its own case, with the
                // matching item type written out.
                case MONITORING_ALERT_TEMPLATE_INVENTORY_VM:
                    return alertTemplateVirtualEnvironmentViewCollector.run(request.getFilter(), VmwareConstants.TYPE.VM);
                case MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_DATASTORE:
                    return alertTemplateVirtualEnvironmentViewCollector.run(request.getFilter(), VmwareConstants.TYPE.VMWARE_DATASTORE);
                case MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_ESX:
                    return alertTemplateVirtualEnvironmentViewCollector.run(request.getFilter(), VmwareConstants.TYPE.VMWARE_ESX);
                case MONITORING_ALERT_TEMPLATE_INVENTORY_TREE_VIEW:
                    return alertTemplateVirtualEnvironmentViewCollector.run(InventoryTypeService.getIdFromVid(request.getParamVid()),
                            request.getFilter());
                case MONITORING_REPORT_INVENTORY_TREE_VIEW:
                case MONITORING_REPORT_INVENTORY_INFRASTRUCTURE:
                case MONITORING_REPORT_INVENTORY_VM:
                case MONITORING_REPORT_INVENTORY_VMWARE_DATASTORE:
                case MONITORING_REPORT_INVENTORY_VMWARE_ESX:
                case MONITORING_REPORT_INVENTORY_PROTECTION:
                    return monitoringReportViewCollector.run(request.getFilter(), request.getViewType());
                // The default search uses no root even if the request carries a root vid.
                default:
                    return virtualEnvironmentViewCollector.run(null, request.getFilter(), request.getViewType());
            }
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Returns every VM under the given container, templates included. For cluster and ESX sources,
     * VMs inside resource pools are not skipped (the flag is false).
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws Exception {
        // TYPE.valueOf throws IllegalArgumentException for a name that is not a TYPE constant.
        // Valid types without a case below throw FeatureNotSupportedException.
        TYPE sourceNodeType = TYPE.valueOf(type);
        InventoryNode rootNode;
        // Each case loads the container, builds a node for it, and appends one child per VM. Only
        // the children are returned, so the container node is discarded.
        switch (sourceNodeType) {
            case VMWARE_CLUSTER:
                Cluster cluster = gr.get(Cluster.class, id);
                rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
                Collection<VirtualMachine> vms = virtualMachineService.getByCluster(cluster, false, VirtualMachine.VM_TYPE_FILTER.ALL);
                appendTo(rootNode, vms);
                break;
            case VMWARE_ESX:
                EsxHost esxHost = gr.get(EsxHost.class, id);
                rootNode = inventoryNodeService.createWithChildren(esxHost, new ArrayList<>(5));
                vms = virtualMachineService.getByEsxHost(esxHost, false, VirtualMachine.VM_TYPE_FILTER.ALL);
                appendTo(rootNode, vms);
                break;
            case VMWARE_RESOURCE_POOL:
                ResourcePool resourcePool = gr.get(ResourcePool.class, id);
                rootNode = inventoryNodeService.createWithChildren(resourcePool, new ArrayList<>(5));
                vms = virtualMachineService.getByResourcePool(resourcePool);
                appendTo(rootNode, vms);
                break;
            case VMWARE_DISCOVERY_ITEM:
                VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, id);
                rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                vms = virtualMachineService.getAllVmByDi(di);
                appendTo(rootNode, vms);
                break;
            case VMWARE_DATACENTER:
                Datacenter dc = gr.get(Datacenter.class, id);
                rootNode = inventoryNodeService.createWithChildren(dc, new ArrayList<>(5));
                vms = virtualMachineService.getAllVmByDatacenter(dc);
                appendTo(rootNode, vms);
                break;
            case VMWARE_FOLDER:
                Folder folder = gr.get(Folder.class, id);
                rootNode = inventoryNodeService.createWithChildren(folder, new ArrayList<>(5));
                vms = virtualMachineService.getAllVmByFolder(folder);
                appendTo(rootNode, vms);
                break;
            case VMWARE_VC:
                VirtualCenter virtualCenter = gr.get(VirtualCenter.class, id);
                rootNode = inventoryNodeService.createWithChildren(virtualCenter, new ArrayList<>());
                vms = virtualMachineService.getAllVmByVirtualCenter(virtualCenter);
                appendTo(rootNode, vms);
                break;
            // For a single VM, the holder node is a bare InventoryNodeImpl and the result is a
            // one-element list with that VM's node.
            case VM:
                rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
                VirtualMachine virtualMachine = gr.get(VirtualMachine.class, id);
                appendTo(rootNode, CollectionUtils.arl(virtualMachine));
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        // Falls back to an empty list when the node has no children list, so callers never receive
        // null.
        return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
    }

    /**
     * Builds a node for the entity (id, type) and attaches its direct children of each kind that
     * canInclude allows for includeTypes and excludeTypes. If the id is invalid and the type is
     * not the artificial container, it instead lists every entity of each included type.
     */
    @Override
    protected InventoryNode listChildren(Long id,
                                         String type,
                                         @N Set<String> includeTypes,
                                         @N Set<String> excludeTypes,
                                         @N List<String> selectedItems,
                                         @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;

        // An artificial container type enters the typed branch even without a valid id.
        if (ValidationUtils.isValidId(id) || isArtificialFolder(type)) {
            TYPE sourceNodeType = TYPE.valueOf(type);
            // Read once and reused by every VM lookup below, so a template exclusion filter
            // applies to clusters and ESX hosts alike.
            boolean excludeVmTemplate = isExcludeVmTemplate(additionalFilters);
            switch (sourceNodeType) {
                case VMWARE_CLUSTER:
                    Cluster cluster = gr.get(Cluster.class, id);
                    rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));

                    // Get ESX Host
                    if (canInclude(TYPE.VMWARE_ESX, includeTypes, excludeTypes)) {
                        // Hosts inside a cluster are always flagged with setNoChildren, so no host
                        // under a cluster is marked as expandable in this listing.
                        Collection<EsxHost> esxHosts = esxHostService.getClusterContents(cluster);
                        for (EsxHost host : esxHosts) {
                            InventoryNode node = inventoryNodeService.create(host);
                            node.setNoChildren();
                            rootNode.addChild(node);
                        }
                    }

                    // Get Resource Pool
                    if (canInclude(TYPE.VMWARE_RESOURCE_POOL, includeTypes, excludeTypes)) {
                        Collection<ResourcePool> pools = resourcePoolService.getClusterContents(cluster);
                        for (ResourcePool pool : pools) {
                            InventoryNode node = inventoryNodeService.create(pool);
                            // A pool is flagged as childless only when it has neither sub-pools
                            // nor VMs. This costs two service queries per pool.
                            if (resourcePoolService.getResourcePoolContents(pool).size() == 0 &&
                                    virtualMachineService.getByResourcePool(pool).size() == 0) {
                                node.setNoChildren();
                            }
                            rootNode.addChild(node);
                        }
                    }

                    // Get VMs
                    if (canInclude(TYPE.VM, includeTypes, excludeTypes)) {
                        // Pool members are skipped unless includeTypes names VM explicitly. With a
                        // null includeTypes, VMs sitting in resource pools are left out here and
                        // appear under their pools instead.
                        boolean skipResourcePoolMembers = includeTypes == null || !includeTypes.contains(TYPE.VM.getTypeName());
                        // excludeVmTemplate selects the VM-only filter. Otherwise templates are
                        // returned as well, through the ALL filter.
                        Collection<VirtualMachine> vms = virtualMachineService.getByCluster(cluster, skipResourcePoolMembers,
                                excludeVmTemplate ? VirtualMachine.VM_TYPE_FILTER.VM : VirtualMachine.VM_TYPE_FILTER.ALL);
                        appendTo(rootNode, vms);
                    }

                    // Get Networks
                    if (canInclude(TYPE.VMWARE_NETWORK, includeTypes, excludeTypes)) {
                        List<Network> networks = clusterService.getNetworks(cluster);
                        appendTo(rootNode, networks);
                    }

                    // Get Datastores
                    if (canInclude(TYPE.VMWARE_DATASTORE, includeTypes, excludeTypes)) {
                        List<Datastore> datastores = clusterService.getDatastores(cluster);
                        appendTo(rootNode, datastores);
                    }

                    // Get Datastore Clusters
                    if (canInclude(TYPE.VMWARE_DATASTORE_CLUSTER, includeTypes, excludeTypes)) {
                        // Datastore clusters are not queried directly. They are derived from the
                        // cluster's datastores and deduplicated by extractDatastoreClusters.
                        List<Datastore> datastores = clusterService.getDatastores(cluster);
                        appendTo(rootNode, extractDatastoreClusters(datastores));
                    }
                    break;
                case VMWARE_ESX:
                    EsxHost esxHost = gr.get(EsxHost.class, id);
                    rootNode = inventoryNodeService.createWithChildren(esxHost, new ArrayList<>(5));
                    // A host with no cluster is standalone, so its resource pools and VMs are
                    // listed under it. A clustered host lists only its VMs, because its pools are
                    // shown under the cluster.
                    if (esxHost.getCluster() == null) {
                        // For Standalone ESX

                        // Get Resource Pools
                        if (canInclude(TYPE.VMWARE_RESOURCE_POOL, includeTypes, excludeTypes)) {
                            Collection<ResourcePool> pools = resourcePoolService.getEsxHostContents(esxHost);
                            for (ResourcePool pool : pools) {
                                InventoryNode node = inventoryNodeService.create(pool);
                                if (resourcePoolService.getResourcePoolContents(pool).size() == 0 &&
                                        virtualMachineService.getByResourcePool(pool).size() == 0) {
                                    node.setNoChildren();
                                }
                                rootNode.addChild(node);
                            }
                        }

                        // Get VMs
                        if (canInclude(TYPE.VM, includeTypes, excludeTypes)) {
                            // As with clusters, VMs in resource pools are skipped here unless
                            // includeTypes names VM explicitly.
                            boolean skipResourcePoolMembers = includeTypes == null || !includeTypes.contains(TYPE.VM.getTypeName());
                            Collection<VirtualMachine> vms = virtualMachineService.getByEsxHost(esxHost, skipResourcePoolMembers,
                                    excludeVmTemplate ? VirtualMachine.VM_TYPE_FILTER.VM : VirtualMachine.VM_TYPE_FILTER.ALL);
                            appendTo(rootNode, vms);
                        }
                    } else {
                        // For ESX that belongs to a Cluster

                        // Get VMs
                        if (canInclude(TYPE.VM, includeTypes, excludeTypes)) {
                            // For a clustered host, every VM on the host is returned, pool members
                            // included, because the skip flag is false.
                            Collection<VirtualMachine> vms = virtualMachineService.getByEsxHost(esxHost, false,
                                    excludeVmTemplate ? VirtualMachine.VM_TYPE_FILTER.VM : VirtualMachine.VM_TYPE_FILTER.ALL);
                            appendTo(rootNode, vms);
                        }
                    }

                    // Get Networks
                    if (canInclude(TYPE.VMWARE_NETWORK, includeTypes, excludeTypes)) {
                        appendTo(rootNode, esxHost.getNetworks());
                    }

                    // Get Datastores
                    if (canInclude(TYPE.VMWARE_DATASTORE, includeTypes, excludeTypes)) {
                        appendTo(rootNode, esxHost.getDatastores());
                    }

                    // Get Datastore Clusters
                    if (canInclude(TYPE.VMWARE_DATASTORE_CLUSTER, includeTypes, excludeTypes)) {
                        appendTo(rootNode, extractDatastoreClusters(esxHost.getDatastores()));
                    }
                    break;
                case VMWARE_RESOURCE_POOL:
                    ResourcePool resourcePool = gr.get(ResourcePool.class, id);
                    rootNode = inventoryNodeService.createWithChildren(resourcePool, new ArrayList<>(5));

                    // Get Resource Pools
                    if (canInclude(TYPE.VMWARE_RESOURCE_POOL, includeTypes, excludeTypes)) {
                        // Only direct sub-pools are listed. Each one gets the same leaf check used
                        // for cluster and standalone host pools.
                        Collection<ResourcePool> pools = resourcePoolService.getResourcePoolContents(resourcePool);
                        for (ResourcePool pool : pools) {
                            InventoryNode node = inventoryNodeService.create(pool);
                            if (resourcePoolService.getResourcePoolContents(pool).size() == 0 &&
                                    virtualMachineService.getByResourcePool(pool).size() == 0) {
                                node.setNoChildren();
                            }
                            rootNode.addChild(node);
                        }
                    }

                    // Get VMs
                    if (canInclude(TYPE.VM, includeTypes, excludeTypes)) {
                        // VMs of a pool ignore the template exclusion filter, unlike the cluster
                        // and host lookups.
                        Collection<VirtualMachine> vms = virtualMachineService.getByResourcePool(resourcePool);
                        appendTo(rootNode, vms);
                    }

                    // Get Networks
                    if (canInclude(TYPE.VMWARE_NETWORK, includeTypes, excludeTypes)) {
                        // Pools have no networks of their own, so the networks come from the
                        // nearest ancestor that is not a pool. That ancestor must be a Cluster or
                        // an EsxHost; any other type fails the cast.
                        Hierarchical parent = resourcePool.getFirstNonResourcePoolParent();
                        List<Network> networks = (parent instanceof Cluster) ? clusterService.getNetworks((Cluster) parent) :
                                ((EsxHost) parent).getNetworks();
                        appendTo(rootNode, networks);
                    }

                    // Get Datastores
                    if (canInclude(TYPE.VMWARE_DATASTORE, includeTypes, excludeTypes)) {
                        List<Datastore> datastores = resourcePoolService.getDatastores(resourcePool);
                        appendTo(rootNode, datastores);
                    }
                    // Get Datastore Clusters
                    if (canInclude(TYPE.VMWARE_DATASTORE_CLUSTER, includeTypes, excludeTypes)) {
                        List<Datastore> datastores = resourcePoolService.getDatastores(resourcePool);
                        appendTo(rootNode, extractDatastoreClusters(datastores));
                    }
                    break;
                case VMWARE_DISCOVERY_ITEM:
                case VMWARE_DATACENTER:
                case VMWARE_FOLDER:
                case VMWARE_VC:
                case VMWARE_DATASTORE_DC_CONTAINER:
                    // Each child kind starts as an empty collection. Kinds that the chosen branch
                    // does not gather add nothing when the appends after the branches run.
                    Collection<Folder> folders = Collections.emptyList();
                    Collection<EsxHost> esxHosts = Collections.emptyList();
                    Collection<Cluster> clusters = Collections.emptyList();
                    Collection<Datacenter> datacenters = Collections.emptyList();
                    VmwareNodeDto dcFolder = null;
                    if (TYPE.VMWARE_DISCOVERY_ITEM.equals(type)) {
                        VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, id);
                        rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));

                        // Get VC - DIs can have only 1 VCs
                        if (canInclude(TYPE.VMWARE_VC, includeTypes, excludeTypes)) {
                            VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
                            if (vc != null) {
                                appendTo(rootNode, Collections.singletonList(vc));
                            }
                        }

                        // Get Datacenters
                        if (canInclude(TYPE.VMWARE_DATACENTER, includeTypes, excludeTypes)) {
                            datacenters = datacenterService.getWithDiscoveryItem(di);
                        }
                    } else if (TYPE.VMWARE_DATACENTER.equals(type)) {
                        Datacenter dc = gr.get(Datacenter.class, id);
                        rootNode = inventoryNodeService.createWithChildren(dc, new ArrayList<>(5));

                        // Get Folders
                        if (canInclude(TYPE.VMWARE_FOLDER, includeTypes, excludeTypes)) {
                            folders = folderService.getTopLevel(dc);
                            // Only a datacenter's top-level folders are filtered by folder kind.
                            // Datacenter, VM or host folders are dropped when their
                            // excluded-folder name appears in excludeTypes.
                            excludeFolders(folders, excludeTypes);
                        }

                        // Get ESXs
                        if (canInclude(TYPE.VMWARE_ESX, includeTypes, excludeTypes)) {
                            esxHosts = esxHostService.getTopLevel(dc);
                        }

                        // Get Clusters
                        if (canInclude(TYPE.VMWARE_CLUSTER, includeTypes, excludeTypes)) {
                            clusters = clusterService.getTopLevel(dc);
                        }

                        // Get VMs
                        if (canInclude(TYPE.VM, includeTypes, excludeTypes)) {
                            Collection<VirtualMachine> vms = virtualMachineService.getByDatacenter(dc);
                            appendTo(rootNode, vms);
                        }

                        // Get Networks
                        if (canInclude(TYPE.VMWARE_NETWORK, includeTypes, excludeTypes)) {
                            Collection<Network> networks = networkService.getTopLevel(dc);
                            appendTo(rootNode, networks);
                        }

                        // The datastore container is added only when includeTypes asks for it by
                        // name. A null or empty includeTypes therefore never adds it, even when
                        // canInclude would allow it.
                        if (includeTypes != null && !includeTypes.isEmpty() &&
                                includeTypes.contains(TYPE.VMWARE_DATASTORE_DC_CONTAINER.getTypeName()) &&
                                canInclude(TYPE.VMWARE_DATASTORE_DC_CONTAINER, includeTypes, excludeTypes)) {
                            dcFolder = monitoringVirtualEnvironmentViewCollector.create(dc);
                        }
                    } else if (TYPE.VMWARE_FOLDER.equals(type)) {
                        Folder folder = gr.get(Folder.class, id);
                        rootNode = inventoryNodeService.createWithChildren(folder, new ArrayList<>(5));

                        // Get Folders
                        if (canInclude(TYPE.VMWARE_FOLDER, includeTypes, excludeTypes)) {
                            folders = folderService.getFolderContents(folder);
                        }

                        // Get ESXs
                        if (canInclude(TYPE.VMWARE_ESX, includeTypes, excludeTypes)) {
                            esxHosts = esxHostService.getFolderContents(folder);
                        }

                        // Get Clusters
                        if (canInclude(TYPE.VMWARE_CLUSTER, includeTypes, excludeTypes)) {
                            clusters = clusterService.getFolderContents(folder);
                        }

                        // Get Datacenters
                        if (canInclude(TYPE.VMWARE_DATACENTER, includeTypes, excludeTypes)) {
                            datacenters = datacenterService.getFolderContents(folder);
                        }

                        // Get VMs
                        if (canInclude(TYPE.VM, includeTypes, excludeTypes)) {
                            Collection<VirtualMachine> vms = virtualMachineService.getByFolder(folder);
                            appendTo(rootNode, vms);
                        }
                    } else if (TYPE.VMWARE_VC.equals(type)) {
                        VirtualCenter vc = gr.get(VirtualCenter.class, id);
                        rootNode = inventoryNodeService.createWithChildren(vc, new ArrayList<>(5));

                        // Get Folders
                        if (canInclude(TYPE.VMWARE_FOLDER, includeTypes, excludeTypes)) {
                            folders = folderService.getTopLevel(vc);
                        }

                        // Get Datacenters
                        if (canInclude(TYPE.VMWARE_DATACENTER, includeTypes, excludeTypes)) {
                            datacenters = datacenterService.getTopLevel(vc);
                        }
                    } else if (TYPE.VMWARE_DATASTORE_DC_CONTAINER.equals(type)) {
                        if (!ValidationUtils.isValidId(id)) {
                            List<Datacenter> dcs = gr.getMultipleByAttribute(
                                    Datacenter.class,
                                    null,
                                    "virtualCenter",
                                    null);
                            rootNode = monitoringVirtualEnvironmentViewCollector.buildHaDclist(dcs);
                        } else {
                            Datacenter dc = gr.get(Datacenter.class, id);
                            rootNode = monitoringVirtualEnvironmentViewCollector.list(dc);
                        }
                    } else {
                        throw new FeatureNotSupportedException();
                    }

                    // The gathered kinds are appended in a fixed order: folders, datacenters,
                    // clusters, then hosts. VMs and networks were appended earlier, inside the
                    // branches.
                    appendTo(rootNode, folders);
                    appendTo(rootNode, datacenters);
                    appendTo(rootNode, clusters);
                    appendTo(rootNode, esxHosts);

                    // The datastore container node, when built, is added last and only under a
                    // datacenter.
                    if (dcFolder != null && TYPE.VMWARE_DATACENTER.equals(type)) {
                        rootNode.addChild(dcFolder);
                    }

                    break;
                case VM:
                    VirtualMachine vm = gr.get(VirtualMachine.class, id);
                    rootNode = inventoryNodeService.createWithChildren(vm, new ArrayList<>(5));

                    // Get Savepoints
                    if (canInclude(ResourceConstants.TYPE.SAVEPOINT, includeTypes, excludeTypes)) {
                        appendTo(rootNode, vm.getSavepoints());
                    }

                    // Get Virtual Disks
                    if (canInclude(ResourceConstants.TYPE.VDISK, includeTypes, excludeTypes)) {
                        appendTo(rootNode, vm.getVirtualDisks());
                    }

                    // Get Virtual NICs
                    if (canInclude(ResourceConstants.TYPE.VNIC, includeTypes, excludeTypes)) {
                        appendTo(rootNode, vm.getVirtualNics());
                    }
                    break;
                case VMWARE_DATASTORE_CLUSTER:
                    DatastoreCluster dsc = gr.get(DatastoreCluster.class, id);
                    rootNode = inventoryNodeService.createWithChildren(dsc, new ArrayList<>(5));

                    // Get Datastores
                    if (canInclude(TYPE.VMWARE_DATASTORE, includeTypes, excludeTypes)) {
                        // A datastore cluster's only children are its member datastores, so
                        // excluding the datastore type leaves it empty.
                        List<Datastore> datastores = datastoreClusterService.getDatastores(dsc);
                        appendTo(rootNode, datastores);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        } else {
            // The id-less path returns a holder node with a flat list. Each included type adds
            // every entity of that type, sorted by name. A null includeTypes iterates an empty set
            // and returns a holder with no children.
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            // No valid id: list all items of each requested type
            for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                // An included type name that is not a TYPE constant makes valueOf throw. A
                // constant with no case below throws FeatureNotSupportedException.
                TYPE targetType = TYPE.valueOf(requestedType);
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                switch (targetType) {
                    case VMWARE_CLUSTER:
                    case VMWARE_ESX:
                    case VMWARE_RESOURCE_POOL:
                    case VMWARE_DISCOVERY_ITEM:
                    case VMWARE_DATACENTER:
                    case VMWARE_FOLDER:
                    case VMWARE_VC:
                    case VM:
                    case VMWARE_NETWORK:
                    case VMWARE_DATASTORE:
                    case VMWARE_DATASTORE_CLUSTER:
                    case VMWARE_VDISK:
                    case VMWARE_VNIC:
                    case VMWARE_TAG:
                        // The entity class is resolved from the type name's TypeInfo, so the same
                        // call covers all fourteen types.
                        List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
            }
        }

        // Every path, including the id-less listing, passes the children through
        // sortContainerNodes before the node is returned.
        InventoryCollectContext.sortContainerNodes(rootNode.getChildren());

        return rootNode;
    }

    /**
     * Removes folders from the given collection itself, so the caller's collection is changed. A
     * null collection is ignored.
     */
    private void excludeFolders(Collection<Folder> folders, Set<String> excludeTypes) {
        if (folders != null) {
            folders.removeIf(folder -> {
                String type;
                // Each folder kind maps to an excluded-folder name that callers put into
                // excludeTypes. For example, a host folder is removed when excludeTypes contains
                // the HOST_FOLDER name.
                switch (folder.getType()) {
                    case DATACENTER:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.DATACENTER_FOLDER.name();
                        break;
                    case VM:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name();
                        break;
                    case HOST:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.HOST_FOLDER.name();
                        break;
                    default:
                        // Any other folder kind throws, even when excludeTypes is null and nothing
                        // would have been removed.
                        throw new FeatureNotSupportedException("folder type not supported: " + folder.getType());
                }
                return excludeTypes != null && excludeTypes.contains(type);
            });
        }
    }

    /**
     * Supplies the parent used for each item when the framework places items in a tree. The rule
     * depends on the view type and on whether discovery items should appear.
     */
    @Override
    protected CustomHierarchicalProvider getCustomHierarchicalProvider(INVENTORY_VIEW_TYPE viewType, boolean considerDiscoverItem) {
        return item -> {
            // In the plain VMs-and-templates view, a VM hangs under its folder, or under its
            // datacenter if it has no folder, instead of under its host or pool.
            if (viewType == INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES && item instanceof VirtualMachine) {
                VirtualMachine vm = (VirtualMachine) item;

                return vm.getFolder() != null ? vm.getFolder() : vm.getDatacenter();
            } else {
                Hierarchical parent = item.getParent();
                // A standalone datacenter and a discovery item are returned as parents only when
                // considerDiscoverItem is true. Otherwise the provider returns null for the item's
                // parent.
                if (parent instanceof Datacenter && (((Datacenter) parent).isStandalone())) {
                    return considerDiscoverItem ? parent : null;
                }
                if (parent instanceof VmwareDiscoveryItem) {
                    return considerDiscoverItem ? parent : null;
                }

                return parent;
            }
        };
    }

    /**
     * Collects the distinct datastore clusters of the given datastores and skips datastores that
     * have none. For example, datastores in clusters 7, 7 and none give one cluster, 7. Null or
     * empty input gives an empty list.
     */
    private List<DatastoreCluster> extractDatastoreClusters(List<Datastore> datastores) {
        if (datastores == null || datastores.isEmpty()) {
            return Collections.emptyList();
        } else {
            // Keyed by cluster id, so duplicates collapse. HashMap iteration gives no particular
            // order to the returned list.
            Map<Long, DatastoreCluster> datastoreClusters = new HashMap<>();
            for (Datastore datastore : datastores) {
                DatastoreCluster dsc = datastore.getDatastoreCluster();
                if (dsc != null && !datastoreClusters.containsKey(dsc.getId())) {
                    datastoreClusters.put(dsc.getId(), dsc);
                }
            }

            return new ArrayList<>(datastoreClusters.values());
        }
    }

    /**
     * Creates one child node per item, in the collection's iteration order, through
     * inventoryNodeService. Failures in node creation propagate as InventoryNodeFactoryException.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    /**
     * Builds the synthetic root for the tenant inventory tree. It always gets identifier 1, a vid
     * of the VMWARE_INFRASTRUCTURE virtual-node name with "-1" appended, the VC hypervisor type,
     * and a localized name.
     */
    private VmwareNodeDto createRootNodeInfrastructure() {
        VmwareNodeDto defaultNodeDto = new VmwareInfrastructureNodeDto();
        defaultNodeDto.setIdentifier(1L);
        defaultNodeDto.setVid(ApiConstants.VIRTUAL_NODE.VMWARE_INFRASTRUCTURE.name() + "-1");
        defaultNodeDto.setHvType(ApiConstants.VMWARE_TYPE.VMWARE_VC.toString());
        defaultNodeDto.setName(Lang.get("services.mt.inventory.vmware.root.node"));

        // Marked accessible, so the root is reachable regardless of the permissions on its
        // children.
        defaultNodeDto.setAccessible(true);
        return defaultNodeDto;
    }


    /**
     * Only the VM and ESX monitoring report views are listed by the report collector. Every other
     * view, including a null view type, goes to the inherited list.
     */
    @Override
    @Transactional(readOnly = true)
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        try {
            if (request.getViewType() != null) {
                if (request.getViewType().equals(INVENTORY_VIEW_TYPE.MONITORING_REPORT_INVENTORY_VM) ||
                        request.getViewType().equals(INVENTORY_VIEW_TYPE.MONITORING_REPORT_INVENTORY_VMWARE_ESX)) {
                    return monitoringReportViewCollector.list(request);
                }
            }
            return super.list(request);
        } catch (Throwable t) {
            // Failures from either path are rethrown as InventoryCollectorException, as in collect
            // and search.
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The datastore container is the only artificial type, and isArtificialFolder uses the same
     * constant to let listChildren accept it without a valid id.
     */
    @Override
    public Collection<? extends HasTypeId> getListArtificialTypes() {
        return CollectionUtils.arl(TYPE.VMWARE_DATASTORE_DC_CONTAINER);
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return VmwareDiscoveryItem.class;
    }

    /**
     * The caller picks T, so the cast is unchecked. A discovery item that is not a
     * VmwareDiscoveryItem fails the cast with ClassCastException.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        return (T) toDto((VmwareDiscoveryItem) discoveryItem);
    }

    /**
     * Copies the VMware connection details (host, username, port and proxy transporter vid) from
     * the discovery DTO into the inventory DTO, then fills the shared fields through
     * convertCommonData.
     */
    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {

        VmwareDiscoveryItemDto vmwareDIDto = (VmwareDiscoveryItemDto) discoveryItem;

        dto.setHost(vmwareDIDto.getHost())
                .setUsername(vmwareDIDto.getUsername())
                .setPort(vmwareDIDto.getPort())
                .setProxyTransporterVid(vmwareDIDto.getProxyTransporterVid());
        convertCommonData(vmwareDIDto, dto);
    }

    /**
     * Builds the DTO from the entity's fields, its lock state, its optional alert and the counts
     * from collectStatsFor. Each call queries the lock service and runs the statistics lookups.
     */
    private VmwareDiscoveryItemDto toDto(VmwareDiscoveryItem di) throws InventoryCollectorException {
        boolean locked = lockService.isLocked(di);
        // State, status and change status are converted into API enums through DtoHelperService.
        // getStateInfo must be non-null, because several fields read from it.
        VmwareDiscoveryItemDto dto = (VmwareDiscoveryItemDto) new VmwareDiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setMasterVid(di.getMasterTenantVid())
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setConfirmToProceed(di.getConfirmToProceed())
                .setConfirmed(di.getConfirmed())
                .setWasDiscoveredOnce(!di.getStateInfo().getChangeStatus().createIsPending())
                .setWasEdited(di.getStateInfo().getChangeStatus().changeIsPending())
                .setProgress(di.getStateInfo().getProgress());

        dto.setHost(di.getHost())
                .setUsername(di.getUsername())
                .setPort(di.getPort())
                .setProxyTransporter(di.getProxyTransporterVid());

        // Alert fields are set only when an alert exists. Otherwise they keep the DTO's defaults.
        Alert alert = di.getStateInfo().getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        // collect statistics
        DiscoveryItemStatsHolder statsHolder = collectStatsFor(di);
        dto.setTargetVid(statsHolder.getTargetVid())
                .setHostCount(statsHolder.getHostCount())
                .setVmCount(statsHolder.getVmCount());
        // The template count is set separately because it is not part of the chained setters
        // above.
        dto.setVmTemplateCount(statsHolder.getVmTemplateCount());


        return dto;
    }

    /**
     * Sums VMs and templates over the hosts of the item's virtual center. With no virtual center,
     * it uses the hosts of the first datacenter, if there is one. For example, hosts counting (3
     * VMs, 1 template) and (5, 0) give a VM count of 8 and a template count of 1.
     */
    private DiscoveryItemStatsHolder collectStatsFor(VmwareDiscoveryItem di) throws InventoryCollectorException {
        try {
            DiscoveryItemStatsHolder response = new DiscoveryItemStatsHolder();
            VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
            int totalVm = 0;
            int totalTemplateVm = 0;
            int totalHost = 0;
            Collection<EsxHost> hosts = Collections.emptyList();
            // The target vid points at the virtual center when one exists. Otherwise it points at
            // the first host of the first datacenter, and it stays unset when there are no hosts.
            if (vc != null) {
                hosts = esxHostService.getByVc(vc);
                response.setTargetVid(InventoryTypeService.toVid(vc));
            } else {
                List<Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);
                if (!datacenters.isEmpty()) {
                    Datacenter dc = datacenters.get(0);
                    hosts = esxHostService.getByDatacenter(dc);
                    if (hosts.size() > 0) {
                        response.setTargetVid(InventoryTypeService.toVid(hosts.iterator().next()));
                    }
                }
            }
            totalHost = hosts.size();
            for (EsxHost host : hosts) {
                // countByEsxHost returns VMs as the first value and templates as the second. They
                // are summed separately across hosts.
                Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(host, false);
                totalVm += countResult.getOne();
                totalTemplateVm += countResult.getTwo();
            }
            // The host count is null when there is no virtual center, even if datacenter hosts
            // were counted. VM and template counts are always set, with zero when there are no
            // hosts.
            response
                    .setHostCount(vc == null ? null : totalHost)
                    .setVmCount(totalVm)
                    .setVmTemplateCount(totalTemplateVm);

            return response;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The first filter whose name matches the VM template filter constant, ignoring case, decides
     * the result. Its value goes through Boolean.parseBoolean, so "TRUE" gives true and "yes"
     * gives false. With no matching filter, or with null or empty filters, the result is false.
     */
    private boolean isExcludeVmTemplate(@N List<DataFilterCriterion> additionalFilters) {
        boolean excludeVmTemplate = false;
        if (additionalFilters != null && !additionalFilters.isEmpty()) {
            for (DataFilterCriterion additionalFilter : additionalFilters) {
                if (VirtualMachine.VM_TYPE_FILTER.VM_TEMPLATE.toString().equalsIgnoreCase(additionalFilter.getName())) {
                    excludeVmTemplate = Boolean.parseBoolean(additionalFilter.getValue());
                    break;
                }
            }
        }
        return excludeVmTemplate;
    }

    /**
     * Compares the type name with the container constant's value. Only the datastore container
     * counts as artificial.
     */
    private boolean isArtificialFolder(String type) {
        return VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER.getValue().equals(type);
    }
}
