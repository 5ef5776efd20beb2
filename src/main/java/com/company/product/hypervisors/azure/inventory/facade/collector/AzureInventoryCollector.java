/*
 * Builds the Azure blob environment inventory tree and turns Azure discovery items into DTOs.
 * collect resolves an optional root vid and hands off to collectVirtualEnvironmentView. That
 * method creates a root node and wraps it in an AzureInventoryCollectContext. It then passes
 * discovery items and blob containers through processNodes and returns the root's children. toDto
 * assembles a discovery item DTO from the item, its StateInfo, its lock status and a container
 * count from AzureBlobContainerService; convertSpecificDetail copies the Azure fields from such a
 * DTO into the generic inventory DTO.
 */
package com.company.product.hypervisors.azure.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.azure.discovery.dto.AzureDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * AZURE implementation of inventory collector.
 */
@Component
public class AzureInventoryCollector extends AbstractInventoryCollector {

    /**
     * Supplies the blob containers of a discovery item and their count, used when building the
     * tree and the DTO.
     */
    @Autowired
    private AzureBlobContainerService azureBlobContainerService;

    /**
     * Only queried in toDto to fill the locked flag of a discovery item DTO.
     */
    @Autowired
    private LockService lockService;

    /**
     * The single view this collector answers for; collect treats every view type the same way.
     */
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.AZURE_BLOB_ENVIRONMENT);
    }

    /**
     * Discovery items and blob containers are the two entity types this collector lists.
     */
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(AzureConstants.TYPE.AZURE_DISCOVERY_ITEM,
                AzureConstants.TYPE.AZURE_BLOB_CONTAINER);
    }

    /**
     * The transaction is read-only, and noRollbackFor Throwable keeps failures, which are rethrown
     * wrapped, from marking it for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            List result;
            // The blob environment case falls through to default, so every view type takes the
            // same path.
            switch (request.getViewType()) {
                case AZURE_BLOB_ENVIRONMENT:
                default:
                    String rootVid = request.getRootNodeVid();
                    if (rootVid != null) {
                        // A vid that resolves to a non-Identifiable object fails this cast; the
                        // ClassCastException is caught below and wrapped.
                        Identifiable root = (Identifiable) InventoryUtils.get(gr, rootVid);
                        return collectVirtualEnvironmentView(root, null, request.getViewType());
                    } else {
                        // With no root vid the whole environment is collected from the top.
                        result = collectVirtualEnvironmentView(null, null, request.getViewType());
                    }
            }
            return result;
        } catch (Throwable t) {
            // Catching Throwable also wraps FeatureNotSupportedException from unsupported roots,
            // so callers only see InventoryCollectorException.
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected InventoryNode listChildren(Long inventoryRootId, String viewType, Set<String> includeTypes,
                                         Set<String> excludeTypes, List<String> includeItems, List<DataFilterCriterion> filterCriterions)
            throws Exception {
        return null;
    }

    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        return null;
    }

    @Override
    public List<InventoryNode> getVirtualMachines(Long inventoryRootId, String viewType) throws Exception {
        return null;
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return AzureDiscoveryItem.class;
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // Requires the incoming DTO to be an AzureDiscoveryItemDto, as produced by toDto; any
        // other subtype throws ClassCastException here, which this method does not catch.
        AzureDiscoveryItemDto azureDIDto = (AzureDiscoveryItemDto) discoveryItem;
        dto.setStorageAccount(azureDIDto.getStorageAccount())
                .setTenantId(azureDIDto.getTenantId())
                .setClientSecret(azureDIDto.getClientSecret())
                .setAzureBlobContainerCount(azureDIDto.getAzureBlobContainerCount())
                .setStorageAccountType(azureDIDto.getStorageAccountType())
                .setClientId(azureDIDto.getClientId());
        // Common fields are copied after the Azure-specific ones.
        convertCommonData(azureDIDto, dto);
    }

    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The cast to T is unchecked, so the caller's chosen T is only checked where the
            // result is used; a non-Azure discovery item fails the AzureDiscoveryItem cast and is
            // wrapped.
            return (T) toDto((AzureDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    private AzureDiscoveryItemDto toDto(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        // di.getStateInfo() must not be null, since si is dereferenced for status, change status
        // and progress.
        boolean locked = lockService.isLocked(di);
        String diVid = InventoryTypeService.toVid(di);
        StateInfo si = di.getStateInfo();
        AzureDiscoveryItemDto dto = (AzureDiscoveryItemDto) (new AzureDiscoveryItemDto())
                .setVid(diVid)
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());

        // A failure in the count lookup leaves toDto with AzureBlobContainerServiceException,
        // which convertToDIDto wraps.
        int blobContainerCount = azureBlobContainerService.getAzureBlobContainerCount(di);
        dto.setStorageAccount(di.getStorageAccount())
                .setTenantId(di.getTenantId())
                .setClientId(di.getClientId())
                .setClientSecret(di.getClientSecret())
                .setAzureBlobContainerCount(blobContainerCount)
                .setStorageAccountType(DtoHelperService.convertTo(ApiConstants.AZURE_STORAGE_ACCOUNT_TYPE.class, di.getStorageAccountType()))
                .setTargetVid(diVid);

        // Without an alert the three alert fields stay unset.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot,
                                                              @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType)
            throws InventoryNodeFactoryException,
            AzureBlobContainerServiceException {

        boolean isBlobEnvironmentView = ApiConstants.INVENTORY_VIEW_TYPE.AZURE_BLOB_ENVIRONMENT.equals(viewType);
        // Null and empty both mean unfiltered; collect passes null, so isFiltered is false on its
        // paths.
        boolean isFiltered = filter != null && !filter.isEmpty();
        // A given root combined with a filter is rejected.
        if (candidateRoot != null && isFiltered) {
            throw new FeatureNotSupportedException();
        }
        // Without a root, a bare InventoryNodeImpl acts as an unseen top whose children become the
        // result; otherwise the node is created from the root entity.
        InventoryNode root = (candidateRoot == null) ? new InventoryNodeImpl() :
                inventoryNodeService.create(candidateRoot);
        // The children list exists before any node is processed, so an empty result is an empty
        // list, not null.
        root.setChildren(new ArrayList<InventoryNode>(5));

        AzureInventoryCollectContext context = new AzureInventoryCollectContext(root, inventoryNodeService, isFiltered);
        List<AzureDiscoveryItem> azureDiscoveryItems = null;
        // For a discovery item root only that item's containers are collected; azureDiscoveryItems
        // is still null here, so the first processNodes call returns at once.
        if (candidateRoot instanceof AzureDiscoveryItem) {
            List<AzureBlobContainer> azureBlobContainers = azureBlobContainerService.getByDiscoveryItem((AzureDiscoveryItem) candidateRoot);
            processNodes(azureDiscoveryItems, context);
            processNodes(azureBlobContainers, context);
        } else if (candidateRoot == null) {
            // Both lists come sorted by name, and all discovery items are processed before any
            // blob container.
            azureDiscoveryItems = gr.getAllSortedByName(AzureDiscoveryItem.class);
            processNodes(azureDiscoveryItems, context);
            processNodes(gr.getAllSortedByName(AzureBlobContainer.class), context);
        } else {
            // Any root other than a discovery item is rejected.
            throw new FeatureNotSupportedException();
        }
        // The children are returned, not the root node itself.
        return root.getChildren();
    }

    /**
     * Process objects for insertion of them in inventory nodes.
     *
     * @param objects Objects to process.
     * @param context Util for inventory collector phase.
     */
    private void processNodes(Collection<? extends Identifiable> objects, AzureInventoryCollectContext context) throws InventoryNodeFactoryException {
        // A null collection is skipped with no nodes created.
        if (objects != null) {
            for (Identifiable o : objects) {
                InventoryNode node = context.getOrCreateNode(o);
                // Every processed node ends up with a non-null children list, so leaf nodes carry
                // an empty list.
                if (node.getChildren() == null) node.setChildren(new ArrayList<InventoryNode>());
            }
        }
    }

}
