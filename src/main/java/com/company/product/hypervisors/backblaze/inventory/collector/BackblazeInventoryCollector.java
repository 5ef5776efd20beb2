/*
 * Builds the Backblaze inventory tree, with discovery-item nodes and bucket nodes, and converts a
 * discovery item into its API DTO. collect and search both go through
 * collectVirtualEnvironmentView. It loads either every item and bucket, a name-filtered set, or
 * only one item's buckets, and turns each object into a node through one shared
 * InventoryCollectContext. Buckets are then marked as having no children. listChildren handles
 * tree expansion by type: it lists top-level objects when the id is invalid and a discovery item's
 * buckets otherwise. The DTO combines state info, lock status, bucket count and alert details. The
 * gr resolver and inventoryNodeService used throughout are inherited from the base collector.
 */
package com.company.product.hypervisors.backblaze.inventory.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.backblaze.discovery.dto.BackblazeDiscoveryItemDto;
import com.company.product.api.hypervisors.backblaze.inventory.dto.BucketNodeDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryItemServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeBucketService;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeDiscoveryItemService;
import com.company.product.services.core.annotations.N;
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
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class BackblazeInventoryCollector extends AbstractInventoryCollector {

    @Autowired
    private BackblazeBucketService backblazeBucketService;
    @Autowired
    private BackblazeDiscoveryItemService backblazeDiscoveryItemService;
    /**
     * Used only to report in the DTO whether an item is currently locked.
     */
    @Autowired
    private LockService lockService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(
            ApiConstants.INVENTORY_VIEW_TYPE.BACKBLAZE_ENVIRONMENT);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(
            BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // A root vid limits the result to that object's subtree; collect never passes a filter
            // in either branch.
            String rootVid = request.getRootNodeVid();
            if(rootVid != null) {
                Identifiable root = InventoryUtils.get(gr, rootVid);
                return collectVirtualEnvironmentView(root, null);
            } else {
                return collectVirtualEnvironmentView(null, null);
            }
        } catch(Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Both arguments may be null, but a root combined with a non-empty filter is not supported.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter) throws InventoryCollectorException {
        try {
            boolean isFiltered = filter != null && !filter.isEmpty();
            if(candidateRoot != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }
            // Without a root, an empty placeholder node gathers the top-level nodes, and the
            // method returns its children list, not the node itself.
            InventoryNode root = candidateRoot == null
                ? new InventoryNodeImpl() : inventoryNodeService.create(candidateRoot);
            root.setChildren(new ArrayList<>(5));

            // One context is shared by both processNodes passes and the bucket loop, so all three
            // ask the same context for their nodes.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            // With a root, the discovery-item list stays null, and processNodes then does nothing
            // for it, so only that item's buckets are produced.
            List<BackblazeDiscoveryItem> backblazeDiscoveryItems = null;
            List<BackblazeBucket> buckets;
            if(candidateRoot != null) {
                // Any root other than a discovery item, for example a bucket, is rejected.
                if(!(candidateRoot instanceof BackblazeDiscoveryItem)) {
                    throw new FeatureNotSupportedException();
                }
                buckets= backblazeBucketService.getByDiscoveryItem((BackblazeDiscoveryItem) candidateRoot);
            } else {
                // An empty filter string counts as no filter, the same as null.
                backblazeDiscoveryItems = loadFilteredIf(BackblazeDiscoveryItem.class, filter);
                buckets = loadFilteredIf(BackblazeBucket.class, filter);
            }

            //BackblazeDiscoveryItem Nodes
            processNodes(backblazeDiscoveryItems, context);

            //Bucket Nodes
            processNodes(buckets, context);

            // bucket nodes are listed without children here
            for(BackblazeBucket bucket : buckets) {
                // The cast relies on the context building BucketNodeDto nodes for buckets; marking
                // them childless keeps buckets unexpandable in this view.
                BucketNodeDto bucketNode = (BucketNodeDto) context.getOrCreateNode(bucket);
                bucketNode.setNoChildren();
            }

            return root.getChildren();
        } catch(Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        return null;
    }

    /**
     * A null collection is a no-op; otherwise each object's node gets an empty children list
     * unless it already has one.
     */
    private void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects != null) {
            for (Identifiable o : objects) {
                InventoryNode node = context.getOrCreateNode(o);
                if (node.getChildren() == null) {
                    node.setChildren(new ArrayList<>());
                }
            }
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        // Search never passes a root, so the unsupported root-plus-filter case cannot arise from
        // this path.
        return collectVirtualEnvironmentView(null, request.getFilter());
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes, @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
        // An invalid id means a top-level listing built from the requested types; a null
        // includeTypes yields an empty root.
        if(!ValidationUtils.isValidId(id)) {
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                // Types that are not Backblaze types are skipped. For example, includeTypes
                // holding the bucket type and another hypervisor's type lists only buckets, sorted
                // by name.
                BackblazeConstants.TYPE targetType = BackblazeConstants.TYPE.getByValue(requestedType);
                if (targetType == null) continue;

                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                // Discovery items and buckets are listed at the top level. Any other Backblaze type
                // throws.
                if(targetType == BackblazeConstants.TYPE.BACKBLAZE_BUCKET
                        || targetType == BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM) {
                    List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                    appendTo(rootNode, list);
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
            return rootNode;
        }

        // With a valid id, type must be the exact name of an enum constant, or valueOf throws
        // IllegalArgumentException. Only discovery items can be expanded, and every other type
        // throws.
        BackblazeConstants.TYPE sourceNodeType = BackblazeConstants.TYPE.valueOf(type);
        if(sourceNodeType == BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM) {
            BackblazeDiscoveryItem di = gr.get(BackblazeDiscoveryItem.class, id);
            InventoryNode rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
            // Buckets are added only when the include and exclude sets allow the bucket type.
            if(canInclude(BackblazeConstants.TYPE.BACKBLAZE_BUCKET, includeTypes, excludeTypes)) {
                appendTo(rootNode, backblazeBucketService.getByDiscoveryItem(di));
            }
            return rootNode;
        }
        throw new FeatureNotSupportedException();
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return BackblazeDiscoveryItem.class;
    }

    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The unchecked cast to T means callers must expect a BackblazeDiscoveryItemDto.
            // Passing any other item type fails with a ClassCastException, which is wrapped in
            // InventoryCollectorException.
            return (T) toDto((BackblazeDiscoveryItem) discoveryItem);
        } catch(Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {

        // Expects the DTO built by toDto. It copies access key, region and bucket count before the
        // shared fields.
        BackblazeDiscoveryItemDto backblazeDIDto = (BackblazeDiscoveryItemDto) discoveryItem;
        dto.setAccessKey(backblazeDIDto.getAccessKey())
            .setRegion(backblazeDIDto.getRegion())
            .setBucketCount(backblazeDIDto.getBucketCount());
        convertCommonData(backblazeDIDto, dto);
    }

    private BackblazeDiscoveryItemDto toDto(BackblazeDiscoveryItem di) throws BackblazeDiscoveryItemServiceException {
        boolean locked = lockService.isLocked(di);
        // The vid is built as type name, a dash and the id, so id 42 gives the type name followed
        // by "-42"; the same string is reused as the target vid.
        String diVid = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeName() + "-" + di.getId();
        BackblazeStateInfo si = di.getStateInfo();
        String discoveryRegion = di.getRegion();

        // Discovered-once is true as soon as a create is no longer pending, and edited is true
        // while a change is pending.
        BackblazeDiscoveryItemDto dto = (BackblazeDiscoveryItemDto) new BackblazeDiscoveryItemDto()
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

        //set bucket count
        int bucketCount = backblazeDiscoveryItemService.getBucketCount(di);

        dto.setAccessKey(di.getAccessKey());
        dto.setRegion(discoveryRegion);
        dto.setBucketCount(bucketCount);

        // Alert fields stay unset when the state info holds no alert.
        Alert alert = si.getAlert();
        if(alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                .setAlertTitle(alert.getTitle())
                .setAlertDescription(alert.getDescription());
        }
        // The host count is fixed at 1, and the target vid is the item's own vid.
        dto.setHostCount(1)
            .setTargetVid(diVid);

        return dto;
    }

    /**
     * Extra attribute name and value pairs are passed to both queries. A null or empty filter
     * returns every match sorted by name, and any other filter does a partial-name search.
     */
    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        return !(filter == null || filter.isEmpty())
            ? gr.searchByPartialName(clazz, filter, attrNameValuePairs)
            : gr.getSortedByName(clazz, attrNameValuePairs);
    }

    /**
     * Adds one node per item in the order given; an empty collection leaves the node unchanged.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for(Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

}
