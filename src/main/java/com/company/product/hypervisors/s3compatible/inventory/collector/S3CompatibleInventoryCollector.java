/*
 * Builds inventory tree nodes for S3-compatible accounts (discovery items) and their buckets, and
 * turns an account into a DTO for the UI. collect and search both go through
 * collectVirtualEnvironmentView. It loads either one account's buckets, or all accounts and all
 * buckets, optionally narrowed by a partial-name filter. It registers each object as a node
 * through an InventoryCollectContext, then marks the bucket nodes as leaves. listChildren serves
 * lazy expansion: with no valid id it lists top-level objects of the requested types, and with an
 * account id it lists that account's buckets.
 */
package com.company.product.hypervisors.s3compatible.inventory.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.S3CompatibleDiscoveryItemDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleBucketNodeDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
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
public class S3CompatibleInventoryCollector extends AbstractInventoryCollector {
    @Autowired
    private S3CompatibleBucketService s3CompatibleBucketService;
    @Autowired
    private LockService lockService;
    @Autowired
    private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.S3_COMPATIBLE_ENVIRONMENT);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM);
    }

    /**
     * A request carrying a root vid is resolved to its entity, and only that entity's subtree is
     * collected; without one, every account and bucket is collected unfiltered. Any failure,
     * including a root of an unsupported type, surfaces as InventoryCollectorException.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                Identifiable root = (Identifiable) InventoryUtils.get(gr, rootVid);
                return collectVirtualEnvironmentView(root, null);
            } else {
                return collectVirtualEnvironmentView(null, null);
            }
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Root and filter are mutually exclusive. The result is the children list of the root node
     * handed to the context, not the root itself, so callers receive the top-level nodes directly.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter) throws InventoryCollectorException {
        try {
            boolean isFiltered = filter != null && !filter.isEmpty();
            // A name filter only applies to the full listing; combining it with a specific root is
            // rejected.
            if (candidateRoot != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }

            // Without a root, an empty InventoryNodeImpl serves only as a container whose children
            // list becomes the return value.
            InventoryNode root = (candidateRoot == null) ? new InventoryNodeImpl() : inventoryNodeService.create(candidateRoot);
            root.setChildren(new ArrayList<>(5));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            // Stays null when a root is given, so processNodes skips accounts and only that
            // account's buckets are added.
            List<S3CompatibleDiscoveryItem> s3CompatibleDiscoveryItems = null;
            List<S3CompatibleBucket> buckets;

            if (candidateRoot != null) {
                if (candidateRoot instanceof S3CompatibleDiscoveryItem) {
                    buckets = s3CompatibleBucketService.getByDiscoveryItem((S3CompatibleDiscoveryItem) candidateRoot);
                } else {
                    // Any root other than an account, such as a bucket, is unsupported here.
                    throw new FeatureNotSupportedException();
                }
            } else {
                s3CompatibleDiscoveryItems = loadFilteredIf(S3CompatibleDiscoveryItem.class, filter);
                buckets = loadFilteredIf(S3CompatibleBucket.class, filter);
            }

            processNodes(s3CompatibleDiscoveryItems, context);
            processNodes(buckets, context);

            // Buckets never have children, so each bucket node obtained from the context is
            // flagged as a leaf, replacing the empty list processNodes gave it. The cast expects
            // the context to yield S3CompatibleBucketNodeDto for buckets; anything else fails and
            // is wrapped below.
            for (S3CompatibleBucket bucket : buckets) {
                S3CompatibleBucketNodeDto bucketNode = (S3CompatibleBucketNodeDto) context.getOrCreateNode(bucket);
                bucketNode.setNoChildren();
            }

            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        return null;
    }

    /**
     * Only S3CompatibleDiscoveryItem instances are accepted; another DiscoveryItem kind fails the
     * cast and becomes InventoryCollectorException. The result is cast unchecked to whatever DTO
     * type the caller expects.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto((S3CompatibleDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Combines the item's own fields, its state info, its lock state and the regions and bucket
     * count fetched from the discovery item service into one DTO. The state info and its change
     * status are dereferenced without null checks.
     */
    private S3CompatibleDiscoveryItemDto toDto(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        boolean locked = lockService.isLocked(di);
        String diVid = InventoryTypeService.toVid(di);
        S3CompatibleStateInfo si = di.getStateInfo();
        List<String> discoveryRegions = s3CompatibleDiscoveryItemService.getRegions(di);

        // wasDiscoveredOnce is true unless a create is still pending, and wasEdited is true
        // exactly when a change is pending.
        S3CompatibleDiscoveryItemDto dto = (S3CompatibleDiscoveryItemDto) new S3CompatibleDiscoveryItemDto()
                .setVid(diVid)
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setWasDiscoveredOnce(si.getChangeStatus().createIsPending() ? false : true)
                .setWasEdited(si.getChangeStatus().changeIsPending() ? true : false)

                .setProgress(si.getProgress());

        int bucketCount = s3CompatibleDiscoveryItemService.getBucketCount(di);

        dto.setAccessKey(di.getAccessKey())
           .setRegions(discoveryRegions)
           .setEndpoint(di.getEndpoint())
           .setBucketCount(bucketCount)
           .setPinnedKey(di.getPinnedKey());

        // inject Alert
        Alert alert = si.getAlert();
        // Alert fields are filled only when an alert exists; otherwise they keep the DTO's
        // defaults.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
               .setAlertTitle(alert.getTitle())
               .setAlertDescription(alert.getDescription());
        }

        // Host count is fixed at 1, and the target vid is the item's own vid.
        dto.setHostCount(1);
        dto.setTargetVid(diVid);
        return dto;
    }

    /**
     * A null collection is a no-op. A node that already has a children list keeps it, so it is not
     * reset; only a node without one gets an empty list.
     */
    private void processNodes(Collection<? extends Identifiable> objects,
                              InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects == null) {
            return;
        }
        for (Identifiable o : objects) {
            InventoryNode node = context.getOrCreateNode(o);
            if (node.getChildren() == null) {
                node.setChildren(new ArrayList<>());
            }
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        // Same as a full collect, but names are matched by the filter; a null or empty filter
        // gives the unfiltered listing.
        return collectVirtualEnvironmentView(null, request.getFilter());
    }

    /**
     * An invalid id means the top level is requested. A null includeTypes is treated as an empty
     * set, which yields a root with no children.
     */
    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes,
                                         @N Set<String> excludeTypes, @N List<String> selectedItems,
                                         @N List<DataFilterCriterion> additionalFilters) throws Exception {
        if (!ValidationUtils.isValidId(id)) {
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));

            for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                S3CompatibleConstants.TYPE targetType = S3CompatibleConstants.TYPE.getByValue(requestedType);
                // Types outside the S3-compatible enum are skipped, so a request mixing in other
                // providers' types only gets the S3 ones.
                if (targetType == null) { // not an S3 Compatible type
                    continue;
                }
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                // Accounts and buckets are each listed flat and sorted by name; any other
                // S3-compatible type is rejected.
                if (targetType == S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET
                        || targetType == S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM) {
                    @SuppressWarnings("rawtypes")
                    List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                    appendTo(rootNode, list);
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
            return rootNode;
        } else {
            // Unlike getByValue above, Enum.valueOf throws IllegalArgumentException for an unknown
            // name instead of returning null.
            S3CompatibleConstants.TYPE sourceNodeType = S3CompatibleConstants.TYPE.valueOf(type);
            if (sourceNodeType == S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM) {
                S3CompatibleDiscoveryItem di = gr.get(S3CompatibleDiscoveryItem.class, id);
                InventoryNode rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                // Buckets are appended only when the include and exclude sets allow the bucket
                // type.
                if (canInclude(S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET, includeTypes, excludeTypes)) {
                    appendTo(rootNode, s3CompatibleBucketService.getByDiscoveryItem(di));
                }
                return rootNode;
            }
        }
        // Reached for a valid id whose type is not an account, for example a bucket, which has no
        // children to list.
        throw new FeatureNotSupportedException();
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return S3CompatibleDiscoveryItem.class;
    }

    /**
     * Expects the DTO produced by convertToDIDto. It copies the S3-specific fields onto the
     * inventory DTO, then the common fields.
     */
    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        S3CompatibleDiscoveryItemDto s3CompatibleDiscoveryItemDto = (S3CompatibleDiscoveryItemDto) discoveryItem;
        dto.setAccessKey(s3CompatibleDiscoveryItemDto.getAccessKey())
                .setRegions(s3CompatibleDiscoveryItemDto.getRegions())
                .setBucketCount(s3CompatibleDiscoveryItemDto.getBucketCount())
                .setEndpoint(s3CompatibleDiscoveryItemDto.getEndpoint());
        convertCommonData(s3CompatibleDiscoveryItemDto, dto);
    }

    /**
     * A non-empty filter runs a partial-name search; a null or empty filter returns all objects
     * sorted by name. The attribute pairs are passed through unchanged, and callers in this class
     * pass none.
     */
    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        return (filter != null && !filter.isEmpty()) ? gr.searchByPartialName(clazz, filter, attrNameValuePairs)
                : gr.getSortedByName(clazz, attrNameValuePairs);
    }

    /**
     * Each item becomes a new child node, in the collection's iteration order.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

}
