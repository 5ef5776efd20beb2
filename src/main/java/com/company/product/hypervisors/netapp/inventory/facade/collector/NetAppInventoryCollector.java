/*
 * Adapts NetApp discovery items to the generic inventory collector contract, where the only
 * supported work is turning a discovery item into its DTO. Browsing operations either return empty
 * results or throw FeatureNotSupportedException. convertToDIDto builds a NetAppDiscoveryItemDto
 * from the model, taking its lock state from the lock service. convertSpecificDetail copies the
 * NetApp fields of such a DTO onto a generic inventory DTO, then lets the base class add the
 * common data.
 */
package com.company.product.hypervisors.netapp.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.netapp.discovery.dto.NetAppDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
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

@Component
public class NetAppInventoryCollector extends AbstractInventoryCollector {

    /**
     * Consulted only in toDto, to mark each converted item as locked or not.
     */
    @Autowired
    private LockService lockService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        // No inventory views, listable types or artificial types are offered, so these getters
        // return empty lists and getPaths returns an empty array rather than throwing.
        return CollectionUtils.arl();
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl();
    }

    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        // Collecting, listing children, listing, searching and fetching virtual machines all throw
        // FeatureNotSupportedException, so NetApp browsing cannot be routed through this
        // collector.
        throw new FeatureNotSupportedException();
    }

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

    @Override
    protected Class getDiscoveryItemClass() {
        // Tells the base class which model class represents discovery items for this collector.
        return NetAppDiscoveryItem.class;
    }

    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        // The item must be a NetAppDiscoveryItem or the cast fails with ClassCastException; the
        // result is then cast unchecked to whatever DTO type T the caller expects.
        return (T) toDto((NetAppDiscoveryItem) discoveryItem);
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // The incoming DTO must be a NetAppDiscoveryItemDto, such as one built by toDto, or the
        // cast fails.
        NetAppDiscoveryItemDto netAppDIDto = (NetAppDiscoveryItemDto) discoveryItem;
        dto
                .setHost(netAppDIDto.getHost())
                .setUsername(netAppDIDto.getUsername())
                .setPort(netAppDIDto.getPort())
                .setProtocolType(netAppDIDto.getProtocolType())
                .setVolumeCount(netAppDIDto.getVolumeCount())
                .setSnapshotCount(netAppDIDto.getSnapshotCount())
                .setModel(netAppDIDto.getModel())
                .setSystemVersion(netAppDIDto.getSystemVersion())
                ;

        // NetApp-specific fields are set first, then convertCommonData from the base class fills
        // the shared ones.
        convertCommonData(netAppDIDto, dto);
    }

    private NetAppDiscoveryItemDto toDto(NetAppDiscoveryItem di) {
        // Lock state is read once, before the DTO is built, so the DTO reflects the lock as it was
        // at that moment.
        boolean locked = lockService.isLocked(di);

        NetAppDiscoveryItemDto dto = new NetAppDiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                ;

        // State, status and change status are mapped from model enums to API enums.
        // confirmToProceed is always false here, wasDiscoveredOnce is true unless creation is
        // still pending, and wasEdited mirrors a pending change.
        dto
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setConfirmToProceed(false)
                .setWasDiscoveredOnce(!di.getStateInfo().getChangeStatus().createIsPending())
                .setWasEdited(di.getStateInfo().getChangeStatus().changeIsPending())
                .setProgress(di.getStateInfo().getProgress())
        ;

        // The target vid is the item's own vid, the same value set as vid above.
        dto
                .setTargetVid(InventoryTypeService.toVid(di))
        ;

        // Connection and inventory details are copied as stored, and the password is not copied
        // into the DTO; only the protocol type needs an enum conversion.
        dto
                .setHost(di.getHost())
                .setPort(di.getPort())
                .setUsername(di.getUsername())
                .setProtocolType(DtoHelperService.convertTo(ApiConstants.PROTOCOL_TYPE.class, di.getProtocolType()))
                .setVolumeCount(di.getVolumeCount())
                .setSnapshotCount(di.getSnapshotCount())
                .setModel(di.getModel())
                .setSystemVersion(di.getSystemVersion())
        ;

        Alert alert = di.getStateInfo().getAlert();
        // Alert fields are filled only when the item has an alert; otherwise they keep the DTO's
        // defaults.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode());
            dto.setAlertTitle(alert.getTitle());
            dto.setAlertDescription(alert.getDescription());
        }

        return dto;
    }
}
