/*
 * Exposes HPE 3PAR discovery items to the inventory layer only as DTOs. Every browsing entry point
 * reports nothing or throws. convertToDIDto casts the generic item and builds an
 * Hpe3ParDiscoveryItemDto from its name, states, lock flag, progress and alert.
 * convertSpecificDetail looks the stored item up again by the DTO's vid to add connection and
 * count details before the common data. The lock flag is read from LockService while each DTO is
 * built.
 */
package com.company.product.hypervisors.hpe3par.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.Hpe3ParDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts HPE 3PAR discovery items to DTOs. It has no views or listable types,
 * and collect, list, search, listChildren and getVirtualMachines throw FeatureNotSupportedException.
 */
@Component
public class Hpe3ParInventoryCollector extends AbstractInventoryCollector {

    /**
     * Queried once per conversion in toDto; the collector keeps no lock state of its own.
     */
    @Autowired
    private LockService lockService;

    /**
     * An empty list, so no inventory view is offered for this hypervisor type.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl();
    }

    /**
     * Empty, so no 3PAR type is offered for listing.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl();
    }

    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Unlike the browsing methods this does not throw: every request gets an empty array, so path
     * lookups find nothing.
     */
    @Override
    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {
        return new NamePathDto[0];
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, Set<String> includeTypes, Set<String> excludeTypes,
                                         List<String> selectedItems, List<DataFilterCriterion> additionalFilters) throws Exception {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends HasTypeId> getListArtificialTypes() {
        return CollectionUtils.arl();
    }

    /**
     * Reports Hpe3ParDiscoveryItem as the model class, the same class convertToDIDto casts to.
     */
    @Override
    protected Class getDiscoveryItemClass() {
        return Hpe3ParDiscoveryItem.class;
    }

    /**
     * Any other DiscoveryItem fails the cast with ClassCastException. T is an unchecked cast
     * inferred at the call site, so a caller that assigns the result to a DTO type other than
     * Hpe3ParDiscoveryItemDto fails only at that assignment.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        return (T) toDto((Hpe3ParDiscoveryItem) discoveryItem);
    }

    /**
     * The item-specific details are read from the stored item the DTO names.
     */
    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // gr is not declared here and comes from the base class. The item is found by the DTO's
        // vid alone, and the null check below covers a vid that finds nothing.
        Hpe3ParDiscoveryItem di = InventoryUtils.get(gr, discoveryItem.getVid());
        if (di != null) {
            // The chained setters return the DTO itself; setType receives the array's device type,
            // not an inventory type name.
            dto.setHost(di.getHost())
                    .setPort(di.getPort())
                    .setUsername(di.getUsername())
                    .setType(di.getDeviceType())
                    .setVolumeCount(di.getVolumeCount())
                    .setSnapshotCount(di.getSnapshotCount())
                    .setModel(di.getModel())
                    .setSystemVersion(di.getSystemVersion());
        }
        // Runs whether or not the item was found, so a missing item still leaves a DTO with common
        // data but without host, port, user, counts, model or version.
        convertCommonData(discoveryItem, dto);
    }

    private Hpe3ParDiscoveryItemDto toDto(Hpe3ParDiscoveryItem di) {
        boolean locked = lockService.isLocked(di);

        Hpe3ParDiscoveryItemDto dto = new Hpe3ParDiscoveryItemDto();
        // Vid and target vid both come from toVid on the same item, so they are equal.
        // WasDiscoveredOnce is the negation of a pending create: a pending create gives false, any
        // other change status true. ConfirmToProceed is always false here.
        dto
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

        // Without an alert the three alert fields are left unset. With one, code, title and
        // description are copied together.
        Alert alert = di.getStateInfo().getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode());
            dto.setAlertTitle(alert.getTitle());
            dto.setAlertDescription(alert.getDescription());
        }
        return dto;
    }
}
