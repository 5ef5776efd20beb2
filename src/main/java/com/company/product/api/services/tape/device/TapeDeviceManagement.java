/*
 * Declares the remote calls on tape devices: discovery of physical drives and library changers
 * through a transporter, listing and reading known devices, and attaching, detaching, refreshing,
 * rolling back and removing them. Discovery calls take a transporter id. Lifecycle calls address a
 * device by its vid string rather than by the Long id used for reads, and canRemoveDevice returns
 * an OperationCheckResponseDto for the same vid that removeDevice takes.
 */
package com.company.product.api.services.tape.device;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.call.PhysicalTapeDevicesListResponse;
import com.company.product.api.services.tape.device.call.PhysicalTapeStandaloneDriveListRequest;
import com.company.product.api.services.tape.device.dto.TapeDeviceBasicInfoDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.api.services.tape.device.standalonedrive.dto.PhysicalTapeStandaloneDriveDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remoting API of the TapeDeviceManagement action; TapeDeviceFacade implements it.
 */
public interface TapeDeviceManagement {

    /**
     * Returns a plain List of vid and name pairs rather than a paged ListResponse, though it still
     * takes a ListRequest.
     */
    List<TapeDeviceBasicInfoDto> listBasicInfoDevices(ListRequest listRequest) throws TapeDeviceManagementException;

    ListResponse<PhysicalTapeStandaloneDriveDto> listPhysicalTapeStandaloneDrives(PhysicalTapeStandaloneDriveListRequest request) throws TapeDeviceManagementException;

    PhysicalTapeDevicesListResponse listPhysicalTapeDevices(Long transporterId) throws TapeDeviceManagementException;

    ListResponse<TapeDeviceDto> getDevices(ListRequest listRequest) throws TapeDeviceManagementException;

    TapeDeviceDto getDeviceInfo(Long id) throws TapeDeviceManagementException;

    void updateLastViewed(Long id) throws TapeDeviceManagementException;

    void attachDevice(String deviceVid) throws TapeDeviceManagementException;

    void detachDevice(String deviceVid) throws TapeDeviceManagementException;

    /**
     * isFullRefresh is passed on each call, here for one device and in refreshAllDevices for every
     * device.
     */
    void refreshDevice(String deviceVid, boolean isFullRefresh) throws TapeDeviceManagementException;

    void refreshAllDevices(boolean isFullRefresh) throws TapeDeviceManagementException;

    void rollbackDevice(String deviceVid) throws TapeDeviceManagementException;

    OperationCheckResponseDto canRemoveDevice(String deviceVid) throws TapeDeviceManagementException;

    void removeDevice(String deviceVid) throws TapeDeviceManagementException;
}
