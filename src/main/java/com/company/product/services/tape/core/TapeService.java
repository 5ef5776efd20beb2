/*
 * Coordinates tape devices per tenant. On tenant enable it creates a universal plugin and keeps
 * that plugin's tape service in a TenantLocal. Later lifecycle steps call the drive, library and
 * cartridge services to resolve, reattach, disable or remove their state. Physical device listing
 * asks that plugin tape service, through a transporter host, and maps its reply to DTOs; both
 * listing calls and the refresh config-change check use these DTOs. Lookups through the
 * GenericResolver find the device holding a cartridge, a cartridge's current container, and
 * devices tied to a pool or a transporter. Helpers classify targets, drives and containers, build
 * localized type and lock-reason texts, and read the job wait timeout.
 */
package com.company.product.services.tape.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ListPhysicalTapeDevicesInfoResponse;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryDriveInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeStandaloneDriveInfoDto;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TapeService {

    /**
     * Tape alerter used for the l7info lines of device listing and for errors; it is also passed
     * with the dump alerter into the plugin log service when a tenant is enabled.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private PluginService pluginService;

    @Autowired
    @Qualifier("SettingsService")
    public SettingsService settingsService;

    @Autowired
    private TapeDriveService tapeDriveService;

    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Autowired
    public IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * Holds the plugin-side tape service. processOnTenantEnable sets it and processOnTenantDisable
     * removes it, so getPluginTapeService and device listing depend on enable having run for the
     * current tenant.
     */
    private final TenantLocal<com.company.product.api.plugin.features.tape.TapeService> pluginTapeService = new TenantLocal<>();

    /**
     * Builds a new universal plugin with a log service over both alerters and keeps only its tape
     * service. Any failure, including the cast to UniversalPlugin, is wrapped in
     * TapeServiceException.
     */
    public void processOnTenantEnable(TenantLifecycleRequest request)
            throws TapeServiceException {
        try {
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            pluginTapeService.set(plugin.getTapeService());
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Persisted state is resolved before anything is reattached. Library drives and slots go
     * first, then cartridge device references, broken operations, uncleared alarms and
     * overwritable dates. Drives and then libraries are reattached last with the lifecycle reason.
     * The first step that throws stops all later steps.
     */
    public void processOnTenantAfterEnable(TenantLifecycleRequest request)
            throws TapeServiceException {
        try {
            tapeLibraryService.resolveDrivesOnTenantAfterEnable();
            tapeLibraryService.resolveSlotsOnTenantAfterEnable();
            tapeCartridgeService.resolveNonDeviceRef();
            tapeCartridgeService.resolveCartridgeByOperationWasBroken();
            tapeCartridgeService.resolveUnclearedAlarms();
            tapeCartridgeService.resolveOverwritableDate();
            tapeDriveService.reattachTapeDrives(request.getReason());
            tapeLibraryService.reattachTapeLibraries(request.getReason());
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Drive and library services handle the disable first, then cartridge references and alarms
     * are resolved.
     */
    public void processOnTenantDisable(TenantLifecycleRequest request)
            throws TapeServiceException {
        try {
            tapeDriveService.processOnTenantDisable(request);
            tapeLibraryService.processOnTenantDisable(request);
            tapeCartridgeService.resolveNonDeviceRef();
            tapeCartridgeService.resolveUnclearedAlarms();
            // Runs only if every earlier step succeeded; if one throws, the plugin tape service
            // stays set for this tenant.
            pluginTapeService.remove();
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Drives are always handled before libraries; an exception from the drive step skips the
     * library step.
     */
    public void processOnTenantAfterDisable(TenantLifecycleRequest request)
            throws TapeServiceException {
        try {
            tapeDriveService.processOnTenantAfterDisable(request);
            tapeLibraryService.processOnTenantAfterDisable(request);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Same order as the disable steps: drives first, then libraries, and a drive failure skips the
     * library call.
     */
    public void processOnTenantRemove(TenantRemoveLifecycleRequest request)
            throws TapeServiceException {
        try {
            tapeDriveService.processOnTenantRemove(request);
            tapeLibraryService.processOnTenantRemove(request);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Drive then library after-remove handling; any Throwable is rewrapped as
     * TapeServiceException.
     */
    public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request)
            throws TapeServiceException {
        try {
            tapeDriveService.processOnTenantAfterRemove(request);
            tapeLibraryService.processOnTenantAfterRemove(request);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    public com.company.product.api.plugin.features.tape.TapeService getPluginTapeService() {
        return pluginTapeService.get();
    }

    /**
     * Starts discovery of all drives and then all libraries, each as an asynchronous
     * system-initiated request. Only the library request sets the AUTO discovery type. If the
     * drive call throws, library discovery is not started.
     */
    public void runPeriodicDiscovery()
            throws TapeServiceException {
        try {
            DiscoverAllTapeDriveRequest requestDrive = new DiscoverAllTapeDriveRequest();
            requestDrive.setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            tapeDriveService.discoverAll(requestDrive);

            DiscoverAllTapeLibraryRequest requestLibrary = new DiscoverAllTapeLibraryRequest();
            requestLibrary.setType(DiscoverTapeLibraryRequest.TYPE.AUTO)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            tapeLibraryService.discoverAll(requestLibrary);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Returns a response with null drives and libraries when the transporter host is inaccessible,
     * and in that case the plugin is not contacted. Rescan is requested only when a specific
     * device is passed, and that device also prefixes the log lines. Plugin failures are logged
     * and swallowed, so callers can receive null, an empty response or a full one.
     */
    private ListDevicesResponse getAllPhysicalTapeDevices(Long transporterId, TapeDevice tapeDevice) {
        TransporterHost transporterHost = gr.get(TransporterHost.class, transporterId);
        if (transporterHost.getState().isInaccessible()) {
            return new ListDevicesResponse(null, null);
        }
        TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginType(transporterHost);

        ListDevicesRequest request = new ListDevicesRequest();
        request.setHostInfo(pluginTransporter);
        request.setRescan(tapeDevice != null);
        alerter.l7info(Options.prefixedBy(tapeDevice), "services.tape.device.list.device.request", StringUtils.toString(request));

        // Remains null when listDevices throws, and the caller receives that null.
        ListDevicesResponse response = null;
        try {
            response = getPluginTapeService().listDevices(request);
            alerter.l7info(Options.prefixedBy(tapeDevice), "services.tape.device.list.device.response", StringUtils.toString(response));
        } catch (Throwable t) {
            alerter.l7info(Options.prefixedBy(tapeDevice), "services.tape.device.list.device.failed", Utils.getDescription(t));
            alerter.error(t);
        }
        return response;
    }

    /**
     * A null response or one with no drives yields an empty list. Libraries in the response are
     * ignored here, and unlike listPhysicalTapeDevices the drives are left in plugin order.
     */
    public List<PhysicalTapeStandaloneDriveInfoDto> listPhysicalTapeStandaloneDrives(Long transporterId, TapeDevice tapeDevice)
            throws TapeServiceException {
        try {
            ListDevicesResponse response = getAllPhysicalTapeDevices(transporterId, tapeDevice);
            if (response == null || CollectionUtils.isNullOrEmpty(response.getDrives())) {
                return Collections.emptyList();
            }

            return response.getDrives().stream()
                    .map(this::toDto)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * A null response gives two empty lists, and each list also stays empty when the plugin
     * reports none, so this path never returns null lists. Standalone drives are sorted by path,
     * changers keep plugin order, and the drives inside each changer are sorted by path.
     */
    public ListPhysicalTapeDevicesInfoResponse listPhysicalTapeDevices(Long transporterId, TapeDevice tapeDevice)
            throws TapeServiceException {
        try {
            ListDevicesResponse response = getAllPhysicalTapeDevices(transporterId, tapeDevice);
            if (response == null) {
                return new ListPhysicalTapeDevicesInfoResponse(Collections.emptyList(), Collections.emptyList());
            }

            List<PhysicalTapeStandaloneDriveInfoDto> drives = new ArrayList<>();
            List<PhysicalTapeLibraryChangerInfoDto> changers = new ArrayList<>();
            if (CollectionUtils.isNotNullAndNotEmpty(response.getDrives())) {
                drives = response.getDrives().stream()
                        .map(this::toDto)
                        .sorted(Comparator.comparing(PhysicalTapeStandaloneDriveInfoDto::getPath))
                        .collect(Collectors.toList());
            }
            if (CollectionUtils.isNotNullAndNotEmpty(response.getLibraries())) {
                changers = response.getLibraries().stream()
                        .map((changer) -> {
                            // Copies uuid and path from the changer identifier, plus its name,
                            // SCSI address and serial number.
                            PhysicalTapeLibraryChangerInfoDto changerDto = new PhysicalTapeLibraryChangerInfoDto()
                                    .setUuid(changer.getIdentifier().getUuid())
                                    .setPath(changer.getIdentifier().getPath())
                                    .setDeviceName(changer.getName())
                                    .setScsiAddress(changer.getScsiAddress())
                                    .setSerialNumber(changer.getSerialNumber());
                            // setDrives is called only when the changer reports drives; otherwise
                            // the DTO keeps its default drives value, which
                            // isConfigChangedOnRefresh checks for null.
                            if (CollectionUtils.isNotNullAndNotEmpty(changer.getDrives())) {
                                // Library drive DTOs also carry the identifier index. Sorting by
                                // path turns plugin order "B", "A" into "A", "B".
                                changerDto.setDrives(changer.getDrives().stream().map((drive) ->
                                        new PhysicalTapeLibraryDriveInfoDto()
                                                .setUuid(drive.getIdentifier().getUuid())
                                                .setPath(drive.getIdentifier().getPath())
                                                .setIndex(drive.getIdentifier().getIndex())
                                                .setDeviceName(drive.getName())
                                                .setScsiAddress(drive.getScsiAddress())
                                                .setSerialNumber(drive.getSerialNumber()))
                                        .sorted(Comparator.comparing(PhysicalTapeLibraryDriveInfoDto::getPath))
                                        .collect(Collectors.toList()));
                            }
                            return changerDto;
                        })
                        .collect(Collectors.toList());
            }

            return new ListPhysicalTapeDevicesInfoResponse(drives, changers);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Joins through the "cartridges" alias to find the single device whose cartridges include the
     * given id.
     */
    @Transactional(readOnly = true)
    public TapeDevice getTapeDeviceByAssignedCartridge(Long cartridgeId)
            throws TapeServiceException {
        try {
            return gr.getSingleByAttribute(TapeDevice.class, Restriction.withAlias("cartridges"), "cartridges.id", cartridgeId);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * A standalone drive is its own device, so it is reattached and returned. Any other container
     * is cast to a library container and its owning library is reattached and returned. A
     * container that is neither raises ClassCastException, which is not wrapped here.
     */
    @Transactional(readOnly = true)
    public TapeDevice getTapeDeviceFromContainer(TapeCartridgeContainer container) {
        if (container instanceof TapeDrive) {
            return (TapeDevice) gr.reattach(container);
        }

        TapeLibraryCartridgeContainer tapeLibraryCartridgeContainer = (TapeLibraryCartridgeContainer) gr.reattach(container);
        return gr.reattach(tapeLibraryCartridgeContainer.getLibrary());
    }

    /**
     * Delegates to the id overload, so an inner failure ends up wrapped in TapeServiceException
     * twice.
     */
    @Transactional(readOnly = true)
    public TapeDevice getTapeDeviceByAssignedCartridge(TapeCartridge cartridge)
            throws TapeServiceException {
        try {
            return getTapeDeviceByAssignedCartridge(cartridge.getId());
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Loads the savepoint, takes the first cartridge the cartridge service links to it, and
     * returns that cartridge's device. A null cartridge leads to a NullPointerException, which is
     * wrapped as TapeServiceException.
     */
    @Transactional(readOnly = true)
    public TapeDevice getTapeDeviceBySavepointId(long savepointId)
            throws TapeServiceException {
        try {
            Savepoint savepoint = gr.get(Savepoint.class, savepointId);
            TapeCartridge tapeCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(savepoint);
            return tapeCartridge.getDevice();
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * The online cartridge's device is its source; this is the same id lookup with no extra
     * wrapping.
     */
    @Transactional(readOnly = true)
    public TapeDevice getSourceDevice(Long onlineTapeCartridgeId)
            throws TapeServiceException {
        return getTapeDeviceByAssignedCartridge(onlineTapeCartridgeId);
    }

    /**
     * The order of checks is the rule. With no device there is no location, and a standalone drive
     * is its own location. Inside a library, the library drive holding the cartridge wins over its
     * slot. Null is returned when neither is set.
     */
    @Transactional(readOnly = true)
    public TapeCartridgeContainer getCartridgeCurrentLocation(TapeCartridge cartridge)
            throws TapeServiceException {
        try {
            // The reassignment means every later read uses the reattached cartridge rather than
            // the caller's instance.
            cartridge = gr.reattach(cartridge);

            // the cartridge is not attached to drive or library change slot
            if (cartridge.getDevice() == null) {
                return null;
            }

            TapeDevice device = gr.reattach(cartridge.getDevice());
            if (isStandaloneDrive(device)) {
                // Loads the TapeDrive by the device id, since a standalone drive is both device
                // and drive.
                return gr.get(TapeDrive.class, device.getId());
            }
            if (cartridge.getLibraryDrive() != null) {
                return gr.reattach(cartridge.getLibraryDrive());
            }
            if (cartridge.getLibrarySlot() == null) {
                return null;
            }
            return gr.reattach(cartridge.getLibrarySlot());
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    public List<TapeDevice> getByMediaPool(TapeMediaPool mediaPool)
            throws TapeServiceException {
        try {
            // Matches devices whose defaultMediaPool is the given pool.
            return gr.getMultipleByAttribute(TapeDevice.class, null, "defaultMediaPool", mediaPool);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * The disjunction makes each query match devices where the host is either the assigned or the
     * desired transporter. Drives come first and libraries are appended after them.
     */
    public List<TapeDevice> getDevicesReferencedBy(TransporterHost transporterHost)
            throws TapeServiceException {
        try {
            // A raw List lets library results be appended to a list first filled with drives, and
            // then returned as List<TapeDevice>.
            List tapeDevices = gr.getMultipleByAttribute(TapeDrive.class,
                    Restriction.useDisjunction(),
                    "assignedTransporter", transporterHost,
                    "assignedTransporterDesired", transporterHost
            );
            tapeDevices.addAll(gr.getMultipleByAttribute(TapeLibrary.class,
                    Restriction.useDisjunction(),
                    "assignedTransporter", transporterHost,
                    "assignedTransporterDesired", transporterHost
            ));
            return tapeDevices;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Writes progress onto the reattached device's StateInfo and saves only that StateInfo. The
     * value is stored as given, with no range check.
     */
    public void setProgress(TapeDevice tapeDevice,
                            int progress) throws TapeServiceException {
        try {
            tapeDevice = gr.reattach(tapeDevice);
            tapeDevice.getStateInfo().setProgress(progress);
            gr.save(tapeDevice.getStateInfo());
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    public int countDevices()
            throws TapeServiceException {
        try {
            // Counts every TapeDevice instance known to the resolver, whether drive or library.
            return gr.getInstanceCount(TapeDevice.class);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    // ***** DTO *****

    private PhysicalTapeStandaloneDriveInfoDto toDto(PluginTapeStandaloneDrive pluginDrive) {
        // Maps a plugin standalone drive. Its SCSI address goes into the DTO's address field,
        // while the library DTOs above use setScsiAddress.
        return new PhysicalTapeStandaloneDriveInfoDto()
                .setUuid(pluginDrive.getIdentifier().getUuid())
                .setPath(pluginDrive.getIdentifier().getPath())
                .setDeviceName(pluginDrive.getName())
                .setAddress(pluginDrive.getScsiAddress())
                .setSerialNumber(pluginDrive.getSerialNumber());
    }

    // ***** HELPERS *****

    public boolean isDevice(TargetTapeBackupStorage targetTapeBackupStorage) {
        // Distinguishes a device target from a media pool, the other target kind handled in this
        // class.
        return targetTapeBackupStorage instanceof TapeDevice;
    }

    /**
     * Compares the stored type enum, whereas getl7DeviceType decides by class with instanceof.
     */
    public boolean isLibrary(TapeDevice tapeDevice) {
        return TapeDevice.TYPE.TAPE_LIBRARY == tapeDevice.getType();
    }

    public boolean isStandaloneDrive(TapeDevice tapeDevice) {
        // tape standalone drive is both device and drive
        return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType();
    }

    /**
     * Decides by class on a Drive. The device overload above decides by type enum, and
     * TapeLibraryDrive is the library case checked below.
     */
    public boolean isStandaloneDrive(Drive drive) {
        return drive instanceof TapeDrive;
    }

    public boolean isTapeLibraryDrive(Drive drive) {
        return drive instanceof TapeLibraryDrive;
    }

    public boolean isMediaPool(TargetTapeBackupStorage targetTapeBackupStorage) {
        return targetTapeBackupStorage instanceof TapeMediaPool;
    }

    /**
     * Only media pools carry the auto-add flag, so any device target yields false.
     */
    public boolean isAutoAddFreeTape(TargetTapeBackupStorage targetStorage) {
        return isMediaPool(targetStorage)
                ? ((TapeMediaPool) targetStorage).getAutoAddFreeTapes()
                : false;
    }

    /**
     * Every type other than standalone drive is labelled as a tape library.
     */
    private String getDeviceType(TapeDevice tapeDevice) {
        return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType()
                ? Lang.get("common.type.tapestandalonedrive")
                : Lang.get("common.type.tapelibrary");
    }

    /**
     * Refresh is allowed only while the device holds no exclusive lock.
     */
    public boolean canRefresh(TapeDevice tapeDevice) {
        return !lockService.isLockedExclusive(tapeDevice);
    }

    /**
     * Reads the persisted status from a reattached device, so a refresh counts as running only
     * while StateInfo is UPDATING.
     */
    @Transactional(readOnly = true)
    public boolean isRefreshing(TapeDevice tapeDevice) {
        tapeDevice = gr.reattach(tapeDevice);
        return StateInfo.STATUS.UPDATING == tapeDevice.getStateInfo().getStatus();
    }

    /**
     * Any target that is not a media pool is cast to TapeDevice; another target kind would raise
     * ClassCastException.
     */
    public String getTargetTapeBackupStorageText(TargetTapeBackupStorage targetTapeBackupStorage) {
        if (isMediaPool(targetTapeBackupStorage)) {
            return Lang.get("common.type.tapemediapool");
        }
        return getDeviceType((TapeDevice) targetTapeBackupStorage);
    }

    public long getWaitTimeOutInMilliseconds() {
        // The setting holds seconds and is multiplied by 1000, so a value of 30 gives 30000
        // milliseconds.
        return settingsService.getIntegerValue("system.tape.job.wait.for.timeout", SettingsConstants.STOP) * 1000;
    }

    /**
     * Integrations are looked up by DEVICE_TYPE, so the device's own type is converted to that
     * enum to pick the drive or library integration.
     */
    public TapeDeviceJobServiceIntegration getTapeDeviceJobServiceIntegration(TapeDevice device) {
        return this.integrationLocatorService.getIntegrations(TapeDeviceJobServiceIntegration.class)
                .get(DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, device.getType()));
    }

    /**
     * Null when the device has no exclusive lock or its lock lists no reasons. Otherwise only the
     * first reason the iterator yields is turned into text.
     */
    public String getLockedExclusiveReason(TapeDevice tapeDevice) {
        if (lockService.isLockedExclusive(tapeDevice)) {
            LockedStatus lockedStatus = lockService.getLockedStatus(tapeDevice);
            if (!lockedStatus.getLockReasons().isEmpty()) {
                return convertLockedReasonText(lockedStatus.getLockReasons().iterator().next());
            }
        }
        return null;
    }

    /**
     * Finds the device holding the cartridge, picks the job integration for that device type, and
     * lets it eject the cartridge within the running job.
     */
    public void ejectCartridgeInJobRunning(Job job, TapeCartridge cartridge)
            throws TapeServiceException {
        try {
            getTapeDeviceJobServiceIntegration(getTapeDeviceByAssignedCartridge(cartridge))
                    .ejectCartridge(job, cartridge);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Same rule as the device overload, applied to a drive or slot container.
     */
    public String getLockedExclusiveReason(TapeCartridgeContainer cartridgeContainer) {
        if (lockService.isLockedExclusive(cartridgeContainer)) {
            LockedStatus lockedStatus = lockService.getLockedStatus(cartridgeContainer);
            if (!lockedStatus.getLockReasons().isEmpty()) {
                return convertLockedReasonText(lockedStatus.getLockReasons().iterator().next());
            }
        }
        return null;
    }

    // ***** l7 HELPERS *****

    public String getl7DeviceType(TapeDevice device) {
        // A null device yields the common.na text instead of an error.
        if (device == null) {
            return Lang.get("common.na");
        }

        // Decides by class, so a TapeDevice that is neither TapeDrive nor TapeLibrary throws
        // FeatureNotSupportedException.
        if (device instanceof TapeDrive) {
            return Lang.get("common.type.tapestandalonedrive");
        }
        if (device instanceof TapeLibrary) {
            return Lang.get("common.type.tapelibrary");
        }
        throw new FeatureNotSupportedException("Device type unsupported");
    }

    /**
     * Standalone and library drives share the drive label, while normal slots and mail slots get
     * different labels. Null gives common.na, and any other container throws
     * FeatureNotSupportedException.
     */
    public String getl7TapeCartridgeContainerType(TapeCartridgeContainer container) {
        if (container == null) {
            return Lang.get("common.na");
        }

        if (container instanceof TapeDrive) {
            return Lang.get("common.type.drive");
        }
        if (container instanceof TapeLibraryDrive) {
            return Lang.get("common.type.drive");
        }
        if (container instanceof TapeLibraryNormalSlot) {
            return Lang.get("common.type.slot");
        }
        if (container instanceof TapeLibraryMailSlot) {
            return Lang.get("common.type.tapelibrarymailslot");
        }
        throw new FeatureNotSupportedException("Tape cartridge container type unsupported");
    }

    // ***** L7 LOCKING *****

    private String convertLockedReasonText(LockingConstants.LOCK_REASON reason) {
        // A null reason, possible from getLockedExclusiveReason's first element, maps to null
        // text.
        if (reason == null) {
            return null;
        }

        // Device and cartridge operation reasons map to localized texts. Any other reason, such as
        // the job-run reasons from getLockReason, falls back to its raw value.
        switch (reason) {
            // device
            case DISCOVER_TAPE_DEVICE:
                return Lang.get("services.tape.device.lock.discover");
            case REFRESH_TAPE_DEVICE:
                return Lang.get("services.tape.device.lock.refresh");
            case EDIT_TAPE_DEVICE:
                return Lang.get("services.tape.device.lock.edit");
            case DELETE_TAPE_DEVICE:
                return Lang.get("services.tape.device.lock.delete");
            case ATTACH_TAPE_DEVICE:
                return Lang.get("services.tape.device.lock.attach");
            case DETACH_TAPE_DEVICE:
                return Lang.get("services.tape.device.lock.detach");
            // cartridge
            case SCAN_TAPE_CARTRIDGE:
                return Lang.get("services.tape.cartridge.lock.scan");
            case CHANGE_SLOT_TAPE_CARTRIDGE:
                return Lang.get("services.tape.cartridge.lock.changeslot");
            case LOAD_TAPE_CARTRIDGE:
                return Lang.get("services.tape.cartridge.lock.load");
            case UNLOAD_TAPE_CARTRIDGE:
                return Lang.get("services.tape.cartridge.lock.unload");
            case ERASE_TAPE_CARTRIDGE:
                return Lang.get("services.tape.cartridge.lock.erase");
            case MARK_AS_FREE_TAPE_CARTRIDGE:
                return Lang.get("services.tape.cartridge.lock.markasfree");
            case INIT_TAPE_CARTRIDGE:
                return Lang.get("services.tape.cartridge.lock.initialize");
            case CLEAN_DRIVE:
                return Lang.get("services.tape.cartridge.lock.clean");
            default:
                return reason.getValue();
        }
    }

    /**
     * An unknown id is ignored without error; otherwise the viewed time is set to now and the
     * device is saved.
     */
    public void updateLastViewed(Long id)
            throws TapeServiceException {
        try {
            TapeDevice tapeDevice = gr.get(TapeDevice.class, id);
            if (tapeDevice != null) {
                tapeDevice.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(tapeDevice);
            }
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Returns false at once when a job run holds the lock, so no plugin rescan happens during a
     * job. This method has no wrapping try: listing failures arrive as TapeServiceException, and
     * other failures propagate unchanged.
     */
    public boolean isConfigChangedOnRefresh(long id)
            throws TapeServiceException {
        TapeDevice tapeDevice = gr.get(TapeDevice.class, id);

        if (LockUtils.isLockedByJobRun(lockService.getLockedStatus(tapeDevice))) {
            return false;
        }

        TransporterHost th = gr.reattach(tapeDevice.getAssignedTransporter());
        // Passing the device turns on rescan in the plugin request. An inaccessible host or a
        // failed plugin call gives empty lists, which the checks below treat as a change.
        ListPhysicalTapeDevicesInfoResponse phyResponse = listPhysicalTapeDevices(th.getId(), tapeDevice);

        alerter.l7info(Options.prefixedBy(tapeDevice), "services.tape.device.config.change.detection",
                tapeDevice.toShortString());
        boolean isConfigChanged = false;

        // A library counts as changed when no changer with the same path is reported, or when none
        // of its known drives matches by path among the standalone drives or that changer's
        // drives. With library drives at A and B, a report of only C gives true, and a report
        // containing B gives false.
        if (tapeDevice instanceof TapeLibrary) {
            TapeLibrary tapeLibrary = gr.reattach((TapeLibrary) tapeDevice);
            PhysicalTapeLibraryChangerInfoDto phyLib = phyResponse.getChangers().stream().
                    filter(lib -> lib.getPath().equals(tapeLibrary.getPath())).findFirst().orElse(null);

            if (phyLib == null) {
                isConfigChanged = true;
            } else {
                if (phyLib.getPath().equals(tapeLibrary.getPath())) {
                    List<TapeLibraryDrive> drives = null;
                    try {
                        drives = tapeLibraryService.getDrives(tapeLibrary, false);
                        // anyMatch over an empty drive list is false, so a library with no known
                        // drives is reported as changed.
                        isConfigChanged = !drives.stream().anyMatch(
                                libDrive -> {
                                    boolean hasInDriveList = phyResponse.getDrives().stream().
                                            anyMatch(phyDrive -> phyDrive.getPath().equals(libDrive.getPath()));
                                    // A changer reported without drives contributes no match, and
                                    // only the standalone drive list is searched.
                                    boolean hasInLibDriveList = phyLib.getDrives() == null ? false : phyLib.getDrives().stream().
                                            anyMatch(phyDrive -> phyDrive.getPath().equals(libDrive.getPath()));
                                    return hasInDriveList || hasInLibDriveList;
                                }
                        );
                    } catch (TapeLibraryServiceException e) {
                        // Library service failures escape as an unchecked RuntimeException rather
                        // than TapeServiceException.
                        throw new RuntimeException(e);
                    }
                } else {
                    isConfigChanged = true;
                }
            }
        } else { // stand alone drive
            // A standalone drive counts as changed only when its path is missing from the reported
            // standalone drives; other attributes are not compared.
            TapeDrive tapeDrive = gr.reattach((TapeDrive) tapeDevice);
            PhysicalTapeStandaloneDriveInfoDto phyDrive = phyResponse.getDrives().stream().
                    filter(drive -> drive.getPath().equals(tapeDrive.getPath())).findFirst().orElse(null);
            if (phyDrive == null) {
                isConfigChanged = true;
            }
        }
        return isConfigChanged;
    }

    /**
     * Backup-copy jobs map to BACKUP_COPY_JOB_RUN and recovery-to-repository jobs to
     * RECOVERY_BACKUPS_FROM_TAPE. Every other job falls through to RECOVERY_VMS_FROM_TAPE.
     */
    public LockingConstants.LOCK_REASON getLockReason(Job job) {
        return job.isBackupCopyToTape() ? LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN : job.isRecoveryTapeBackupToRepository() ?
                LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
    }
}
