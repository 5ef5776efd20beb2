/*
 * Builds inventory node trees for vCloud objects (directors, organizations, virtual datacenters,
 * vApps, VMs and related items) and turns vCloud discovery items into DTOs. Both collect and
 * search go through collectVirtualEnvironmentView. It loads containers in one of three ways: every
 * object of a type, the objects matching a partial-name filter, or the objects under one
 * director's discovery item. It then feeds them through a single InventoryCollectContext, which
 * sorts the result at the end. listChildren and getVirtualMachines branch on a type-name string,
 * build one root node and attach child nodes through appendTo. convertToDIDto builds a
 * VcloudDiscoveryItemDto through toDto, which adds lock state, alert fields and counts from
 * collectStatsFor, and convertSpecificDetail copies those values into an
 * InventoryDiscoveryItemDto.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.vcloud.discovery.VcloudDiscoveryException;
import com.company.product.api.hypervisors.vcloud.discovery.dto.DiscoveryItemStatsHolder;
import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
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

import static com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE.*;

/**
 * Spring injects the per-type query services below, and lockService is consulted only when a
 * discovery item DTO is built in toDto.
 */
@Component
public class VcloudInventoryCollector extends AbstractInventoryCollector {
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private VirtualDatacenterService virtualDatacenterService;
    @Autowired
    private VappService vappService;
    @Autowired
    private VcloudDirectorService vcloudDirectorService;
    @Autowired
    private LockService lockService;

