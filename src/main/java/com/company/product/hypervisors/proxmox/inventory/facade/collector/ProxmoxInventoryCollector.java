/*
 * Builds Proxmox inventory trees and discovery-item DTOs from discovered clusters, hosts, virtual
 * machines, networks, storages and pools. collect and search send each request to one of three
 * builders. collectVirtualEnvironmentView registers clusters and hosts in an
 * InventoryCollectContext and then hangs VMs under their parents; collectNetworksTreeView hangs
 * networks under hosts; listChildren expands one entity by one level, with each child kind gated
 * by canInclude. getVirtualMachines returns the VMs below a discovery item, host, cluster or
 * single VM, and toDto with convertSpecificDetail turns a discovery item into the DTOs the
 * inventory layer exposes. The class keeps no mutable state of its own beyond the injected
 * services, and the public methods turn exceptions raised inside their try blocks into
 * InventoryCollectorException.
 */
package com.company.product.hypervisors.proxmox.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.proxmox.discovery.dto.ProxmoxDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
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
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * No request data is kept in fields, so each call builds its own root node and collect context.
 */
@Component
public class ProxmoxInventoryCollector extends AbstractInventoryCollector {
    /**
     * Domain services that return the children of a host, cluster or discovery item; each result
     * is turned into inventory nodes through appendTo or the collect context.
     */
    @Autowired
    private HostService hostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private StorageService storageService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private PoolService poolService;
    /**
     * Used only by toDto, to report whether a discovery item is locked.
     */
    @Autowired
    private LockService lockService;

    // Child types left out when a host is used as the root node
    private static final Set<String> EXCLUDED_STANDALONE_HOST_ITEMS = CollectionUtils.set(ProxmoxConstants.TYPE.PROXMOX_NETWORK.getTypeName(),
            ProxmoxConstants.TYPE.PROXMOX_STORAGE.getTypeName(),
            ProxmoxConstants.TYPE.PROXMOX_POOL.getTypeName());

