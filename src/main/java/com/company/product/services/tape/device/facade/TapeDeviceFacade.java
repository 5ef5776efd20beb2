/*
 * Spring service that serves tape-device requests arriving through the remoting API, guarded by
 * view or manage permissions and, for device operations, a tape licensing flag. Listing methods
 * query TapeDevice entities through the generic resolver, sorted by name unless the caller gives a
 * filter, and turn each into a DTO chosen by its device type. The physical-device methods ask the
 * tape service what a transporter actually sees, then flag each changer or drive as discovered
 * when an entity assigned to that transporter has the same uuid. Per-device operations take a vid,
 * pick the TapeDeviceFacadeIntegration registered for the type encoded in it, and pass on the
 * second component of the parsed vid. Failures inside the try blocks are rethrown as
 * TapeDeviceManagementException, while id and vid checks placed before a try throw directly.
 */
package com.company.product.services.tape.device.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.TapeDeviceManagement;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.call.PhysicalTapeDevicesListResponse;
import com.company.product.api.services.tape.device.call.PhysicalTapeStandaloneDriveListRequest;
import com.company.product.api.services.tape.device.dto.TapeDeviceBasicInfoDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.api.services.tape.device.library.dto.PhysicalTapeLibraryChangerDto;
import com.company.product.api.services.tape.device.library.dto.PhysicalTapeLibraryDriveDto;
import com.company.product.api.services.tape.device.standalonedrive.dto.PhysicalTapeStandaloneDriveDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.call.ListPhysicalTapeDevicesInfoResponse;
import com.company.product.services.tape.core.dto.PhysicalTapeStandaloneDriveInfoDto;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.core.model.TapeDeviceFilter;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own besides the injected collaborators, so the work of each call is done
 * by the resolver, the tape services and the integration registry.
 */
@Service
@RemotingApiAction(TapeDeviceManagement.class)
public class TapeDeviceFacade implements TapeDeviceManagement {

    /**
     * Used both for filtered list queries over TapeDevice and for loading single entities by class
     * and id, such as a TapeDevice or the TransporterHost whose assigned devices are looked up.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Gives the registry of TapeDeviceFacadeIntegration beans, keyed by TapeConstants.DEVICE_TYPE,
     * that the type-specific conversions and operations are delegated to.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TapeService tapeService;

    @Autowired
    private TapeDriveService tapeDriveService;

    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_DEVICE")
    public List<TapeDeviceBasicInfoDto> listBasicInfoDevices(ListRequest listRequest) throws TapeDeviceManagementException {
        // A null request or a request without a filter falls back to sorting by device name; a
        // supplied filter is used as is. A null or empty result becomes a new empty list, never
        // null. Any error, including an unsupported device type met during conversion, surfaces as
        // TapeDeviceManagementException.
        try {
            // Building the criteria by sorting by the name of the tape device
            DataFilter dataFilter =
                    listRequest != null && listRequest.getFilter() != null ? listRequest.getFilter() :
                            DataFilter.createSortedBy(TapeDeviceFilter.NAME);

            // Getting all the tape devices based on the passed criteria
            final ListResult<TapeDevice> list = gr.getList(TapeDevice.class, FilterUtils.convertCriteria(TapeDeviceFilter.class,
                    dataFilter));

            // Getting the list of tape devices from the dao result
            final List<TapeDevice> devices = list.getList();

            // Returning the list of devices by converting them to DTOs
            return CollectionUtils.isNotNullAndNotEmpty(devices) ? toBasicDeviceDtos(devices) : new ArrayList<>();
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Produces exactly one DTO per device in the input order; one unsupported device throws and
     * discards the whole list.
     */
    private List<TapeDeviceBasicInfoDto> toBasicDeviceDtos(List<TapeDevice> devices) {
        final List<TapeDeviceBasicInfoDto> dtos = new ArrayList<>();
        devices.forEach(tapeDevice -> {
            dtos.add(toBasicDeviceDto(tapeDevice));
        });
        return dtos;
    }

    /**
     * The casts rely on the type tag matching the entity's concrete class. A type other than
     * library or standalone drive throws FeatureNotSupportedException, and a null type makes the
     * switch itself throw NullPointerException.
     */
    private TapeDeviceBasicInfoDto toBasicDeviceDto(TapeDevice device) {
        final TapeDeviceBasicInfoDto basicDto;
        switch (device.getType()) {
            case TAPE_LIBRARY:
                basicDto = toBasicDto((TapeLibrary) device);
                break;
            case TAPE_STANDALONE_DRIVE:
                basicDto = toBasicDto((TapeDrive) device);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported device : " + device.getDeviceName());
        }
        return basicDto;
    }

