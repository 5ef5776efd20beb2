/*
 * Presents Oracle RMAN objects to inventory browsing and search. collect and search build a tree
 * of database groups, each holding its databases, and search keeps only databases whose names
 * contain the filter. With a root vid, collect instead lists that node's children through
 * listChildren. getVirtualMachines returns the databases under a discovery item or group, or the
 * database itself. Discovery items become DTOs built from their stored state, lock and alert.
 * Every node is made through the inherited inventory node service, and all reads run in read-only
 * transactions.
 */
package com.company.product.hypervisors.oraclerman.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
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
 * Inventory collector for Oracle RMAN: the database groups at the top, their databases below, and
 * the discovery items with the database each one found.
 */
@Component
public class OracleRmanInventoryCollector extends AbstractInventoryCollector {

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Used only to fill the locked flag of discovery item DTOs.
     */
    @Autowired
    private LockService lockService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        // No inventory view type is supported: the list is always empty.
        return CollectionUtils.arl();
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(
                OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM,
                OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_GROUP,
                OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE);
    }

    /**
     * With a root vid, the children of that node; otherwise the database groups.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // A root vid is split by fromVid into its type name and id, which listChildren takes
            // in reverse order. Only the root's children are returned, not the root node itself.
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                InventoryNode root = listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, request.getAdditionalFilters());
                return root.getChildren();
            }
            // Without a root this is the same as an unfiltered search.
            return collectEnvironment(null);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            // A null or empty filter returns every group, including groups with no databases.
            return collectEnvironment(request.getFilter());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The databases under a discovery item or a database group, or the database itself.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // Parsed outside the try, so an unknown type name escapes as IllegalArgumentException
        // rather than InventoryCollectorException.
        OracleRmanConstants.TYPE sourceNodeType = OracleRmanConstants.TYPE.valueOf(type);
        try {
            // A bare node that only collects the children and is never returned itself.
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            switch (sourceNodeType) {
                case ORACLE_RMAN_DISCOVERY_ITEM: {
                    // A discovery item holds at most one database, and a null result leaves the
                    // list empty.
                    OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(gr.get(OracleRmanDiscoveryItem.class, id));
                    if (database != null) {
                        appendTo(rootNode, CollectionUtils.arl(database));
                    }
                    break;
                }
                case ORACLE_RMAN_DATABASE_GROUP:
                    appendTo(rootNode, oracleRmanDatabaseService.getByDatabaseGroup(gr.get(OracleRmanDatabaseGroup.class, id)));
                    break;
                case ORACLE_RMAN_DATABASE:
                    appendTo(rootNode, CollectionUtils.arl(gr.get(OracleRmanDatabase.class, id)));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            // Guards against a root without a children list by returning an empty list.
            return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
                                         @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;
        // Without a valid id there is no node to start from. The listing is flat instead: all
        // objects of each included type, sorted by name, with unknown or classless type names
        // skipped. Null includeTypes gives a root with no children.
        if (!ValidationUtils.isValidId(id)) {
            // every object of each requested type, flat under a bare root
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            if (includeTypes != null) {
                for (String requestedType : includeTypes) {
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                    if (typeInfo == null || typeInfo.getClazz() == null) {
                        continue;
                    }
                    appendTo(rootNode, gr.getAllSortedByName(typeInfo.getClazz()));
                }
            }
            return rootNode;
        }
        // A valid id needs a known type name; any other name throws IllegalArgumentException here.
        OracleRmanConstants.TYPE sourceNodeType = OracleRmanConstants.TYPE.valueOf(type);
        switch (sourceNodeType) {
            case ORACLE_RMAN_DISCOVERY_ITEM: {
                OracleRmanDiscoveryItem di = gr.get(OracleRmanDiscoveryItem.class, id);
                // The discovery item node is the root. Its single database is added only when the
                // include and exclude types allow databases.
                rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(1));
                OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(di);
                if (database != null && canInclude(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, includeTypes, excludeTypes)) {
                    appendTo(rootNode, CollectionUtils.arl(database));
                }
                break;
            }
            case ORACLE_RMAN_DATABASE_GROUP: {
                OracleRmanDatabaseGroup group = gr.get(OracleRmanDatabaseGroup.class, id);
                rootNode = inventoryNodeService.createWithChildren(group, new ArrayList<>(5));
                // Databases are added only when the include and exclude types allow them;
                // otherwise the group is returned with no children.
                if (canInclude(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, includeTypes, excludeTypes)) {
                    appendTo(rootNode, oracleRmanDatabaseService.getByDatabaseGroup(group));
                }
                break;
            }
            case ORACLE_RMAN_DATABASE:
                // A database is a leaf, so its node is returned with an empty children list.
                rootNode = inventoryNodeService.createWithChildren(gr.get(OracleRmanDatabase.class, id), new ArrayList<>(1));
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return rootNode;
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return OracleRmanDiscoveryItem.class;
    }

    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The cast to OracleRmanDiscoveryItem fails inside the try and is wrapped. The cast to
            // T is unchecked, so a wrong T surfaces only at the caller.
            return (T) toDto((OracleRmanDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The item-specific details are read from the stored item the DTO names.
     */
    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // The details come from the stored item the DTO's vid points to. If none is found, host
        // and username stay unset and only the common data is copied.
        OracleRmanDiscoveryItem di = (OracleRmanDiscoveryItem) com.company.product.services.inventory.core.InventoryUtils.get(gr, discoveryItem.getVid());
        if (di != null) {
            dto.setHost(di.getHost())
                    .setUsername(di.getOsUsername());
        }
        convertCommonData(discoveryItem, dto);
    }

    private DiscoveryItemDto toDto(OracleRmanDiscoveryItem di) {
        boolean locked = lockService.isLocked(di);
        // wasDiscoveredOnce is true once creation is no longer pending, and wasEdited while a
        // change is pending. The target vid is the item's own vid, and confirmToProceed is always
        // false.
        DiscoveryItemDto dto = new DiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setConfirmToProceed(false)
                .setWasDiscoveredOnce(!di.getStateInfo().getChangeStatus().createIsPending())
                .setWasEdited(di.getStateInfo().getChangeStatus().changeIsPending())
                .setProgress(di.getStateInfo().getProgress())
                .setTargetVid(InventoryTypeService.toVid(di));
        // Alert code, title and description are set only when the item has an alert; otherwise
        // they stay unset.
        Alert alert = di.getStateInfo().getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    /**
     * The database groups, each with its databases; with a filter, only the groups that hold a
     * database whose name matches, with those databases.
     */
    private List<InventoryNode> collectEnvironment(@N String filter) throws Exception {
        // Groups come sorted by name, and databases keep the order the service returns. Only a
        // non-empty filter removes anything.
        boolean isFiltered = filter != null && !filter.isEmpty();
        List<InventoryNode> groups = new ArrayList<>();
        for (OracleRmanDatabaseGroup group : gr.getAllSortedByName(OracleRmanDatabaseGroup.class)) {
            List<OracleRmanDatabase> databases = oracleRmanDatabaseService.getByDatabaseGroup(group);
            if (isFiltered) {
                // Matching is a case-insensitive substring test: filter PROD keeps prod_db1 but
                // drops test_db. Databases without a name are dropped, and a group left empty is
                // skipped entirely.
                databases.removeIf(db -> db.getName() == null || !db.getName().toLowerCase().contains(filter.toLowerCase()));
                if (databases.isEmpty()) {
                    continue;
                }
            }
            InventoryNode groupNode = inventoryNodeService.createWithChildren(group, new ArrayList<>(5));
            appendTo(groupNode, databases);
            groups.add(groupNode);
        }
        return groups;
    }

    /**
     * Adds one node per item, in the collection's iteration order, as direct children of the given
     * node.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws Exception {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }
}
