package com.company.product.hypervisors.nutanix.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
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
 * Builds the Nutanix AHV inventory: clusters with their VMs for the virtual environment view, the
 * children of a discovery item, cluster, host or VM, and the DTO of a discovery item. Public entry
 * points wrap every failure in InventoryCollectorException.
 */
@Component
public class NutanixInventoryCollector extends AbstractInventoryCollector {

    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private StorageContainerService storageContainerService;
    @Autowired
    private LockService lockService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.NUTANIX_VIRTUAL_ENVIRONMENT);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(
                NutanixConstants.TYPE.NUTANIX_VM,
                NutanixConstants.TYPE.NUTANIX_CLUSTER,
                NutanixConstants.TYPE.NUTANIX_HOST,
                NutanixConstants.TYPE.NUTANIX_NETWORK,
                NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER,
                NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM);
    }

    /**
     * A discovery item root lists its clusters with their VMs; a cluster root lists its VMs; a
     * host root lists the VMs running on it. Without a root, every cluster with its VMs.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            String rootVid = request.getRootNodeVid();
            if (rootVid == null) {
                return collectVirtualEnvironmentView(null, null);
            }
            Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
            if (NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeName().equals(rootNodeInfo.getOne())
                    || NutanixConstants.TYPE.NUTANIX_CLUSTER.getTypeName().equals(rootNodeInfo.getOne())) {
                Identifiable root = (Identifiable) InventoryUtils.get(gr, rootNodeInfo);
                return collectVirtualEnvironmentView(root, null);
            }
            if (NutanixConstants.TYPE.NUTANIX_HOST.getTypeName().equals(rootNodeInfo.getOne())) {
                Set<String> includeTypes = CollectionUtils.set(NutanixConstants.TYPE.NUTANIX_VM.getTypeName());
                return listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), includeTypes, null, null,
                        request.getAdditionalFilters()).getChildren();
            }
            throw new FeatureNotSupportedException();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            return collectVirtualEnvironmentView(null, request.getFilter());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        NutanixConstants.TYPE sourceNodeType = NutanixConstants.TYPE.valueOf(type);
        try {
            InventoryNode rootNode;
            switch (sourceNodeType) {
                case NUTANIX_DISCOVERY_ITEM:
                    NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, id);
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                    appendTo(rootNode, virtualMachineService.getByDiscoveryItem(di));
                    break;
                case NUTANIX_VM:
                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
                    appendTo(rootNode, CollectionUtils.arl(gr.get(VirtualMachine.class, id)));
                    break;
                case NUTANIX_CLUSTER:
                    NutanixCluster cluster = gr.get(NutanixCluster.class, id);
                    rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
                    appendTo(rootNode, virtualMachineService.getByCluster(cluster));
                    break;
                case NUTANIX_HOST:
                    NutanixHost host = gr.get(NutanixHost.class, id);
                    rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
                    appendTo(rootNode, virtualMachineService.getByHost(host));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
                                         @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;
        if (!ValidationUtils.isValidId(id)) {
            // Without an id every instance of each requested type is listed, sorted by name.
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                NutanixConstants.TYPE targetType = NutanixConstants.TYPE.valueOf(requestedType);
                switch (targetType) {
                    case NUTANIX_DISCOVERY_ITEM:
                    case NUTANIX_CLUSTER:
                    case NUTANIX_HOST:
                    case NUTANIX_VM:
                    case NUTANIX_DISK:
                    case NUTANIX_NIC:
                    case NUTANIX_NETWORK:
                    case NUTANIX_STORAGE_CONTAINER:
                        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                        List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
            }
            return rootNode;
        }

        switch (NutanixConstants.TYPE.valueOf(type)) {
            case NUTANIX_DISCOVERY_ITEM:
                NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, id);
                rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                if (canInclude(NutanixConstants.TYPE.NUTANIX_CLUSTER, includeTypes, excludeTypes)) {
                    appendTo(rootNode, clusterService.getByDiscoveryItem(di));
                }
                break;
            case NUTANIX_CLUSTER:
                NutanixCluster cluster = gr.get(NutanixCluster.class, id);
                rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
                if (canInclude(NutanixConstants.TYPE.NUTANIX_HOST, includeTypes, excludeTypes)) {
                    appendTo(rootNode, hostService.getByCluster(cluster));
                }
                if (canInclude(NutanixConstants.TYPE.NUTANIX_VM, includeTypes, excludeTypes)) {
                    appendTo(rootNode, virtualMachineService.getByCluster(cluster));
                }
                if (canInclude(NutanixConstants.TYPE.NUTANIX_NETWORK, includeTypes, excludeTypes)) {
                    appendTo(rootNode, gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, Network.COLUMN_CLUSTER, cluster));
                }
                if (canInclude(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, includeTypes, excludeTypes)) {
                    appendTo(rootNode, storageContainerService.getByCluster(cluster));
                }
                break;
            case NUTANIX_HOST:
                NutanixHost host = gr.get(NutanixHost.class, id);
                rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
                if (canInclude(NutanixConstants.TYPE.NUTANIX_VM, includeTypes, excludeTypes)) {
                    appendTo(rootNode, virtualMachineService.getByHost(host));
                }
                break;
            case NUTANIX_VM:
                VirtualMachine vm = gr.get(VirtualMachine.class, id);
                rootNode = inventoryNodeService.createWithChildren(vm, new ArrayList<>(5));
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
            default:
                throw new FeatureNotSupportedException();
        }
        return rootNode;
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return NutanixDiscoveryItem.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto((NutanixDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The common DTO carries no connection details, so they are read from the discovery item
     * itself.
     */
    @Override
    public void getInventoryDetails(InventoryDiscoveryItemDto dto) throws InventoryCollectorException {
        try {
            NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, dto.getRealId());
            dto.setHost(di.getHost())
                    .setUsername(di.getUsername())
                    .setPort(di.getPort());
            convertSpecificDetail(toDto(di), dto);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        convertCommonData(discoveryItem, dto);
    }

    private DiscoveryItemDto toDto(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        StateInfo si = di.getStateInfo();
        List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(di);
        List<NutanixHost> hosts = hostService.getByDiscoveryItemDirectly(di);

        DiscoveryItemDto dto = new DiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(lockService.isLocked(di))
                .setConfirmToProceed(di.getConfirmToProceed())
                .setConfirmed(di.getConfirmed())
                .setConfirmReason(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON.class, di.getConfirmReason()))
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress())
                .setVmCount(virtualMachineService.getCountByDiscoveryItem(di))
                .setHostCount(hosts.size())
                .setSubType(NutanixConstants.TYPE.NUTANIX_CLUSTER.name())
                .setTargetVid(InventoryTypeService.toVid(clusters.isEmpty() ? di : clusters.get(0)));

        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    /**
     * Clusters at the top, each with its VMs. A filter matches cluster and VM names; a VM that
     * matches is shown under its cluster even when the cluster's name does not match.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter) throws Exception {
        boolean isFiltered = filter != null && !filter.isEmpty();
        if (candidateRoot != null && isFiltered) {
            throw new FeatureNotSupportedException();
        }

        List<NutanixCluster> clusters;
        if (candidateRoot instanceof NutanixDiscoveryItem) {
            clusters = clusterService.getByDiscoveryItem((NutanixDiscoveryItem) candidateRoot);
        } else if (candidateRoot instanceof NutanixCluster) {
            clusters = CollectionUtils.arl((NutanixCluster) candidateRoot);
        } else if (candidateRoot == null) {
            clusters = isFiltered ? gr.searchByPartialName(NutanixCluster.class, filter) : gr.getAllSortedByName(NutanixCluster.class);
        } else {
            throw new FeatureNotSupportedException();
        }

        Map<Long, InventoryNode> clusterNodes = new HashMap<>();
        List<InventoryNode> result = new ArrayList<>(clusters.size());
        for (NutanixCluster cluster : clusters) {
            InventoryNode node = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
            clusterNodes.put(cluster.getId(), node);
            result.add(node);
        }

        if (isFiltered) {
            for (VirtualMachine vm : gr.searchByPartialName(VirtualMachine.class, filter)) {
                NutanixCluster cluster = vm.getCluster();
                InventoryNode parentNode = clusterNodes.get(cluster.getId());
                if (parentNode == null) {
                    parentNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
                    clusterNodes.put(cluster.getId(), parentNode);
                    result.add(parentNode);
                }
                parentNode.addChild(inventoryNodeService.create(vm));
            }
        } else {
            for (NutanixCluster cluster : clusters) {
                appendTo(clusterNodes.get(cluster.getId()), virtualMachineService.getByCluster(cluster));
            }
        }

        // Clusters a candidate root holds are listed under it, so the caller sees them as its
        // children; otherwise they are the top level.
        if (candidateRoot instanceof NutanixCluster) {
            return result.get(0).getChildren();
        }
        result.sort(Comparable::compareTo);
        return result;
    }

    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        if (items == null) {
            return;
        }
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }
}
