/*
 * Builds inventory trees of physical machine groups, physical machines and physical discovery
 * items for the physical-environment and tenant inventory-tree views, and turns physical discovery
 * items into DTOs. collect either expands one node given by its vid through listChildren or builds
 * the group-level view through collectVirtualEnvironmentView; search builds that same view with a
 * name filter. Entities are read through the inherited gr and turned into nodes by the inherited
 * inventoryNodeService. Every public method that declares InventoryCollectorException wraps any
 * Throwable from its try block in that exception.
 */
package com.company.product.hypervisors.physical.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.physical.discovery.dto.PhysicalDiscoveryItemDto;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalInfrastructureNode;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalNodeDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.call.GetPhysicalMachineInfoResponse;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineGroupService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component whose three services are field-injected; the read-only transactions on collect,
 * search and getVirtualMachines span every entity load they make.
 */
@Component
public class PhysicalInventoryCollector extends AbstractInventoryCollector {

    /**
     * Source of the top-level groups in the unfiltered environment view.
     */
    @Autowired
    PhysicalMachineGroupService physicalMachineGroupService;

    /**
     * Finds machines by discovery item or by group, and supplies the machine info that fills size
     * and target vid in toDto.
     */
    @Autowired
    PhysicalMachineService physicalMachineService;

    /**
     * Consulted only in toDto, to set the DTO's locked flag.
     */
    @Autowired
    private LockService lockService;