    /**
     * Of these views, collectVirtualEnvironmentView treats the LU view and the datacenter view
     * specially, and the plain environment view gets the full behaviour.
     */
    @Override
    public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(
                INVENTORY_VIEW_TYPE.VCLOUD_VIRTUAL_ENVIRONMENT,
                INVENTORY_VIEW_TYPE.VCLOUD_VIRTUAL_ENVIRONMENT_LU,
                INVENTORY_VIEW_TYPE.VCLOUD_VIRTUAL_DATACENTER
        );
    }

    /**
     * listChildren's root-level switch accepts every type here except VCLOUD_VC, which reaches its
     * default branch and throws FeatureNotSupportedException.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(
                VCLOUD_DISCOVERY_ITEM,
                VCLOUD_DIRECTOR,
                VCLOUD_VC,
                VCLOUD_VM,
                VCLOUD_ORG,
                VCLOUD_VDC,
                VCLOUD_VAPP,
                VCLOUD_DATASTORE,
                VCLOUD_HOST,
                VCLOUD_VAPP_NETWORK,
                VCLOUD_VDC_NETWORK,
                VCLOUD_VDC_STORAGE_PROFILE,
                VCLOUD_VIRTUAL_DISK,
                VCLOUD_VIRTUAL_NIC,
                VCLOUD_VAPP_STORAGE
        );
    }

    /**
     * Runs in a read-only transaction, and noRollbackFor = Throwable.class keeps any failure from
     * marking that transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // When a root vid is given, InventoryTypeService.fromVid splits it into a (type name,
            // id) pair that is used to look up the root object.
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                Identifiable root = InventoryUtils.get(gr, rootNodeInfo);
                if (VCLOUD_DIRECTOR.equals(rootNodeInfo.getOne())) {
                    return collectVirtualEnvironmentView(root, null, request.getViewType());
                } else {
                    throw new FeatureNotSupportedException();
                }
            } else {
                List<InventoryNode> list;
                // Every view type reaches the default branch, so without a root the view type only
                // changes behaviour inside collectVirtualEnvironmentView, and no filter is
                // applied.
                switch (request.getViewType()) {
                    default:
                        list = collectVirtualEnvironmentView(null, null, request.getViewType());
                }
                return list;
            }
        } catch (Throwable t) {
            // Any failure is wrapped, including FeatureNotSupportedException and exceptions that
            // collectVirtualEnvironmentView has already wrapped.
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Searches the whole inventory, never from a root, and a null or empty filter gives the same
     * tree as an unrooted collect.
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

    /**
     * Returns the VM nodes under the given container as a flat list, built as the children of a
     * temporary root node. The type must name a TYPE constant: Enum.valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for null.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws Exception {
        InventoryNode rootNode;

        VcloudConstants.TYPE sourceNodeType = VcloudConstants.TYPE.valueOf(type);
        switch (sourceNodeType) {
            case VCLOUD_DISCOVERY_ITEM:
                VcloudDiscoveryItem discoveryItem = gr.get(VcloudDiscoveryItem.class, id);
                rootNode = inventoryNodeService.createWithChildren(discoveryItem, new ArrayList<>(5));

                Collection<VirtualMachine> vms = virtualMachineService.getByDiscoveryItem(discoveryItem);
                appendTo(rootNode, vms);
                break;
            case VCLOUD_DIRECTOR:
                VcloudDirector vcd = gr.get(VcloudDirector.class, id);
                rootNode = inventoryNodeService.createWithChildren(vcd, new ArrayList<>(5));

                vms = virtualMachineService.getByVcloudDirector(vcd);
                appendTo(rootNode, vms);
                break;
            case VCLOUD_ORG:
                Organization org = gr.get(Organization.class, id);
                rootNode = inventoryNodeService.createWithChildren(org, new ArrayList<>(5));

                vms = virtualMachineService.getByOrganization(org);
                appendTo(rootNode, vms);
                break;
            case VCLOUD_VDC:
                VirtualDatacenter vdc = gr.get(VirtualDatacenter.class, id);
                rootNode = inventoryNodeService.createWithChildren(vdc, new ArrayList<>(5));

                vms = virtualMachineService.getByVirtualDatacenter(vdc);
                appendTo(rootNode, vms);
                break;
            case VCLOUD_VAPP:
                Vapp vapp = gr.get(Vapp.class, id);
                rootNode = inventoryNodeService.createWithChildren(vapp, new ArrayList<>(5));

                vms = virtualMachineService.getByVapp(vapp);
                appendTo(rootNode, vms);
                break;
            case VCLOUD_VM:
                // For a single VM, the root is a bare holder node not tied to any object, so the
                // result holds just that VM's node.
                rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));

                VirtualMachine virtualMachine = gr.get(VirtualMachine.class, id);
                appendTo(rootNode, CollectionUtils.arl(virtualMachine));
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        // Falls back to an empty list if the root node ends up without a child list.
        return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return VcloudDiscoveryItem.class;
    }

    /**
     * The cast to VcloudDiscoveryItem means any other DiscoveryItem type fails with
     * ClassCastException, which is wrapped. The cast to T is unchecked, so a caller expecting
     * another DTO type fails at its own assignment instead.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto((VcloudDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Expects the VcloudDiscoveryItemDto produced by convertToDIDto. It copies the connection
     * fields, the vCenter DTOs and the organization, datacenter and vApp counts, then lets
     * convertCommonData fill in the shared fields.
     */
    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        VcloudDiscoveryItemDto vCloudDIDto = (VcloudDiscoveryItemDto) discoveryItem;
        dto.setHost(vCloudDIDto.getHost())
                .setUsername(vCloudDIDto.getUsername())
                .setPassword(vCloudDIDto.getPassword())
                .setPort(vCloudDIDto.getPort())

                .setVCenterDtos(vCloudDIDto.getVirtualCenterDtos())

                .setOrgCount(vCloudDIDto.getOrgCount())
                .setVdcCount(vCloudDIDto.getVdcCount())
                .setVappCount(vCloudDIDto.getVappCount());

        convertCommonData(vCloudDIDto, dto);
    }

    /**
     * Requires a non-null state info on the item, since it is dereferenced several times.
     * wasDiscoveredOnce is true once the change status no longer reports a pending create, and
     * wasEdited mirrors a pending change.
     */
    private VcloudDiscoveryItemDto toDto(VcloudDiscoveryItem di) throws VcloudDiscoveryException {
        boolean locked = lockService.isLocked(di);
        VcloudDiscoveryItemDto dto = (VcloudDiscoveryItemDto) new VcloudDiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setConfirmToProceed(di.getConfirmToProceed())
                .setWasDiscoveredOnce(!di.getStateInfo().getChangeStatus().createIsPending())
                .setWasEdited(di.getStateInfo().getChangeStatus().changeIsPending())
                .setProgress(di.getStateInfo().getProgress());

        dto.setHost(di.getHost())
                .setUsername(di.getUsername())
                .setPort(di.getPort());
        // The alert fields are filled only when the state info carries an alert; otherwise they
        // stay unset.
        Alert alert = di.getStateInfo().getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        // Counts are recomputed on every conversion by walking the hierarchy, and targetVid stays
        // unset when the item has no director.
        DiscoveryItemStatsHolder statsHolder = collectStatsFor(di);
        dto
                .setOrgCount(statsHolder.getOrgCount())
                .setVappCount(statsHolder.getVappCount())
                .setVdcCount(statsHolder.getVdcCount())
                .setTargetVid(statsHolder.getTargetVid())
                .setVmCount(statsHolder.getVmCount());
        return dto;
    }


    /**
     * An empty filter is treated like a null one. The LU view skips adding the parents of matching
     * VMs, and the datacenter view also leaves out vApps. Without a candidate root, a bare node
     * holds the top-level nodes.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter, INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            boolean isLuViewMode = INVENTORY_VIEW_TYPE.VCLOUD_VIRTUAL_ENVIRONMENT_LU.equals(viewType);
            boolean isVdcViewMode = INVENTORY_VIEW_TYPE.VCLOUD_VIRTUAL_DATACENTER.equals(viewType);
            boolean isFiltered = (filter != null) && !filter.isEmpty();
            InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
            // The child list is replaced with a fresh one, so the context always starts from an
            // empty list under the root.
            root.setChildren(new ArrayList<>(5));
            // All nodes below are requested from this one context, which keeps the root, the node
            // service and the filtered flag for the whole walk.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            List<VcloudDirector> vcloudDirectors = null;
            List<Organization> organizations = null;
            List<VirtualDatacenter> virtualDatacenters = null;
            List<Vapp> vapps = null;
            // Only a director root is accepted. It loads the organizations, datacenters and vApps
            // of its discovery item and leaves vcloudDirectors null, so processNodes skips it.
            if (candidateRoot != null) {
                if (candidateRoot instanceof VcloudDirector) {
                    organizations = organizationService.getWithDiscoveryItem(((VcloudDirector) candidateRoot).getDiscoveryItem());
                    virtualDatacenters = virtualDatacenterService.getWithDiscoveryItem(((VcloudDirector) candidateRoot).getDiscoveryItem());
                    vapps = vappService.getWithDiscoveryItem(((VcloudDirector) candidateRoot).getDiscoveryItem());
                } else {
                    throw new FeatureNotSupportedException();
                }
            } else {
                vcloudDirectors = loadFilteredIf(VcloudDirector.class, filter);
                organizations = loadFilteredIf(Organization.class, filter);
                virtualDatacenters = loadFilteredIf(VirtualDatacenter.class, filter);
                vapps = loadFilteredIf(Vapp.class, filter);
            }

            // Containers are handed to the context top-down: directors, organizations and
            // datacenters first, then vApps unless the datacenter view is active.
            processNodes(vcloudDirectors, context);
            processNodes(organizations, context);
            processNodes(virtualDatacenters, context);

            if (!isVdcViewMode) {
                processNodes(vapps, context);

                // With a filter, each vApp's node has its children cleared, so a vApp matched by
                // name is shown without its contents. This needs every vApp node to have a
                // non-null child list.
                if (isFiltered) {
                    for (Vapp vapp : vapps) {
                        InventoryNode vappNode = context.getOrCreateNode(vapp);
                        vappNode.getChildren().clear();
                    }
                }
            }

            if (candidateRoot != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }

            // In the plain environment view with a filter, non-template VMs matching the name are
            // not added themselves; their parents are. For example, filter "web" matching VM web01
            // inside vApp X makes vApp X appear even if its own name does not match.
            if (!isLuViewMode && !isVdcViewMode && isFiltered) {
                Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter, "isTemplate", false);
                for (VirtualMachine vm : vms) {
                    // The parent is typed Hierarchical, so it is cast to Identifiable before being
                    // passed to the context.
                    context.getOrCreateNode((Identifiable) vm.getParent());
                }
            }

            // Sorting happens only after every node has been added, so nodes added through VM
            // parents are sorted too.
            context.sortContainerNodes(root.getChildren());

            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * If the id is not valid, every object of each included type is listed flat under a bare root,
     * sorted by name, and a null includeTypes gives an empty root. If the id is valid, the object
     * named by id and type is returned with its direct children, each child type gated by
     * canInclude against the include and exclude sets.
     */
    @Override
    protected InventoryNode listChildren(Long id,
                                         String type,
                                         @N Set<String> includeTypes,
                                         @N Set<String> excludeTypes,
                                         @N List<String> selectedItems,
                                         @N List<DataFilterCriterion> additionalFilters) throws Exception {

        InventoryNode rootNode;
        if (!ValidationUtils.isValidId(id)) {
            rootNode = new InventoryNodeImpl()
                    .setChildren(new ArrayList<>(5));

            for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                TYPE targetType = VcloudConstants.TYPE.valueOf(requestedType);
                if (targetType == null) continue;

                // The type info maps the requested type name to the entity class used for the
                // sorted listing.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);

                switch (targetType) {
                    case VCLOUD_DISCOVERY_ITEM:
                    case VCLOUD_DIRECTOR:
                    case VCLOUD_ORG:
                    case VCLOUD_VDC:
                    case VCLOUD_VAPP:
                    case VCLOUD_VM:
                    case VCLOUD_DATASTORE:
                    case VCLOUD_HOST:
                    case VCLOUD_VAPP_NETWORK:
                    case VCLOUD_VDC_NETWORK:
                    case VCLOUD_VDC_STORAGE_PROFILE:
                    case VCLOUD_VIRTUAL_DISK:
                    case VCLOUD_VIRTUAL_NIC:
                    case VCLOUD_VAPP_STORAGE:
                        List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
            }
        } else {
            TYPE sourceNodeType = TYPE.valueOf(type);

            switch (sourceNodeType) {
                case VCLOUD_DISCOVERY_ITEM:
                case VCLOUD_DIRECTOR:
                case VCLOUD_ORG:
                case VCLOUD_VDC:
                case VCLOUD_VAPP:
                    // These default to empty lists, so the appends after the branch add nothing
                    // for kinds a branch does not fill.
                    Collection<Organization> organizations = Collections.emptyList();
                    Collection<VirtualDatacenter> virtualDatacenters = Collections.emptyList();
                    Collection<Vapp> vapps = Collections.emptyList();
                    Collection<VirtualMachine> virtualMachines = Collections.emptyList();

                    // Each source type lists one level down: a discovery item its director, a
                    // director the organizations of its discovery item, an organization its
                    // datacenters, a datacenter its vApps, storage profiles and networks, and a
                    // vApp its VMs and vApp networks.
                    if (VCLOUD_DISCOVERY_ITEM.equals(sourceNodeType)) {
                        VcloudDiscoveryItem di = gr.get(VcloudDiscoveryItem.class, id);
                        rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));

                        if (canInclude(VCLOUD_DIRECTOR, includeTypes, excludeTypes)) {
                            VcloudDirector vcd = vcloudDirectorService.getWithDiscoveryItem(di);
                            if (vcd != null) {
                                appendTo(rootNode, Collections.singletonList(vcd));
                            }
                        }
                    } else if (VCLOUD_DIRECTOR.equals(sourceNodeType)) {
                        VcloudDirector vcd = gr.get(VcloudDirector.class, id);
                        rootNode = inventoryNodeService.createWithChildren(vcd, new ArrayList<>(5));

                        if (canInclude(VCLOUD_ORG, includeTypes, excludeTypes)) {
                            organizations = organizationService.getWithDiscoveryItem(vcd.getDiscoveryItem());
                        }
                    } else if (VCLOUD_ORG.equals(sourceNodeType)) {
                        Organization org = gr.get(Organization.class, id);
                        rootNode = inventoryNodeService.createWithChildren(org, new ArrayList<>(5));

                        if (canInclude(VCLOUD_VDC, includeTypes, excludeTypes)) {
                            virtualDatacenters = virtualDatacenterService.getByOrganization(org);
                        }
                    } else if (VCLOUD_VDC.equals(sourceNodeType)) {
                        VirtualDatacenter vdc = gr.get(VirtualDatacenter.class, id);
                        rootNode = inventoryNodeService.createWithChildren(vdc, new ArrayList<>(5));

                        if (canInclude(VCLOUD_VAPP, includeTypes, excludeTypes)) {
                            vapps = vappService.getByVirtualDatacenter(vdc);
                        }
                        // Storage profiles and networks are appended right away, so they come
                        // before the vApps that are appended after the branch.
                        if (canInclude(VCLOUD_VDC_STORAGE_PROFILE, includeTypes, excludeTypes)) {
                            appendTo(rootNode, vdc.getVdcStorageProfiles());
                        }
                        if (canInclude(VCLOUD_VDC_NETWORK, includeTypes, excludeTypes)) {
                            appendTo(rootNode, vdc.getVdcNetworks());
                        }
                    } else if (VCLOUD_VAPP.equals(sourceNodeType)) {
                        Vapp vapp = gr.get(Vapp.class, id);
                        vapp.getVdc();
                        rootNode = inventoryNodeService.createWithChildren(vapp, new ArrayList<>(5));

                        if (canInclude(VCLOUD_VM, includeTypes, excludeTypes)) {
                            virtualMachines = virtualMachineService.getByVapp(vapp);
                        }
                        if (canInclude(VCLOUD_VAPP_NETWORK, includeTypes, excludeTypes)) {
                            appendTo(rootNode, vapp.getVappNetworks());
                        }
                    } else {
                        throw new FeatureNotSupportedException();
                    }

                    // The collected lists are appended in a fixed order after any type-specific
                    // children: organizations, datacenters, vApps, then VMs.
                    appendTo(rootNode, organizations);
                    appendTo(rootNode, virtualDatacenters);
                    appendTo(rootNode, vapps);
                    appendTo(rootNode, virtualMachines);

                    break;
                // A VM is a leaf here, so its node is returned with an empty child list.
                case VCLOUD_VM:
                    VirtualMachine vm = gr.get(VirtualMachine.class, id);
                    rootNode = inventoryNodeService.createWithChildren(vm, new ArrayList<>(5));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
        return rootNode;
    }

    /**
     * The parent is returned unchanged unless it is a VcloudDiscoveryItem. In that case it is
     * returned only when considerDiscoverItem is set, and otherwise null is returned, so objects
     * directly under a discovery item become top-level.
     */
    @Override
    protected CustomHierarchicalProvider getCustomHierarchicalProvider(INVENTORY_VIEW_TYPE viewType, boolean considerDiscoverItem) {
        return item -> {
            Hierarchical parent = item.getParent();
            if (parent != null && (parent instanceof VcloudDiscoveryItem))
                return considerDiscoverItem ? parent : null;
            else return parent;
        };
    }

    /**
     * A non-empty filter runs a partial-name search, and anything else lists all objects sorted by
     * name. The extra name/value pairs, such as "isTemplate", false, are passed to both queries.
     */
    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        return ((filter != null) && !filter.isEmpty())
                ? gr.searchByPartialName(clazz, filter, attrNameValuePairs)
                : gr.getSortedByName(clazz, attrNameValuePairs)
                ;
    }


    /**
     * A null collection is accepted and ignored, which covers the null director list in the rooted
     * case.
     */
    private void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context)
            throws InventoryNodeFactoryException {

        if (objects != null) {
            for (Identifiable o : objects) {
                context.getOrCreateNode(o);
            }
        }
    }

    /**
     * The collection must be non-null, and each item gets a freshly created node appended to the
     * given node, with no check for nodes already present.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    /**
     * Counts the discovery item's objects by walking organization to datacenter to vApp to VM,
     * with one query per container. For example, 2 organizations with 3 datacenters each, each
     * holding 4 vApps, gives orgCount 2, vdcCount 6 and vappCount 24, and needs 2 datacenter
     * queries, 6 vApp queries and 24 VM queries.
     */
    private DiscoveryItemStatsHolder collectStatsFor(VcloudDiscoveryItem di) throws VcloudDiscoveryException {
        try {
            DiscoveryItemStatsHolder response = new DiscoveryItemStatsHolder();
            List<Organization> organizations = new ArrayList<>();

            // Without a director, the organization list stays empty, so every count is zero and
            // targetVid stays unset.
            VcloudDirector vcloudDirector = vcloudDirectorService.getWithDiscoveryItem(di);
            if (vcloudDirector != null) {
                response.setTargetVid(InventoryTypeService.toVid(vcloudDirector));
                organizations = organizationService.getWithDiscoveryItem(di);
            }

            int orgCount = organizations.size();
            int vdcCount = 0;
            int vappCount = 0;
            int vmCount = 0;

            if (orgCount > 0) {
                for (Organization org : organizations) {
                    List<VirtualDatacenter> virtualDatacenters = virtualDatacenterService.getByOrganization(org);
                    vdcCount += virtualDatacenters.size();

                    for (VirtualDatacenter vdc : virtualDatacenters) {
                        List<Vapp> vapps = vappService.getByVirtualDatacenter(vdc);
                        vappCount += vapps.size();

                        for (Vapp vapp : vapps) {
                            List<VirtualMachine> vms = virtualMachineService.getByVapp(vapp);
                            vmCount += vms.size();
                        }
                    }
                }
            }

            response
                    .setOrgCount(orgCount)
                    .setVdcCount(vdcCount)
                    .setVappCount(vappCount)
                    .setVmCount(vmCount);

            return response;
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }
}
