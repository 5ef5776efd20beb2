/*
 * Base class for inventory collectors that turns requests into calls on subclass hooks and wraps
 * every failure in those calls in InventoryCollectorException. list copies the include and exclude
 * type lists into sets and hands them to the subclass's listChildren, then returns either the root
 * or its children. getPaths resolves each vid to an object and builds a path string for it through
 * PathConstructorService, using names for UI paths and vids otherwise. getInventoryDetails loads a
 * discovery item of the subclass's class by real id, converts it, and lets the subclass fill the
 * outgoing DTO. canInclude, isInSearchLimit and convertCommonData are helpers that subclasses can
 * call from their own logic.
 */
package com.company.product.services.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.CustomHierarchicalProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.inventory.facade.path.PathConstructorService;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * The base abstract InventoryCollector.
 */
public abstract class AbstractInventoryCollector implements InventoryCollector {

    @Autowired
    protected InventoryNodeService inventoryNodeService;

    @Autowired
    protected PathConstructorService pathConstructorService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected ADDomainService adDomainService;

    /**
     * Upper bound used by isInSearchLimit; a count of 999 passes and 1000 does not.
     */
    private static final int MAX_SEARCH_RESULTS = 1000;

    @Override
    @Transactional(readOnly = true)
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        try {
            List<String> includeTypes = request.getIncludeTypes();
            List<String> excludeTypes = request.getExcludeTypes();
            // Null type lists stay null, so canInclude treats them as "all types" and "no types".
            // Copying into sets drops duplicates and gives fast contains checks.
            InventoryNode rootNode = listChildren(request.getNodeId(), request.getNodeType(),
                    includeTypes == null ? null : new HashSet<>(includeTypes),
                            excludeTypes == null ? null : new HashSet<>(excludeTypes), request.getSelectedItems(),
                            request.getAdditionalFilters());

            // With includeNodeToo the caller gets a one-element list holding the root. Otherwise
            // it gets the root's children, and null children become an empty list, so this branch
            // never returns null.
            return request.isIncludeNodeToo() ? CollectionUtils.arl(rootNode) : rootNode.getChildren() == null
                    ? Collections.emptyList() : rootNode.getChildren();

        } catch (Throwable t) {

            // Catches Throwable, errors included, so callers only ever see
            // InventoryCollectorException from this method.
            throw new InventoryCollectorException(t);
        }
    }



    /**
     * Builds the path of every requested vid, using names for UI paths and vids otherwise.
     *
     * @param request CollectInventoryPathRequest
     * @return one {@link NamePathDto} per requested vid, in request order.
     * @throws InventoryCollectorException in case of exceptions.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {

        try {

            String[] vidList = request.getVidList();
            // The result array is the same size as the request and is filled by index, so
            // pathList[i] always belongs to vidList[i].
            NamePathDto[] pathList = new NamePathDto[vidList.length];

            PathConstructorService.ATTRIBUTE targetAttr;
            // Only the UI path type produces name-based paths; every other path type falls to the
            // default branch and produces vid-based paths.
            switch (request.getPathType()) {
            case UI:
                targetAttr = PathConstructorService.ATTRIBUTE.NAME;
                break;
            default:
                targetAttr = PathConstructorService.ATTRIBUTE.VID;
                break;
            }

            // Fetched once and reused for every vid in the loop; with the default hook it is null.
            CustomHierarchicalProvider customHierarchicalProvider = getCustomHierarchicalProvider(
                    request.getViewType(), request.isConsiderDiscoverItem());

            for (int i = 0; i < vidList.length; i++) {

                String vid = vidList[i];

                // The resolved object is cast to Hierarchical. A vid that resolves to another type
                // throws ClassCastException, which is wrapped below and fails the whole call, so
                // no partial array is returned.
                Object item = InventoryUtils.get(gr, vid);
                String path = pathConstructorService.create(((Hierarchical) item), false, targetAttr,
                        customHierarchicalProvider);
                // Each result carries its vid and a one-element path array.
                pathList[i] = new NamePathDto(vid, new String[] { path });
            }

            return pathList;

        } catch (Throwable t) {

            throw new InventoryCollectorException(t);
        }
    }

    /**
     * List all children below root in given node.
     *
     * @param includeTypes empty or null for all.
     * @param excludeTypes empty or null for none.
     * @param selectedNodeNamePathTokens starting nodeName for highlighting for current selection in current path, token value by for ex. root/child1/child2/child3/current (withOUT parent)/rest-of-children
     * @return an {@link InventoryNode} root node for the tree structure including
     *         all the children of given root.
     * @throws Exception in case of exceptions.
     */
    protected abstract InventoryNode listChildren(Long nodeId, String nodeType,
            @N Set<String> includeTypes,
            @N Set<String> excludeTypes,
            @N List<String> selectedNodeNamePathTokens,
            @N List<DataFilterCriterion> additionalFilters) throws Exception;

    /**
     * Default hook that returns null for any view type, so getPaths passes no custom provider to
     * the path constructor unless a subclass overrides this.
     */
    protected CustomHierarchicalProvider getCustomHierarchicalProvider(ApiConstants.INVENTORY_VIEW_TYPE viewType, boolean considerDiscoverItem) {
        return null;
    }

    /**
     * A type passes when the include set is null, empty or contains it, and the exclude set is
     * null, empty or lacks it. For example, type "VM" with include {VM} and exclude {VM} is
     * rejected because the exclude check fails. Type "VM" with an empty include set and exclude
     * {HOST} is accepted.
     */
    protected boolean canInclude(String type, @N Set<String> includeTypes, @N Set<String> excludeTypes) {
        if ((includeTypes == null || includeTypes.isEmpty() || includeTypes.contains(type)) &&
                (excludeTypes == null || excludeTypes.isEmpty() || !excludeTypes.contains(type))) {

            return true;
        }

        return false;
    }

    /**
     * Applies the same include and exclude rule as the String overload, using type.getTypeName()
     * as the compared value.
     */
    protected boolean canInclude(HasTypeId type, @N Set<String> includeTypes, @N Set<String> excludeTypes) {
        if ((includeTypes == null || includeTypes.isEmpty() || includeTypes.contains(type.getTypeName()))
                && (excludeTypes == null || excludeTypes.isEmpty() || !excludeTypes.contains(type.getTypeName()))) {

            return true;
        }

        return false;
    }

    /**
     * Method used to implement non-DB dependent limit on listed items.
     */
    protected boolean isInSearchLimit(int itemCount) {
        // The comparison is strict, so a subclass that checks before adding stops at 1000 items.
        return itemCount < MAX_SEARCH_RESULTS;
    }

    /**
     * Small utility method to avoid overridding by other collectors.
     */
    @Override
    public Collection<? extends HasTypeId> getListArtificialTypes() {
        // Returns an empty list, so collectors that do not override this report no artificial
        // types.
        return Collections.emptyList();
    }

    @Override
    public void getInventoryDetails(InventoryDiscoveryItemDto dto) throws InventoryCollectorException {

        try {

            // realId is parsed with Long.valueOf, so a non-numeric value throws
            // NumberFormatException, which is then wrapped. The entity class comes from the
            // subclass hook.
            DiscoveryItem di = (DiscoveryItem) gr.get(getDiscoveryItemClass(), Long.valueOf(dto.getRealId()));

            // The converted DTO is the source for convertSpecificDetail, which writes into the
            // caller's dto. The caller's dto is the only output of this method.
            DiscoveryItemDto dIDto = convertToDIDto(di);
            convertSpecificDetail(dIDto, dto);

        } catch (Throwable t) {

            throw new InventoryCollectorException(t);
        }

    }

    /**
     * Entity class that getInventoryDetails loads by real id; the loaded object is cast to
     * DiscoveryItem.
     */
    protected abstract Class getDiscoveryItemClass();

    /**
     * Subclass hook that copies type-specific fields from the converted item into the outgoing
     * dto; convertCommonData is available for the shared fields.
     */
    protected abstract void convertSpecificDetail(DiscoveryItemDto discoveryItemDto, InventoryDiscoveryItemDto dto);

    /**
     * Convert common data
     *
     * @param diDTO DTO for the type
     * @param dto dto to be sent to client
     */
    protected void convertCommonData(DiscoveryItemDto diDTO, InventoryDiscoveryItemDto dto) {

        // Each setter returns the dto, which allows one chained statement. Values are copied as
        // they are, so null fields in diDTO stay null in dto.
        dto.setVid(diDTO.getVid()).setMasterVid(diDTO.getMasterVid()).setName(diDTO.getName())
        .setState(diDTO.getState()).setStatus(diDTO.getStatus()).setChangeStatus(diDTO.getChangeStatus())
        .setPreventModification(diDTO.getPreventModification()).setLocked(diDTO.getLocked())
        //configuration
        .setConfirmToProceed(diDTO.getConfirmToProceed()).setConfirmReason(diDTO.getConfirmReason())
        .setWasDiscoveredOnce(diDTO.getWasDiscoveredOnce()).setWasEdited(diDTO.getWasEdited())
        .setProgress(diDTO.getProgress()).setTargetVid(diDTO.getTargetVid())
        //statistics
        .setHostCount(diDTO.getHostCount()).setVmCount(diDTO.getVmCount()).setSubType(diDTO.getSubType())
        .setVmTemplateCount(diDTO.getVmTemplateCount())
        //alerts
        .setAlertErrorCode(diDTO.getAlertErrorCode()).setAlertTitle(diDTO.getAlertTitle())
        .setAlertDescription(diDTO.getAlertDescription());

    }
}
