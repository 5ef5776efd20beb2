/*
 * Declares the per-type actions that the tape device facade calls, with one implementation for
 * libraries and one for standalone drives. Lookups, removal and rollback take the device id, while
 * erase and scan take the cartridge id instead.
 */
package com.company.product.services.tape.device.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * What the tape device facade does with a device of one type: a library or a standalone drive.
 * Every action but toDto takes the id of the device.
 */
public interface TapeDeviceFacadeIntegration {

    /**
     * Works on a device that is already loaded, of either type, so callers can convert it without
     * knowing which implementation owns it.
     */
    TapeDeviceDto toDto(TapeDevice device);

    TapeDeviceDto getDeviceInfo(Long id) throws GenericServiceException;

    void attach(Long id) throws GenericServiceException;

    void detach(Long id) throws GenericServiceException;

    /**
     * The drive implementation ignores isFullRefresh; the library one maps it to a FULL or SIMPLE
     * discovery.
     */
    void refresh(Long id, boolean isFullRefresh) throws GenericServiceException;

    void refreshAll(boolean isFullRefresh) throws GenericServiceException;

    /**
     * Drops the pending edits of the device; a device whose creation is pending is removed.
     */
    void rollback(Long id) throws GenericServiceException;

    /**
     * Only reports the device and the jobs that block its removal; remove repeats the check before
     * it acts.
     */
    OperationCheckResponseDto canRemove(Long id) throws GenericServiceException;

    void remove(Long id) throws GenericServiceException;

    /**
     * Starts erasing the cartridge with the given id in the device that holds it.
     */
    void eraseCartridge(Long cartridgeId, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException;

    /**
     * Starts reading the contents of the cartridge with the given id in the device that holds it.
     */
    void scanCartridge(Long cartridgeId) throws TapeDeviceManagementException;
}
