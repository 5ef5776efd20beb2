/*
 * Turns a stored HPE Nimble discovery item into the response DTO returned by the discovery facade.
 * map copies the plain fields, asks LockService whether the item is locked, and converts enum-like
 * fields through DtoHelperService. It then hands off to helpers for the optional state info, its
 * alert and the vid. Each call builds a fresh DTO and only reads the source.
 */
package com.company.product.hypervisors.nimble.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemResponseDto;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockService;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class DiscoveryItemMapper {

    /**
     * Queried once per mapped item to set the DTO's locked flag.
     */
    @Autowired
    private LockService lockService;

    public HpeNimbleDiscoveryItemResponseDto map(@NonNull HpeNimbleDiscoveryItem source) {
        final boolean locked = lockService.isLocked(source);
        final ApiConstants.STATE sourceState = DtoHelperService.convertTo(ApiConstants.STATE.class, source.getState());

        final HpeNimbleDiscoveryItemResponseDto hpeNimbleDiscoveryItemResponseDto = new HpeNimbleDiscoveryItemResponseDto();
        hpeNimbleDiscoveryItemResponseDto
            .setName(source.getName())
            .setState(sourceState)
            .setPreventModification(source.getPreventModification());
        hpeNimbleDiscoveryItemResponseDto
            .setId(source.getId())
            .setHost(source.getHost())
            .setPort(source.getPort())
            .setUsername(source.getUsername())
            .setVolumeCount(source.getVolumeCount())
            .setSnapshotCount(source.getSnapshotCount())
            .setSystemVersion(source.getSystemVersion())
            .setModel(source.getModel())
            .setDeviceType(DtoHelperService.convertTo(ApiConstants.HPE_NIMBLE_DEVICE_TYPE.class, source.getDeviceType()))
            .setLocked(locked);

        // A missing stateInfo leaves status, change status, progress and alert fields unset
        // instead of failing the mapping.
        mapStateInfo(hpeNimbleDiscoveryItemResponseDto, source.getStateInfo());
        mapVid(hpeNimbleDiscoveryItemResponseDto, source);

        return hpeNimbleDiscoveryItemResponseDto;
    }

    /**
     * One vid is written to both vid and targetVid, so the two always match in the response.
     */
    private void mapVid(HpeNimbleDiscoveryItemResponseDto target, HpeNimbleDiscoveryItem source) {
        String vid = InventoryTypeService.toVid(source);
        target.setVid(vid);
        target.setTargetVid(vid);
    }

    private void mapStateInfo(HpeNimbleDiscoveryItemResponseDto target, HpeNimbleStateInfo stateInfo) {
        if (stateInfo != null) {
            final ApiConstants.DISCOVERY_ITEM_STATUS status = DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, stateInfo.getStatus());
            final ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus = DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, stateInfo.getChangeStatus());

            target.setStatus(status);
            target.setChangeStatus(changeStatus);
            target.setProgress(stateInfo.getProgress());
            mapAlert(target, stateInfo.getAlert());
            // Both flags read the raw change status, not the converted enum. wasDiscoveredOnce is
            // true unless a create is still pending, and wasEdited is true while a change is
            // pending.
            target.setWasDiscoveredOnce(!stateInfo.getChangeStatus().createIsPending());
            target.setWasEdited(stateInfo.getChangeStatus().changeIsPending());
        }
    }

    private void mapAlert(HpeNimbleDiscoveryItemResponseDto target, Alert alert) {
        // A null alert leaves all three alert fields unset on the DTO.
        if (alert != null) {
            target.setAlertDescription(alert.getDescription());
            target.setAlertErrorCode(alert.getErrorCode());
            target.setAlertTitle(alert.getTitle());
        }
    }
}