    /**
     * The vid encodes both the inventory type and the entity, so callers can later send it back to
     * the vid-based operations below.
     */
    private TapeDeviceBasicInfoDto toBasicDto(TapeDrive tapeDrive) {
        return new TapeDeviceBasicInfoDto()
                .setVid(InventoryTypeService.toVid(tapeDrive))
                .setName(tapeDrive.getName());
    }

    /**
     * Same mapping as the drive overload; the overload is picked by the static type of the cast in
     * toBasicDeviceDto.
     */
    private TapeDeviceBasicInfoDto toBasicDto(TapeLibrary tapeLibrary) {
        return new TapeDeviceBasicInfoDto()
                .setVid(InventoryTypeService.toVid(tapeLibrary))
                .setName(tapeLibrary.getName());
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_DEVICE")
    public ListResponse<PhysicalTapeStandaloneDriveDto> listPhysicalTapeStandaloneDrives(PhysicalTapeStandaloneDriveListRequest request) throws TapeDeviceManagementException {
        // The transporter id is passed on without validation, and a null request fails with
        // NullPointerException that ends up wrapped. No paging is applied, so the total count in
        // the response always equals the size of the returned list.
        try {
            // Listing the details of the actual physical standalone drives as seen by the transporter
            List<PhysicalTapeStandaloneDriveInfoDto> drives =
                    tapeService.listPhysicalTapeStandaloneDrives(request.getTransporterId(), null);
            // Only identifying fields are copied; the discovered flag is left at its default
            // because this method does no matching against assigned drives.
            List<PhysicalTapeStandaloneDriveDto> dtoList = drives.stream().map(this::toDto).collect(Collectors.toList());
            // Returning the list of devices as a response
            return new ListResponse(dtoList, dtoList.size());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * The id check runs before the try block, so an invalid id throws the validation error
     * unwrapped. The tape service result is converted first, then changers and drives are checked
     * for discovery separately, each only when its list is non-empty.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_DEVICE")
    public PhysicalTapeDevicesListResponse listPhysicalTapeDevices(Long transporterId) throws TapeDeviceManagementException {
        // Validating the id
        ValidationUtils.assertValidId(transporterId, "common.error.valid.id", "transporterId");
        try {
            // Listing the details of the actual physical drives/changers as seen by the transporter
            ListPhysicalTapeDevicesInfoResponse response =
                    tapeService.listPhysicalTapeDevices(transporterId, null);
            // Starting from empty lists means the response never carries null lists, even when the
            // tape service reports no drives or no changers.
            List<PhysicalTapeStandaloneDriveDto> drives = new ArrayList<>();
            List<PhysicalTapeLibraryChangerDto> changers = new ArrayList<>();
            // Converting to DTOs if drives exists on the response
            if (CollectionUtils.isNotNullAndNotEmpty(response.getDrives())) {
                // Top-level drives reported by the transporter become standalone-drive DTOs
                // through toDto.
                drives = response.getDrives().
                        stream().
                        map(this::toDto).collect(Collectors.toList());
            }
            // Converting to DTOs if changers exists on the response
            if (CollectionUtils.isNotNullAndNotEmpty(response.getChangers())) {
                // Each changer is rebuilt with its own fields and, when present, its own drive
                // list; changers without drives keep whatever drive list the DTO starts with.
                changers = response.getChangers().
                        stream().
                        map(changer -> {
                            // Discovered is not set here; it is decided in the post-processing
                            // pass below by uuid comparison.
                            PhysicalTapeLibraryChangerDto changerDto = new PhysicalTapeLibraryChangerDto()
                                    .setUuid(changer.getUuid())
                                    .setPath(changer.getPath())
                                    .setDeviceName(changer.getDeviceName())
                                    .setScsiAddress(changer.getScsiAddress())
                                    .setSerialNumber(changer.getSerialNumber());
                            // If drives exists in the changer for the transporter
                            if (CollectionUtils.isNotNullAndNotEmpty(changer.getDrives())) {
                                // Library drives keep their index inside the changer, unlike
                                // standalone drives, which have no index field.
                                changerDto.setDrives(changer.getDrives().stream().map(drive -> new PhysicalTapeLibraryDriveDto()
                                        .setUuid(drive.getUuid())
                                        .setPath(drive.getPath())
                                        .setIndex(drive.getIndex())
                                        .setDeviceName(drive.getDeviceName())
                                        .setScsiAddress(drive.getScsiAddress())
                                        .setSerialNumber(drive.getSerialNumber())
                                ).collect(Collectors.toList()));
                            }
                            return changerDto;
                        }).collect(Collectors.toList());
            }

            // Post processing changer to check if the changers have been discovered or not
            if (CollectionUtils.isNotNullAndNotEmpty(changers)) {
                // Listing all the libraries assigned to the transporter
                final List<TapeLibrary> libraries = tapeLibraryService.getByAssignedTransporter(gr.get(TransporterHost.class,
                        transporterId));
                // A changer counts as discovered when any library assigned to this transporter has
                // an equal uuid; for example, a changer with uuid U is flagged once a library with
                // uuid U is found, and the scan stops there. The cost is changers times libraries,
                // and drives nested in changers are never flagged by this pass.
                changers.forEach(changer -> {
                    // If the uuid is found in the libraries, changer must be discovered, otherwise not
                    for (TapeLibrary library : libraries) {
                        if (library.getUuid().equals(changer.getUuid())) {
                            changer.setDiscovered(true);
                            break;
                        }
                    }
                });
            }
            // Post processing the drives to check if the drive has been discovered or not
            if (CollectionUtils.isNotNullAndNotEmpty(drives)) {
                // Listing all standalone drives assigned to the transporter
                final List<TapeDrive> sDrives = tapeDriveService.getByAssignedTransporter(gr.get(TransporterHost.class,
                        transporterId));
                // Listing all library drives assigned to the transporter
                final List<TapeLibraryDrive> lDrives =
                        tapeLibraryService.getDrivesByAssignedTransporter(gr.get(TransporterHost.class,
                                transporterId));
                // A physical drive is flagged when its uuid matches a standalone drive first or,
                // failing that, a library drive assigned to the transporter. For instance, uuid U
                // absent from the standalone list but present among library drives still ends up
                // discovered. Each TransporterHost lookup above is a separate resolver call.
                drives.forEach(physicalDrive -> {
                    // First iterating through the list of standalone drives
                    for (TapeDrive drive : sDrives) {
                        if (drive.getUuid().equals(physicalDrive.getUuid())) {
                            physicalDrive.setDiscovered(true);
                            break;
                        }
                    }

                    // If drive still is not discovered iterate through library drives
                    if (!physicalDrive.isDiscovered()) {
                        for (TapeLibraryDrive lDrive : lDrives) {
                            if (lDrive.getUuid().equals(physicalDrive.getUuid())) {
                                physicalDrive.setDiscovered(true);
                                break;
                            }
                        }
                    }
                });
            }
            // Returning the list of devices as a response
            return new PhysicalTapeDevicesListResponse(drives, changers);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_DEVICE")
    public ListResponse<TapeDeviceDto> getDevices(ListRequest listRequest) throws TapeDeviceManagementException {
        // Uses the same name-sorted default filter as listBasicInfoDevices but delegates full DTO
        // building to the integration registered for each device type.
        try {
            final List<TapeDeviceDto> deviceDtos = new ArrayList<>();
            // Building the criteria by sorting by the name of the tape device
            DataFilter dataFilter =
                    listRequest != null && listRequest.getFilter() != null ? listRequest.getFilter() :
                            DataFilter.createSortedBy(TapeDeviceFilter.NAME);
            final ListResult<TapeDevice> list = gr.getList(TapeDevice.class, FilterUtils.convertCriteria(TapeDeviceFilter.class,
                    dataFilter));
            final List<TapeDevice> devices = list.getList();
            // Conversion stops at the first device whose type is neither library nor standalone
            // drive, and the exception is wrapped below.
            devices.forEach(tapeDevice -> {
                switch (tapeDevice.getType()) {
                    case TAPE_LIBRARY:
                        // Converting to Tape Library DTO
                        deviceDtos.add(getTapeDeviceFacadeIntegration(TapeConstants.DEVICE_TYPE.TAPE_LIBRARY).toDto(tapeDevice));
                        break;
                    case TAPE_STANDALONE_DRIVE:
                        // Converting to Tape Standalone Drive DTO
                        deviceDtos.add(getTapeDeviceFacadeIntegration(TapeConstants.DEVICE_TYPE.TAPE_STANDALONE_DRIVE).toDto(tapeDevice));
                        break;
                    default:
                        // Throwing inside the lambda escapes forEach and is caught by the outer
                        // catch, so no partial list is returned.
                        throw new FeatureNotSupportedException("Unsupported device: " + tapeDevice.getDeviceName());
                }
            });
            // Returning the list of devices
            return new ListResponse<>(deviceDtos, list.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Looks the integration up in the registry on every call instead of caching it.
     */
    private TapeDeviceFacadeIntegration getTapeDeviceFacadeIntegration(TapeConstants.DEVICE_TYPE deviceType) {
        return this.integrationLocatorService.getIntegrations(TapeDeviceFacadeIntegration.class).get(deviceType);
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_DEVICE")
    public TapeDeviceDto getDeviceInfo(Long id) throws TapeDeviceManagementException {
        // Validation happens outside the try, so a bad id is not wrapped, whereas a missing entity
        // fails the not-null check inside the try and is wrapped.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            // The entity is loaded only to derive its vid, and so its type; the chosen integration
            // then receives the raw id and builds the detailed DTO itself.
            final TapeDevice tapeDevice = gr.get(TapeDevice.class, id);
            ValidationUtils.assertNotNull(tapeDevice, "common.no.item");
            return getIntegration(InventoryTypeService.toVid(tapeDevice)).getDeviceInfo(id);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_VIEW_TAPE_DEVICE")
    public void updateLastViewed(Long id) throws TapeDeviceManagementException {
        // No id validation here, and only Exception is caught, so an Error from the tape service
        // propagates without being wrapped.
        try {
            tapeService.updateLastViewed(id);
        } catch (Exception e) {
            throw new TapeDeviceManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_DEVICE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void attachDevice(String deviceVid) throws TapeDeviceManagementException {
        // The vid is checked here and again inside getIntegration; the second component of the
        // parsed vid is what the integration receives.
        ValidationUtils.assertValidVid(deviceVid, "common.error.valid.vid", "deviceVid");
        try {
            getIntegration(deviceVid).attach(InventoryTypeService.fromVid(deviceVid).getTwo());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_DEVICE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void detachDevice(String deviceVid) throws TapeDeviceManagementException {
        // Mirrors attachDevice: the type in the vid selects the integration and the second
        // component is handed to detach.
        ValidationUtils.assertValidVid(deviceVid, "common.error.valid.vid", "deviceVid");
        try {
            getIntegration(deviceVid).detach(InventoryTypeService.fromVid(deviceVid).getTwo());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_DEVICE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void refreshDevice(String deviceVid, boolean isFullRefresh) throws TapeDeviceManagementException {
        // Requires only the view permission, unlike attach and detach, yet still needs the tape
        // licensing flag; the full-refresh flag is passed unchanged.
        ValidationUtils.assertValidVid(deviceVid, "common.error.valid.vid", "deviceVid");
        try {
            getIntegration(deviceVid).refresh(InventoryTypeService.fromVid(deviceVid).getTwo(), isFullRefresh);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_DEVICE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void refreshAllDevices(boolean isFullRefresh) throws TapeDeviceManagementException {
        try {
            // Every registered integration refreshes all of its devices in registry order; the
            // first failure stops the remaining integrations and is wrapped.
            final Collection<TapeDeviceFacadeIntegration> integrations =
                    this.integrationLocatorService.getIntegrations(TapeDeviceFacadeIntegration.class).getIntegrations();
            for (TapeDeviceFacadeIntegration integration : integrations) {
                integration.refreshAll(isFullRefresh);
            }
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_DEVICE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void rollbackDevice(String deviceVid) throws TapeDeviceManagementException {
        // Same dispatch as the other vid-based operations, delegating to the integration's
        // rollback.
        ValidationUtils.assertValidVid(deviceVid, "common.error.valid.vid", "deviceVid");
        try {
            getIntegration(deviceVid).rollback(InventoryTypeService.fromVid(deviceVid).getTwo());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_DEVICE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public OperationCheckResponseDto canRemoveDevice(String deviceVid) throws TapeDeviceManagementException {
        ValidationUtils.assertValidVid(deviceVid, "common.error.valid.vid", "deviceVid");
        try {
            // The integration's answer is returned unchanged, so the removal decision and its
            // reasons come entirely from the type-specific code.
            return getIntegration(deviceVid).canRemove(InventoryTypeService.fromVid(deviceVid).getTwo());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_DEVICE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void removeDevice(String deviceVid) throws TapeDeviceManagementException {
        ValidationUtils.assertValidVid(deviceVid, "common.error.valid.vid", "deviceVid");
        try {
            // Delegates removal to the integration; any refusal or failure it raises is wrapped
            // like the others.
            getIntegration(deviceVid).remove(InventoryTypeService.fromVid(deviceVid).getTwo());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Turns the type value parsed from the vid into a TapeConstants.DEVICE_TYPE with
     * DtoHelperService and uses it as the registry key, so the vid's type must correspond to a
     * device type for dispatch to reach an integration.
     */
    private TapeDeviceFacadeIntegration getIntegration(String deviceVid) {
        ValidationUtils.assertValidVid(deviceVid, "common.error.valid.vid", "deviceVid");
        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(deviceVid);

        return this.integrationLocatorService.getIntegrations(TapeDeviceFacadeIntegration.class)
                .get(DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, typeInfo.getValue()));
    }

    /**
     * The source's address field becomes the DTO's SCSI address; uuid, path, device name and
     * serial number are copied by name.
     */
    private PhysicalTapeStandaloneDriveDto toDto(PhysicalTapeStandaloneDriveInfoDto drive) {
        return new PhysicalTapeStandaloneDriveDto()
                .setUuid(drive.getUuid())
                .setPath(drive.getPath())
                .setDeviceName(drive.getDeviceName())
                .setScsiAddress(drive.getAddress())
                .setSerialNumber(drive.getSerialNumber());
    }
}