    /**
     * Exactly two views; the tenant tree reuses the physical-environment view under a synthetic
     * root.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.PHYSICAL_ENVIRONMENT, ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE);
    }

    /**
     * Listing without a valid id in listChildren handles only PM, discovery item and NIC; the
     * other types here make that path throw FeatureNotSupportedException.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(
                PhysicalConstants.TYPE.PM,
                PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM,
                PhysicalConstants.TYPE.PHYSICAL_NIC,
                PhysicalConstants.TYPE.PHYSICAL_MACHINE_GROUP,
                PhysicalConstants.TYPE.PHYSICAL_DISK,
                PhysicalConstants.TYPE.PHYSICAL_CPU,
                PhysicalConstants.TYPE.PHYSICAL_VIDEO_ADAPTER
        );
    }

    /**
     * noRollbackFor Throwable keeps a failure in this read-only work from marking the transaction
     * for rollback, so the wrapped exception is all the caller sees.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // A non-null root vid means the caller wants one level below an existing node rather
            // than a whole view.
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                // The vid decodes to a pair of type name (getOne) and entity id (getTwo), in that
                // order for listChildren's arguments.
                Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                // Only the additional filters are passed on; include, exclude and selection sets
                // are null, so every child kind listChildren supports is added.
                InventoryNode root = listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, request.getAdditionalFilters());
                // The node built for the root itself is dropped; only its children are returned.
                return root.getChildren();
            }
            // The tenant tree wraps the physical-environment result in a single infrastructure
            // node, so it returns a list of size one.
            if (request.getViewType() == ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE) {
                List<InventoryNode> results = new ArrayList<>(1);
                InventoryNode environmentNode = createRootNodeInfrastructure();
                environmentNode.setChildren(collectVirtualEnvironmentView(null, null, ApiConstants.INVENTORY_VIEW_TYPE.PHYSICAL_ENVIRONMENT));
                results.add(environmentNode);
                return results;
            }
            // For the physical-environment view the group nodes themselves are the result.
            return collectVirtualEnvironmentView(null, null, request.getViewType());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * An empty or null filter gives the same result as the unfiltered view; a filter that matches
     * no machine gives null, not an empty list.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            return collectVirtualEnvironmentView(null, request.getFilter(), request.getViewType());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // The type name must be an exact enum constant; this lookup sits outside the try, so an
        // unknown name raises IllegalArgumentException unwrapped.
        PhysicalConstants.TYPE sourceNodeType = PhysicalConstants.TYPE.valueOf(type);
        try {
            InventoryNode rootNode;
            switch (sourceNodeType) {
                // A discovery item yields its machine, or no children if it has none.
                case PHYSICAL_DISCOVERY_ITEM: {
                    PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, id);
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                    PhysicalMachine pm = physicalMachineService.getByDi(di);
                    if (pm != null) {
                        appendTo(rootNode, CollectionUtils.arl(pm));
                    }
                    break;
                }
                case PHYSICAL_MACHINE_GROUP: {
                    PhysicalMachineGroup pmGroup = gr.get(PhysicalMachineGroup.class, id);
                    rootNode = inventoryNodeService.createWithChildren(pmGroup, new ArrayList<>(5));
                    // Every machine of the group becomes a child, in the order the service returns
                    // them.
                    List<PhysicalMachine> pms = physicalMachineService.getByMachineGroup(pmGroup);
                    appendTo(rootNode, pms);
                    break;
                }
                case PM: {
                    // An anonymous root serves only as a holder, so the result is a one-element
                    // list with the machine's own node.
                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
                    PhysicalMachine pm = gr.get(PhysicalMachine.class, id);
                    appendTo(rootNode, CollectionUtils.arl(pm));
                    break;
                }
                default: {
                    throw new FeatureNotSupportedException();
                }
            }
            // Callers get the children only; a null list becomes an immutable empty list.
            return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return PhysicalDiscoveryItem.class;
    }

    /**
     * The cast to PhysicalDiscoveryItem fails for other item kinds and surfaces wrapped in
     * InventoryCollectorException; T is unchecked, so a mismatched T fails only where the caller
     * assigns the result.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto((PhysicalDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // The incoming DTO must be a PhysicalDiscoveryItemDto or this cast throws
        // ClassCastException.
        PhysicalDiscoveryItemDto physicalDIDto = (PhysicalDiscoveryItemDto) discoveryItem;
        dto.setHostCount(physicalDIDto.getHostCount())
                .setHost(physicalDIDto.getHost())
                .setUsername(physicalDIDto.getUsername())
                .setSshPort(physicalDIDto.getSshPort())
                .setType(physicalDIDto.getType())
                .setSizeKb(physicalDIDto.getSizeKb())
                .setPassword(physicalDIDto.getPassword())
                .setUseExistingAgent(physicalDIDto.getUseExistingAgent())
                .setCredentialVid(physicalDIDto.getCredentialVid())
                .setProxyTransporterVid(physicalDIDto.getProxyTransporterVid());
        // Physical-specific fields are copied first, then the inherited helper fills the fields
        // shared by all discovery items.
        convertCommonData(physicalDIDto, dto);
    }

    private PhysicalDiscoveryItemDto toDto(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
        // Read before the DTO is built so the lock state is one value taken for this conversion.
        boolean locked = lockService.isLocked(di);
        // The cast is needed because the base setters return a general DTO type, and the physical
        // setters below need the physical one.
        PhysicalDiscoveryItemDto dto = (PhysicalDiscoveryItemDto) new PhysicalDiscoveryItemDto().setVid(InventoryTypeService.toVid(di))
                .setMasterVid(di.getMasterTenantVid())
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setConfirmToProceed(di.getConfirmToProceed())
                .setConfirmReason(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON.class, di.getConfirmReason()))
                .setWasDiscoveredOnce(!di.getStateInfo().getChangeStatus().createIsPending())
                .setWasEdited(di.getStateInfo().getChangeStatus().changeIsPending())
                .setProgress(di.getStateInfo().getProgress());

        // setType converts the entity's type to the API enum, while setSubType keeps the raw
        // constant name of that same type as a string.
        dto.setHost(di.getHost())
                .setUsername(di.getUsername())
                .setCredentialVid(di.getCredentialVid())
                .setProxyTransporter(di.getProxyTransporterVid())
                .setSshPort(di.getSshPort())
                .setType(DtoHelperService.convertTo(ApiConstants.PHYSICAL_DI_TYPE.class, di.getType()))
                .setUseExistingAgent(di.getUseExistingAgent())
                .setSubType(di.getType().name());

        Alert alert = di.getStateInfo().getAlert();
        // Without an alert the three alert fields stay unset rather than being cleared.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }


        GetPhysicalMachineInfoResponse info = physicalMachineService.getPhysicalMachineInfo(di);
        // With no machine info, size and target vid stay unset.
        if (info != null) {
            dto.setSizeKb(info.getSizeKb())
                    .setTargetVid(info.getVid());
        }
        return dto;
    }

    /**
     * Two modes: an invalid id lists all entities of each requested type under an anonymous root,
     * a valid id lists the children of that one entity.
     */
    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes, @N List<String> selectedItems,
                                         @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;
        if (!ValidationUtils.isValidId(id)) {
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            // A null include set means an empty loop and so a root with no children, not every
            // type.
            for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                PhysicalConstants.TYPE targetType = PhysicalConstants.TYPE.valueOf(requestedType);
                if (targetType == null) {
                    continue;
                }
                // The type info maps the type name to the entity class loaded below.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                switch (targetType) {
                    case PM:
                    case PHYSICAL_DISCOVERY_ITEM:
                    case PHYSICAL_NIC: {
                        // Loads every entity of the class sorted by name, with no filtering by the
                        // additional filters.
                        List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    }
                    // One unsupported type in the include set aborts the whole call, dropping
                    // types already appended.
                    default: {
                        throw new FeatureNotSupportedException();
                    }
                }
            }
        } else {
            PhysicalConstants.TYPE sourceNodeType = PhysicalConstants.TYPE.valueOf(type);
            switch (sourceNodeType) {
                case PHYSICAL_DISCOVERY_ITEM: {
                    PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, id);
                    PhysicalMachine physicalMachine = physicalMachineService.getByDi(di);
                    // The root node is built from the machine, and that same machine is appended
                    // as its only child.
                    rootNode = inventoryNodeService.createWithChildren(physicalMachine, new ArrayList<>(5));
                    appendTo(rootNode, Arrays.asList(physicalMachine));
                    break;
                }
                case PHYSICAL_MACHINE_GROUP: {
                    PhysicalMachineGroup physicalMachineGroup = gr.get(PhysicalMachineGroup.class, id);
                    rootNode = inventoryNodeService.createWithChildren(physicalMachineGroup, new ArrayList<>(5));
                    // A group's machines are added only when PM passes the include and exclude
                    // sets; otherwise the group node comes back with an empty child list.
                    if (canInclude(PhysicalConstants.TYPE.PM, includeTypes, excludeTypes)) {
                        Collection<PhysicalMachine> vms = physicalMachineService.getByMachineGroup(physicalMachineGroup);
                        appendTo(rootNode, vms);
                    }
                    break;
                }
                case PM: {
                    PhysicalMachine pm = gr.get(PhysicalMachine.class, id);
                    // A machine is a leaf here: its node comes back with an empty child list.
                    rootNode = inventoryNodeService.createWithChildren(pm, new ArrayList<>(5));
                    break;
                }
                default:
                    throw new FeatureNotSupportedException();
            }
        }
        return rootNode;
    }

    @Override
    protected CustomHierarchicalProvider getCustomHierarchicalProvider(ApiConstants.INVENTORY_VIEW_TYPE viewType, boolean considerDiscoverItem) {
        // A discovery-item parent is kept only when considerDiscoverItem is true; otherwise null
        // is returned for that item, and any other parent, null included, passes through
        // unchanged.
        return (item) -> {
            Hierarchical parent = item.getParent();
            if (parent != null && parent instanceof PhysicalDiscoveryItem) {
                return considerDiscoverItem ? parent : null;
            }
            return parent;
        };
    }

    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            // An empty string counts the same as no filter.
            boolean isFiltered = filter != null && !filter.isEmpty();
            // Every call shown passes a null candidate, so the root is an anonymous node.
            InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
            root.setChildren(new ArrayList<>(5));
            // The context is tied to this root and is later asked for group nodes by entity, both
            // when registering groups and when placing filtered machines.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);
            if (candidateRoot == null) {
                List<PhysicalMachineGroup> machineGroups = physicalMachineGroupService.getGroups();
                // the group with id 1 is shown as the Linux group, any other as the Windows group
                machineGroups = machineGroups.stream()
                        .map(machineGroup -> machineGroup.setName(machineGroup.getId() == 1L ? Lang.get("services.mt.inventory.physical.root.node.group.linux") : Lang.get("services.mt.inventory.physical.root.node.group.windows")))
                        .collect(Collectors.toList());
                // Groups are registered through the context only when there is no candidate root.
                processNodes(machineGroups, context);
            }
            if (isFiltered) {
                // Machines whose names partially match the filter.
                Collection<PhysicalMachine> pms = loadFilteredIf(PhysicalMachine.class, filter);
                if (pms.size() == 0) {
                    return null;
                }
                List<InventoryNode> parentNodeList = new ArrayList<>();
                for (PhysicalMachine pm : pms) {
                    // A machine's group is the parent it is shown under; the context returns the
                    // node for that group.
                    Identifiable container = pm.getPhysicalMachineGroup();
                    InventoryNode parentNode = context.getOrCreateNode(container);
                    InventoryNode node = inventoryNodeService.create(pm);
                    // Guarantees a list before addChild, since a node from the context may have
                    // none.
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(node);
                    // Each group node is kept once, in the order its first matching machine is
                    // seen.
                    if (!parentNodeList.contains(parentNode)) {
                        parentNodeList.add(parentNode);
                    }
                }
                // Replaces the root's children, so groups with no matching machine drop out; with
                // machines in groups 1 and 2 matching, exactly those two group nodes are returned.
                root.setChildren(parentNodeList);
            }
            // Without a filter the result is whatever the root holds after the groups were
            // registered.
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * A null collection adds nothing; each object goes through the context one at a time.
     */
    private void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects != null) {
            for (Identifiable o : objects) {
                context.getOrCreateNode(o);
            }
        }
    }

    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        // A non-empty filter searches by partial name, otherwise all entities sorted by name are
        // loaded; for example, filter web gives searchByPartialName for PhysicalMachine and web,
        // with no attribute pairs from the shown call.
        return filter != null && !filter.isEmpty() ? gr.searchByPartialName(clazz, filter, attrNameValuePairs) : gr.getSortedByName(clazz, attrNameValuePairs);
    }

    /**
     * One new child node per item, in iteration order; the collection must not be null.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    private PhysicalNodeDto createRootNodeInfrastructure() {
        PhysicalNodeDto defaultNodeDto = new PhysicalInfrastructureNode();
        // The identifier 1 and vid PHYSICAL_INFRASTRUCTURE-1 are fixed, so every tenant-tree
        // request builds an infrastructure node with the same identity; the name is localized.
        defaultNodeDto.setIdentifier(1L)
                .setVid(ApiConstants.VIRTUAL_NODE.PHYSICAL_INFRASTRUCTURE.name() + "-1")
                .setName(Lang.get("services.mt.inventory.physical.root.node"))
                .setAccessible(true);
        return defaultNodeDto;
    }
}
