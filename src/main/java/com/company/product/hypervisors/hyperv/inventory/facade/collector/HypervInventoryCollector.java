/*
 * Builds the Hyper-V inventory trees that the inventory facade returns, and turns Hyper-V
 * discovery items into DTOs. The public entry points (collect, search, getVirtualMachines) choose
 * a root or a view type and delegate to listChildren, collectVirtualEnvironmentView or
 * collectNetworksTreeView. These build trees of InventoryNode objects from clusters, hosts, VMs
 * and networks returned by the cluster, host, VM and network services. The two view builders share
 * one pattern: they register containers in an InventoryCollectContext first, then hang leaf nodes
 * under the nodes the context hands back. Every failure, including an unsupported type or view,
 * reaches the caller as an InventoryCollectorException.
 */
package com.company.product.hypervisors.hyperv.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.HypervInfrastructureNodeDto;
import com.company.product.api.hypervisors.hyperv.inventory.model.HypervNodeDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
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
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HypervInventoryCollector extends AbstractInventoryCollector {
    @Autowired
    private HostService hostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private LockService lockService;

    //child types left out when a host is the requested root
    private static final Set<String> EXCLUDED_STANDALONE_HOST_ITEMS = CollectionUtils.set(HypervConstants.TYPE.HYPERV_NETWORK.getTypeName(), HypervConstants.TYPE.HYPERV_PATH.getTypeName());

    /**
     * Lists the view types that collect and search accept for this hypervisor; the tenant tree
     * view is served by wrapping the virtual environment view, see collect.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(
                ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_VIRTUAL_ENVIRONMENT,
                ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_VIRTUAL_ENVIRONMENT_LU,
                ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_NETWORKS_TREE,
                ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE);
    }

    /**
     * Lists the object types that can be listed through this collector; listChildren also accepts
     * some types that are not in this list when no valid id is given.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(
                HypervConstants.TYPE.HYPERV_VM,
                HypervConstants.TYPE.HYPERV_HOST,
                HypervConstants.TYPE.HYPERV_NETWORK,
                HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM);
    }

    /**
     * Read-only transaction that is never marked for rollback, whatever is thrown; the catch block
     * wraps every Throwable, so callers only ever see InventoryCollectorException.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                // The root vid is split into a type name (getOne) and a numeric id (getTwo), and
                // the type name alone picks the branch below.
                Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                if (HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.equals(rootNodeInfo.getOne()) || HypervConstants.TYPE.HYPERV_CLUSTER.equals(rootNodeInfo.getOne())) {
                    // A discovery item or cluster root yields the virtual environment view below
                    // that object; the root's own node is not in the returned list, only what sits
                    // under it.
                    Identifiable root = InventoryUtils.get(gr, rootNodeInfo);
                    return collectVirtualEnvironmentView(root, null, request.getViewType());
                }
                if (HypervConstants.TYPE.HYPERV_HOST.equals(rootNodeInfo.getOne())) {
                    // A host root is expanded one level through listChildren, with the excluded
                    // types from the field above, so the result holds the host's VMs but none of
                    // its networks.
                    InventoryNode root = listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, EXCLUDED_STANDALONE_HOST_ITEMS, null, request.getAdditionalFilters());
                    return root.getChildren();
                }
                if (HypervConstants.TYPE.HYPERV_NETWORK.equals(rootNodeInfo.getOne())) {
                    return CollectionUtils.arl(listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, request.getAdditionalFilters()));
                }
                // Any other root type, such as a VM, ends here and is reported as an
                // InventoryCollectorException.
                throw new FeatureNotSupportedException();
            } else {
                if (ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_NETWORKS_TREE.equals(request.getViewType())) {
                    return collectNetworksTreeView();
                }
                // The tenant tree puts the whole virtual environment view under one synthetic
                // infrastructure node, so the result always has exactly one element.
                if (ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE.equals(request.getViewType())) {
                    List<InventoryNode> results = new ArrayList<>(1);
                    InventoryNode environmentNode = createRootNodeInfrastructure();
                    // The view type is forced to the full virtual environment view, so VMs are
                    // included under their hosts.
                    environmentNode.setChildren(collectVirtualEnvironmentView(null, null, ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_VIRTUAL_ENVIRONMENT));
                    results.add(environmentNode);
                    return results;
                }
                return collectVirtualEnvironmentView(null, null, request.getViewType());
            }
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * A search is always the rootless virtual environment view with the request filter applied, so
     * matching clusters, hosts and (outside the LU view) VMs come back together.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            return collectVirtualEnvironmentView(null, request.getFilter(), request.getViewType());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // An unknown type name makes valueOf throw IllegalArgumentException here, before the try
        // block, so it is not wrapped in InventoryCollectorException.
        HypervConstants.TYPE sourceNodeType = HypervConstants.TYPE.valueOf(type);
        try {
            InventoryNode rootNode;

            switch (sourceNodeType) {
                case HYPERV_DISCOVERY_ITEM:
                    HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, id);
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<InventoryNode>(5));
                    List<VirtualMachine> vms = virtualMachineService.getAllVmByDiscoveryItem(di);
                    appendTo(rootNode, vms);
                    break;
                case HYPERV_VM:
                    // A VM has no container node, so an anonymous root is used and the result is a
                    // one-element list holding that VM's node.
                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                    VirtualMachine vm = gr.get(VirtualMachine.class, id);
                    appendTo(rootNode, CollectionUtils.arl(vm));
                    break;
                case HYPERV_HOST:
                    HypervHost host = gr.get(HypervHost.class, id);
                    rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<InventoryNode>(5));
                    vms = virtualMachineService.getByHost(host, null);
                    appendTo(rootNode, vms);
                    break;
                case HYPERV_CLUSTER:
                    HypervCluster cluster = gr.get(HypervCluster.class, id);
                    rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<InventoryNode>(5));
                    vms = virtualMachineService.getAllVmByCluster(cluster);
                    appendTo(rootNode, vms);
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }

            // The children list is returned directly rather than copied, and an empty list stands
            // in for a missing one.
            return rootNode.getChildren() == null ? Collections.<InventoryNode>emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Returns a node for the given object with its direct children, or, without a valid id, an
     * anonymous node that holds every instance of each requested type. Include and exclude sets
     * are applied per child type through canInclude, so a null set does not filter that side.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes, @N List<String> selectedItems,
            @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;

        // Without a valid id the listing is type based: for includeTypes {HYPERV_HOST, HYPERV_VM}
        // the root gets all hosts followed by all VMs, each group sorted by name. A null
        // includeTypes gives a root with an empty child list.
        if (!ValidationUtils.isValidId(id)) {
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));

            for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                // valueOf throws IllegalArgumentException for names that are not constants of the
                // Hyper-V type enum, so such a name stops the whole listing instead of being
                // skipped.
                HypervConstants.TYPE targetType = HypervConstants.TYPE.valueOf(requestedType);
                if (targetType == null) {
                    continue;
                }
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                // Only the cases listed here are listed by type; any other enum constant fails the
                // request.
                switch (targetType) {
                    case HYPERV_DISCOVERY_ITEM:
                    case HYPERV_VM:
                    case HYPERV_HOST:
                    case HYPERV_CLUSTER:
                    case HYPERV_DISK:
                    case HYPERV_NIC:
                    case HYPERV_NETWORK:
                        // The concrete entity class comes from the registered type info for the
                        // requested type name.
                        List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        continue;
                    default:
                        throw new FeatureNotSupportedException();
                }
            }
        } else {
            HypervConstants.TYPE sourceNodeType = HypervConstants.TYPE.valueOf(type);

            switch (sourceNodeType) {
                case HYPERV_DISCOVERY_ITEM:
                    HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, id);
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<InventoryNode>(5));
                    // A discovery item has at most one cluster; it is appended before the hosts
                    // attached directly to the item, so clusters come first in the child list.
                    if (canInclude(HypervConstants.TYPE.HYPERV_CLUSTER, includeTypes, excludeTypes)) {
                        HypervCluster diCluster = clusterService.getByDiscoveryItem(di);
                        if (diCluster != null) {
                            appendTo(rootNode, CollectionUtils.arl(diCluster));
                        }
                    }
                    if (canInclude(HypervConstants.TYPE.HYPERV_HOST, includeTypes, excludeTypes)) {
                        appendTo(rootNode, hostService.getByDiscoveryItemDirectly(di));
                    }
                    break;
                case HYPERV_VM:
                    VirtualMachine vm = gr.get(VirtualMachine.class, id);
                    rootNode = inventoryNodeService.createWithChildren(vm, new ArrayList<InventoryNode>(5));
                    // VM children are savepoints, then virtual disks, then virtual NICs, in that
                    // order, each gated separately by the include and exclude sets.
                    if (canInclude(ResourceConstants.TYPE.SAVEPOINT, includeTypes, excludeTypes)) {
                        appendTo(rootNode, vm.getSavepoints());
                    }
                    if (canInclude(ResourceConstants.TYPE.VDISK, includeTypes, excludeTypes)) {
                        appendTo(rootNode, vm.getVirtualDisks());
                    }
                    if (canInclude(ResourceConstants.TYPE.VNIC, includeTypes, excludeTypes)) {
                        appendTo(rootNode, vm.getVirtualNics());
                    }
                    break;
                case HYPERV_HOST:
                    HypervHost host = gr.get(HypervHost.class, id);
                    rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<InventoryNode>(5));
                    if (canInclude(HypervConstants.TYPE.HYPERV_VM, includeTypes, excludeTypes)) {
                        // The null second argument is passed through to the VM service unchanged;
                        // collectVirtualEnvironmentView uses the one-argument overload instead.
                        List<VirtualMachine> vms = virtualMachineService.getByHost(host, null);
                        appendTo(rootNode, vms);
                    }
                    if (canInclude(HypervConstants.TYPE.HYPERV_NETWORK, includeTypes, excludeTypes)) {
                        List<Network> networks = networkService.getByHost(host);
                        appendTo(rootNode, networks);
                    }
                    break;
                case HYPERV_CLUSTER:
                    HypervCluster cluster = gr.get(HypervCluster.class, id);
                    rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<InventoryNode>(5));
                    if (canInclude(HypervConstants.TYPE.HYPERV_HOST, includeTypes, excludeTypes)) {
                        appendTo(rootNode, hostService.getByCluster(cluster));
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }

        return rootNode;
    }

    /**
     * Builds the discovery item DTO from the item's own fields, its state info, its lock state and
     * counts taken from its cluster and hosts. The item's state info must be present, because its
     * status, change status and progress are read without a null check.
     */
    private HypervDiscoveryItemDto toDto(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        boolean locked = lockService.isLocked(di);
        StateInfo si = di.getStateInfo();

        HypervDiscoveryItemDto dto = (HypervDiscoveryItemDto) new HypervDiscoveryItemDto()
        .setVid(InventoryTypeService.toVid(di))
        .setMasterVid(di.getMasterTenantVid())
        .setName(di.getName())
        .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
        .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
        .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
        .setPreventModification(di.getPreventModification())
        .setLocked(locked)
        .setConfirmToProceed(di.getConfirmToProceed())
        .setConfirmReason(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON.class, di.getConfirmReason()))
        .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
        .setWasEdited(si.getChangeStatus().changeIsPending())
        .setProgress(si.getProgress());
        dto.setHost(di.getHost())
        .setUsername(di.getUsername())
        .setPort(di.getPort())
        .setType(DtoHelperService.convertTo(ApiConstants.HYPERV_DI_TYPE.class, di.getType()))
        .setSkipHttpsListenerConfig(di.getSkipHttpsListenerConfig())
        .setProxyTransporter(di.getProxyTransporterVid());

        HypervCluster cluster = clusterService.getByDiscoveryItem(di);
        List<HypervHost> hosts = hostService.getByDiscoveryItem(di);

        // Counts the VMs whose host attribute is one of the item's hosts, so VMs of every host
        // found for the item are included in one number.
        int vmCount = gr.getInstanceCount(VirtualMachine.class, null, "host", hosts);

        dto.setVmCount(vmCount)
        .setHostCount(hosts.size())
        .setSubType(di.getType().name())
        .setTargetVid(InventoryTypeService.toVid(cluster != null ? cluster : hosts.isEmpty() ? di : hosts.get(0)));

        Alert alert = si.getAlert();
        // Alert fields are left unset when the state info carries no alert.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
            .setAlertTitle(alert.getTitle())
            .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return HypervDiscoveryItem.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The unchecked casts mean a non-Hyper-V item or a mismatched T fails with
            // ClassCastException, which is wrapped like any other error; an unmatched T can also
            // fail later, at the caller's assignment.
            return (T)toDto((HypervDiscoveryItem)discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Copies the Hyper-V connection fields into the inventory DTO, then lets convertCommonData
     * fill the shared fields; the argument must be a HypervDiscoveryItemDto or the cast fails.
     */
    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        HypervDiscoveryItemDto hypervDIDto = (HypervDiscoveryItemDto)discoveryItem;
        dto.setType(hypervDIDto.getType())
        .setHost(hypervDIDto.getHost())
        .setUsername(hypervDIDto.getUsername())
        .setPort(hypervDIDto.getPort())
        .setSkipHttpsListenerConfig(hypervDIDto.getSkipHttpsListenerConfig())
        .setProxyTransporterVid(hypervDIDto.getProxyTransporterVid());
        convertCommonData(hypervDIDto, dto);
    }

    /**
     * Builds the cluster, host and VM tree, either below a discovery item or cluster, or across
     * all objects with an optional name filter. Returns the top-level children sorted by the
     * context.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            // The LU view stops at clusters and hosts; VMs are added only in the other view types.
            boolean isLuViewMode = ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_VIRTUAL_ENVIRONMENT_LU.equals(viewType);
            boolean isFiltered = (filter != null && !filter.isEmpty());

            // A root and a filter together are rejected, since the filtered branch below always
            // searches globally.
            if (candidateRoot != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }

            InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<InventoryNode>(1));
            // The child list is replaced unconditionally, so a root built by createWithChildren
            // always starts with an empty list here.
            root.setChildren(new ArrayList<InventoryNode>(5));

            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService);

            // clusters stays null when the root is a cluster or a discovery item without a
            // cluster; processNodes skips null, so no cluster node is registered then.
            List<HypervCluster> clusters = null;
            List<HypervHost> hosts;

            if (candidateRoot != null) {
                if (candidateRoot instanceof HypervDiscoveryItem) {
                    HypervCluster cluster = clusterService.getByDiscoveryItem((HypervDiscoveryItem)candidateRoot);
                    if (cluster != null) {
                        clusters = CollectionUtils.arl(cluster);
                        hosts = hostService.getByCluster(cluster);
                    } else {
                        hosts = hostService.getByDiscoveryItemDirectly((HypervDiscoveryItem)candidateRoot);
                    }
                } else if (candidateRoot instanceof HypervCluster) {
                    hosts = hostService.getByCluster((HypervCluster)candidateRoot);
                } else {
                    throw new FeatureNotSupportedException();
                }
            } else {
                // With a filter, clusters and hosts are matched by partial name on their own; a
                // host can appear even when its cluster does not match.
                clusters = loadFilteredIf(HypervCluster.class, filter);
                hosts = loadFilteredIf(HypervHost.class, filter);
            }

            // Containers are registered in the context before any VM is placed, so the VM steps
            // below can find their parent nodes in it.
            processNodes(clusters, context);
            processNodes(hosts, context);

            if (!isLuViewMode) {
                if (isFiltered) {
                    // Filtered VMs are found globally by partial name and placed under the node
                    // the context gives for the VM's parent, so a VM can appear even when its host
                    // did not match the filter.
                    Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter);
                    InventoryNode parentNode;
                    InventoryNode childNode;
                    for (VirtualMachine vm : vms) {
                        parentNode = context.getOrCreateNode((Identifiable)vm.getParent());
                        childNode = inventoryNodeService.create(vm);
                        // Nodes handed out by the context may have no child list yet, so one is
                        // created before adding to it.
                        if (parentNode.getChildren() == null) {
                            parentNode.setChildren(new ArrayList<InventoryNode>(5));
                        }
                        parentNode.addChild(childNode);
                    }
                } else {
                    // Without a filter, every VM of each host in scope is attached under that
                    // host's node.
                    for (HypervHost host : hosts) {
                        InventoryNode parentNode = context.getOrCreateNode(host);
                        if (parentNode.getChildren() == null) {
                            parentNode.setChildren(new ArrayList<InventoryNode>(5));
                        }
                        Collection<VirtualMachine> vms = virtualMachineService.getByHost(host);
                        for (VirtualMachine vm : vms) {
                            InventoryNode childNode = inventoryNodeService.create(vm);
                            parentNode.addChild(childNode);
                        }
                    }
                }
            }

            // Only the top-level list is passed for sorting, and it is sorted in place before
            // being returned.
            context.sortContainerNodes(root.getChildren());
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Builds a tree of all clusters and hosts with each host's networks attached as leaf nodes.
     * Unlike the virtual environment view, it takes no filter and skips the context sort, so node
     * order follows the context and the service results.
     */
    private List<InventoryNode> collectNetworksTreeView() throws InventoryCollectorException {
        try {
            InventoryNode root = new InventoryNodeImpl();
            root.setChildren(new ArrayList<InventoryNode>(5));

            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService);

            // Clusters and hosts are registered in the context before networks are attached, in
            // the same order as the virtual environment view.
            List<HypervCluster> clusters = gr.getAllSortedByName(HypervCluster.class);
            List<HypervHost> hosts = gr.getAllSortedByName(HypervHost.class);
            processNodes(clusters, context);
            processNodes(hosts, context);

            if (CollectionUtils.isNotNullAndNotEmpty(hosts)) {
                for (HypervHost host : hosts) {
                    InventoryNode hostNode = context.getOrCreateNode(host);
                    if (hostNode.getChildren() == null) {
                        hostNode.setChildren(new ArrayList<InventoryNode>(5));
                    }

                    Collection<Network> networks = networkService.getByHost(host);
                    if (CollectionUtils.isNotNullAndNotEmpty(networks)) {
                        for (Network network : networks) {
                            hostNode.addChild(inventoryNodeService.create(network));
                        }
                    }
                }
            }

            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * With a non-empty filter it calls searchByPartialName, otherwise getSortedByName; the
     * optional pairs are passed to both unchanged. A null or empty filter such as "" therefore
     * takes the sorted branch.
     */
    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        return (filter != null && !filter.isEmpty())? gr.searchByPartialName(clazz, filter, attrNameValuePairs) : gr.getSortedByName(clazz, attrNameValuePairs);
    }

    /**
     * Adds one child node per item, in the collection's order; the node must already have a child
     * list.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    /**
     * Only registers each object in the context; what tree position a node gets is decided by
     * InventoryCollectContext, and a null collection adds nothing.
     */
    private void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects != null) {
            for (Identifiable o : objects) {
                context.getOrCreateNode(o);
            }
        }
    }

    /**
     * Creates the synthetic infrastructure node for the tenant tree, with a fixed identifier of 1
     * and a localized name.
     */
    private HypervNodeDto createRootNodeInfrastructure() {
        HypervNodeDto defaultNodeDto = new HypervInfrastructureNodeDto();
        // The vid is the enum constant name plus "-1", so it is always "HYPERV_INFRASTRUCTURE-1",
        // matching the identifier 1.
        defaultNodeDto.setIdentifier(1L)
        .setVid(ApiConstants.VIRTUAL_NODE.HYPERV_INFRASTRUCTURE.name() + "-1")
        .setName(Lang.get("services.mt.inventory.hyperv.root.node"))
        .setAccessible(true);
        return defaultNodeDto;
    }
}