    /**
     * The full virtual environment tree, its LU variant that adds no VMs below hosts, and the
     * per-host networks tree.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_VIRTUAL_ENVIRONMENT,
                ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_VIRTUAL_ENVIRONMENT_LU,
                ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_NETWORKS_TREE);
    }

    /**
     * Type names in this list can also be passed as includeTypes to listChildren with an invalid
     * id, which then lists every instance of each type sorted by name.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(ProxmoxConstants.TYPE.PROXMOX_VM, ProxmoxConstants.TYPE.PROXMOX_HOST,
                ProxmoxConstants.TYPE.PROXMOX_NETWORK, ProxmoxConstants.TYPE.PROXMOX_POOL, ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM);
    }

    /**
     * Read-only transaction whose noRollbackFor covers Throwable, so no exception leaving the
     * method, including the wrapped InventoryCollectorException, triggers a rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // A null root vid means a top-level view is wanted; otherwise fromVid splits the vid
            // into a type name (getOne) and an id (getTwo).
            String rootVid = request.getRootNodeVid();

            if (rootVid != null) {
                Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                // Discovery items and clusters skip this block and become the root of a virtual
                // environment view; host, network and pool roots go through listChildren, and any
                // other type ends in FeatureNotSupportedException, wrapped below.
                if (!ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.equals(rootNodeInfo.getOne()) &&
                        !ProxmoxConstants.TYPE.PROXMOX_CLUSTER.equals(rootNodeInfo.getOne())) {
                    if (ProxmoxConstants.TYPE.PROXMOX_HOST.equals(rootNodeInfo.getOne())) {
                        // For a host root, networks, storages and pools are passed as excluded
                        // types, and only the children of the returned host node are handed back,
                        // not the host node itself.
                        InventoryNode root = listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, EXCLUDED_STANDALONE_HOST_ITEMS, null, request.getAdditionalFilters());
                        return root.getChildren();
                    }
                    else if (ProxmoxConstants.TYPE.PROXMOX_NETWORK.equals(rootNodeInfo.getOne())) {
                        return CollectionUtils.arl(listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, request.getAdditionalFilters()));
                    }
                    else if (ProxmoxConstants.TYPE.PROXMOX_POOL.equals(rootNodeInfo.getOne())) {
                        return CollectionUtils.arl(listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, request.getAdditionalFilters()));
                    }
                    throw new FeatureNotSupportedException();
                }

                // InventoryUtils.get resolves the type and id pair to the entity, which becomes
                // the candidate root; the view builder returns that root's children, not the root
                // node.
                Identifiable root = (Identifiable) InventoryUtils.get(this.gr, rootNodeInfo);
                return collectVirtualEnvironmentView(root, null, request.getViewType());
            }

            // Only reached without a root vid; the networks tree takes no filter, and every other
            // view type falls through to the unfiltered virtual environment view.
            if (ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_NETWORKS_TREE.equals(request.getViewType())) {
                return collectNetworksTreeView();
            }

            return collectVirtualEnvironmentView(null, null, request.getViewType());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            // Search never has a root; a non-empty filter switches cluster, host and VM loading to
            // partial-name matching, while a null or empty filter gives the same tree that collect
            // builds for a non-network view without a root.
            return collectVirtualEnvironmentView(null, request.getFilter(), request.getViewType());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // valueOf sits outside the try, so a null or unknown type name escapes as a plain runtime
        // exception rather than InventoryCollectorException.
        ProxmoxConstants.TYPE sourceNodeType = ProxmoxConstants.TYPE.valueOf(type);
        try {
            InventoryNode rootNode;
            switch (sourceNodeType) {
                // Each case creates a node for the source entity and appends its VMs under it;
                // only the children are returned, so the source node never appears in the result.
                case PROXMOX_DISCOVERY_ITEM:
                    ProxmoxDiscoveryItem di = gr.get(ProxmoxDiscoveryItem.class, id);
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                    List<VirtualMachine> vms = virtualMachineService.getAllVmByDiscoveryItem(di);
                    appendTo(rootNode, vms);
                    break;

                case PROXMOX_VM:
                    // A single VM has no parent node here, so a bare node serves as holder and the
                    // result is a one-element list with the VM's node.
                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
                    VirtualMachine vm = gr.get(VirtualMachine.class, id);
                    appendTo(rootNode, CollectionUtils.arl(vm));
                    break;

                case PROXMOX_HOST:
                    ProxmoxHost host = gr.get(ProxmoxHost.class, id);
                    rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
                    vms = virtualMachineService.getByHost(host, null);
                    appendTo(rootNode, vms);
                    break;
                case PROXMOX_CLUSTER:
                    ProxmoxCluster cluster = gr.get(ProxmoxCluster.class, id);
                    rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
                    vms = virtualMachineService.getAllVmByCluster(cluster);
                    appendTo(rootNode, vms);
                    break;

                default:
                    throw new FeatureNotSupportedException();
            }

            // Guards against a null children list; every case above sets a list, so this normally
            // returns the appended VMs.
            return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * With an invalid id the result is a synthetic root whose children are all instances of each
     * type in includeTypes, sorted by name per type and concatenated in the set's iteration order;
     * a null includeTypes yields an empty root. With a valid id, type picks the entity and
     * canInclude decides each child kind. selectedItems and additionalFilters are not read here.
     */
    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes, @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;
        if (!ValidationUtils.isValidId(id)) {
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            for (String requestedType: includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                // Enum valueOf throws on a name outside ProxmoxConstants.TYPE, so one such name
                // aborts the whole listing.
                ProxmoxConstants.TYPE targetType = ProxmoxConstants.TYPE.valueOf(requestedType);
                if (targetType == null) continue;
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                List<? extends Identifiable> list;
                switch (targetType) {
                    case PROXMOX_DISCOVERY_ITEM:
                    case PROXMOX_VM:
                    case PROXMOX_HOST:
                    case PROXMOX_CLUSTER:
                    case PROXMOX_DISK:
                    case PROXMOX_NIC:
                    case PROXMOX_NETWORK:
                    case PROXMOX_STORAGE:
                    case PROXMOX_POOL:
                        // All listed types share one path: TypeInfo maps the type name to its
                        // entity class and every instance of that class is appended.
                        list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
            }
        } else {
            ProxmoxConstants.TYPE sourceNodeType = ProxmoxConstants.TYPE.valueOf(type);
            switch (sourceNodeType) {
                // A discovery item shows its cluster, when one exists, and the hosts attached
                // directly to it, both as children of the same node.
                case PROXMOX_DISCOVERY_ITEM:
                    ProxmoxDiscoveryItem di = gr.get(ProxmoxDiscoveryItem.class, id);
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                    if (canInclude(ProxmoxConstants.TYPE.PROXMOX_CLUSTER, includeTypes, excludeTypes)) {
                        ProxmoxCluster diCluster = clusterService.getByDiscoveryItem(di);
                        if (diCluster != null) {
                            appendTo(rootNode, CollectionUtils.arl(diCluster));
                        }
                    }

                    if (canInclude(ProxmoxConstants.TYPE.PROXMOX_HOST, includeTypes, excludeTypes)) {
                        appendTo(rootNode, hostService.getByDiscoveryItemDirectly(di));
                    }
                    break;
                case PROXMOX_VM:
                    VirtualMachine vm = gr.get(VirtualMachine.class, id);
                    rootNode = inventoryNodeService.createWithChildren(vm, new ArrayList<>(5));
                    // VM children are selected by the generic savepoint, virtual disk and virtual
                    // NIC type names, so includeTypes and excludeTypes must use those names rather
                    // than Proxmox ones.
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

                case PROXMOX_HOST:
                    ProxmoxHost host = gr.get(ProxmoxHost.class, id);
                    rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
                    if (canInclude(ProxmoxConstants.TYPE.PROXMOX_VM, includeTypes, excludeTypes)) {
                        List<VirtualMachine> vms = virtualMachineService.getByHost(host, null);
                        appendTo(rootNode, vms);
                    }
                    if (canInclude(ProxmoxConstants.TYPE.PROXMOX_STORAGE, includeTypes, excludeTypes)) {
                        List<ProxmoxStorage> storages = storageService.getByHost(host);
                        appendTo(rootNode, storages);
                    }
                    if (canInclude(ProxmoxConstants.TYPE.PROXMOX_NETWORK, includeTypes, excludeTypes)) {
                        List<Network> networks = networkService.getByHost(host);
                        appendTo(rootNode, networks);
                    }
                    if (canInclude(ProxmoxConstants.TYPE.PROXMOX_POOL, includeTypes, excludeTypes)) {
                        // Pools are looked up through the host's discovery item, so hosts that
                        // share a discovery item list the same pools.
                        List<ProxmoxPool> pools = poolService.getByDiscoveryItem(host.getDiscoveryItem());
                        appendTo(rootNode, pools);
                    }
                    break;
                case PROXMOX_CLUSTER:
                    ProxmoxCluster cluster = gr.get(ProxmoxCluster.class, id);
                    rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
                    // A cluster expands only to its hosts; VMs come one level further down through
                    // the host case.
                    if (canInclude(ProxmoxConstants.TYPE.PROXMOX_HOST, includeTypes, excludeTypes)) {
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
     * getStateInfo and its change status are dereferenced without checks, so both must be
     * non-null, and so must getType because name() is called on it below.
     */
    private ProxmoxDiscoveryItemDto toDto(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        boolean locked = lockService.isLocked(di);
        StateInfo si = di.getStateInfo();

        // wasDiscoveredOnce is true when no create is pending and wasEdited when a change is
        // pending, both read from the same change status; status and state enums are mapped to
        // their API counterparts.
        ProxmoxDiscoveryItemDto dto = (ProxmoxDiscoveryItemDto) new ProxmoxDiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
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
                .setSshPort(di.getSshPort())
                .setTemporaryFileLocation(di.getTemporaryFileLocation())
                .setType(DtoHelperService.convertTo(ApiConstants.PROXMOX_DI_TYPE.class, di.getType()))
                .setProxyTransporterVid(di.getProxyTransporterVid());

        // These hosts come from getByDiscoveryItem, while the tree builders use
        // getByDiscoveryItemDirectly or getByCluster; the counts below cover whatever this lookup
        // returns.
        ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
        List<ProxmoxHost> hosts = hostService.getByDiscoveryItem(di);

        // VMs and templates are counted separately over the same host list by the isTemplate
        // attribute, so a template never adds to vmCount; for example 3 VMs and 1 template on the
        // item's hosts give vmCount 3 and vmTemplateCount 1.
        int vmCount = gr.getInstanceCount(VirtualMachine.class, null,
                "host", hosts,
                "isTemplate", false);
        int vmTemplateCount = gr.getInstanceCount(VirtualMachine.class, null,
                "host", hosts,
                "isTemplate", true);

        // targetVid points at the cluster if one exists, else the first host, else the discovery
        // item itself; for example no cluster and hosts [h1, h2] give the vid of h1.
        dto.setVmCount(vmCount)
                .setHostCount(hosts.size())
                .setSubType(di.getType().name())
                .setTargetVid(InventoryTypeService.toVid(cluster != null ? cluster :
                        hosts.isEmpty() ? di : hosts.get(0)))
                .setVmTemplateCount(vmTemplateCount);

        // Alert fields are set only when an alert exists and otherwise keep the DTO's defaults.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }

        return dto;
    }

    /**
     * Tells the base class which entity class stands for Proxmox discovery items.
     */
    @Override
    protected Class getDiscoveryItemClass() {
        return ProxmoxDiscoveryItem.class;
    }

    /**
     * A non-Proxmox item fails the cast inside the try and surfaces as
     * InventoryCollectorException; the cast to T is unchecked, so a mismatched T is only detected
     * where the caller assigns the result.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto((ProxmoxDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Expects a ProxmoxDiscoveryItemDto such as toDto produces, or the cast throws; the Proxmox
     * connection fields are copied before convertCommonData is called with the same pair.
     */
    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        ProxmoxDiscoveryItemDto proxmoxDIDto = (ProxmoxDiscoveryItemDto) discoveryItem;

        dto.setType(proxmoxDIDto.getType())
                .setHost(proxmoxDIDto.getHost())
                .setUsername(proxmoxDIDto.getUsername())
                .setPort(proxmoxDIDto.getPort())
                .setSshPort(proxmoxDIDto.getSshPort())
                .setTemporaryFileLocation(proxmoxDIDto.getTemporaryFileLocation())
                .setProxyTransporterVid(proxmoxDIDto.getProxyTransporterVid());

        convertCommonData(proxmoxDIDto, dto);
    }

    /**
     * A root and a non-empty filter together are rejected, and in LU view mode no VMs are added.
     * The returned list is the root's children after sorting, so a candidate root itself is never
     * part of the result.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            boolean isLuViewMode = ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_VIRTUAL_ENVIRONMENT_LU.equals(viewType);
            boolean isFiltered = filter != null && !filter.isEmpty();
            if (candidateRoot != null && isFiltered) throw new FeatureNotSupportedException();

            InventoryNode root = candidateRoot == null ? new InventoryNodeImpl()
                    : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));

            // Children are reset here even when createWithChildren already supplied a list, so the
            // root starts empty before the context fills it.
            root.setChildren(new ArrayList<>(5));
            final InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService);
            List<ProxmoxCluster> clusters = null;
            List<ProxmoxHost> hosts;
            // With a root, only what sits under it is used: a discovery item with a cluster gives
            // that cluster and its hosts, one without a cluster gives its directly attached hosts,
            // and a cluster root gives only its hosts while clusters stays null.
            if (candidateRoot != null) {
                if (candidateRoot instanceof ProxmoxDiscoveryItem) {
                    ProxmoxCluster cluster = clusterService.getByDiscoveryItem((ProxmoxDiscoveryItem) candidateRoot);
                    if (cluster != null) {
                        clusters = CollectionUtils.arl(cluster);
                        hosts = hostService.getByCluster(cluster);
                    } else {
                        hosts = hostService.getByDiscoveryItemDirectly((ProxmoxDiscoveryItem) candidateRoot);
                    }
                } else if (candidateRoot instanceof ProxmoxCluster) {
                    hosts = hostService.getByCluster((ProxmoxCluster) candidateRoot);
                } else {
                    throw new FeatureNotSupportedException();
                }
            } else {
                // Without a root every cluster and host is loaded, narrowed by name when a filter
                // is given.
                clusters = loadFilteredIf(ProxmoxCluster.class, filter);
                hosts = loadFilteredIf(ProxmoxHost.class, filter);
            }

            // Clusters are registered before hosts; processNodes skips a null list, which covers
            // the cluster-root and clusterless cases.
            processNodes(clusters, context);
            processNodes(hosts, context);

            if (!isLuViewMode) {
                // With a filter, VMs are matched by name on their own rather than per host, and
                // each is added under the node getOrCreateNode returns for its parent.
                if (isFiltered) {
                    Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter);
                    for (VirtualMachine vm : vms) {
                        InventoryNode parentNode = context.getOrCreateNode((Identifiable) vm.getParent());
                        InventoryNode node = inventoryNodeService.create(vm);
                        // The parent node may have no children list yet, so one is created before
                        // adding.
                        if (parentNode.getChildren() == null) parentNode.setChildren(new ArrayList<>(5));
                        parentNode.addChild(node);
                    }
                } else {
                    // Without a filter, each loaded host's VMs are added under that host's node in
                    // the order getByHost returns them.
                    for (ProxmoxHost host: hosts) {
                        InventoryNode parentNode = context.getOrCreateNode(host);
                        if (parentNode.getChildren() == null) parentNode.setChildren(new ArrayList<>(5));
                        Collection<VirtualMachine> vms = virtualMachineService.getByHost(host);
                        for (VirtualMachine vm: vms) {
                            InventoryNode node = inventoryNodeService.create(vm);
                            parentNode.addChild(node);
                        }
                    }
                }
            }

            // Sorting runs only after all VMs are attached, on the root's children.
            context.sortContainerNodes(root.getChildren());

            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Uses all clusters and hosts sorted by name, with no filter or root, and adds each host's
     * networks as its children; no VMs are added.
     */
    private List<InventoryNode> collectNetworksTreeView() throws InventoryCollectorException {
        try {
            InventoryNode root = new InventoryNodeImpl();
            root.setChildren(new ArrayList<>(5));
            final InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService);
            List<ProxmoxCluster> clusters = gr.getAllSortedByName(ProxmoxCluster.class);
            List<ProxmoxHost> hosts = gr.getAllSortedByName(ProxmoxHost.class);

            processNodes(clusters, context);
            processNodes(hosts, context);

            // The emptiness checks let a host with no networks keep an empty children list instead
            // of failing.
            if (CollectionUtils.isNotNullAndNotEmpty(hosts)) {
                for (ProxmoxHost host: hosts) {
                    InventoryNode hostNode = context.getOrCreateNode(host);
                    if (hostNode.getChildren() == null) hostNode.setChildren(new ArrayList<>(5));
                    Collection<Network> networks = networkService.getByHost(host);
                    if (CollectionUtils.isNotNullAndNotEmpty(networks)) {
                        for (Network network: networks) {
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
     * An empty filter counts as none: both "" and null take the sorted-by-name path. The
     * name-value pairs go to either lookup unchanged; callers in this class pass none.
     */
    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        return filter != null && !filter.isEmpty() ? gr.searchByPartialName(clazz, filter, attrNameValuePairs)
                :  gr.getSortedByName(clazz, attrNameValuePairs);
    }

    /**
     * Adds one node per item in iteration order; items must not be null, since the for-each would
     * throw NullPointerException.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item: items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    /**
     * Registers each object with the context and discards the returned node; a null collection
     * does nothing.
     */
    private void processNodes(Collection<? extends Identifiable> objects, final InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects != null) for (Identifiable o : objects) context.getOrCreateNode(o);
    }

    /**
     * viewType is not read; only considerDiscoverItem changes the result.
     */
    @Override
    protected CustomHierarchicalProvider getCustomHierarchicalProvider(ApiConstants.INVENTORY_VIEW_TYPE viewType, boolean considerDiscoverItem) {
        // A host-type discovery item is only shown as parent when discovery items are considered
        return item -> {
            Hierarchical parent = item.getParent();
            // Only host-type discovery item parents are affected; any other parent, including a
            // discovery item of another type, is returned unchanged.
            if (parent instanceof ProxmoxDiscoveryItem && ((ProxmoxDiscoveryItem)parent).getType().equals(ProxmoxDiscoveryItem.TYPE.HOST)) {
                return considerDiscoverItem ? parent : null;
            }

            return parent;
        };
    }
}
