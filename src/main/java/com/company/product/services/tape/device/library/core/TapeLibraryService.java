package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.CleanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.device.library.core.operation.AttachTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.ChangeSlotTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.CleanTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.DetachTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.DiscoverTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.LoadTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.ScanTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.UnloadTapeCartridgeOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The tape libraries: their drives, slots and changer, their state, and the entry points of the
 * actions on them and on their cartridges (each action runs as its own operation, queued when the
 * request is async).
 */
@Service
public class TapeLibraryService extends AbstractTapeDeviceService {

    @Autowired
    private TapeLibraryPluginService tapeLibraryPluginService;
    @Autowired
    private TapeLibraryOperationService tapeLibraryOperationService;
    @Autowired
    private AttachTapeLibraryOperation attachTapeLibraryOperation;
    @Autowired
    private DetachTapeLibraryOperation detachTapeLibraryOperation;
    @Autowired
    private DiscoverTapeLibraryOperation discoverTapeLibraryOperation;
    @Autowired
    private LoadTapeCartridgeOperation loadTapeCartridgeOperation;
    @Autowired
    private UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;
    @Autowired
    private ChangeSlotTapeCartridgeOperation changeSlotTapeCartridgeOperation;
    @Autowired
    private ScanTapeCartridgeOperation scanTapeCartridgeOperation;
    @Autowired
    private CleanTapeCartridgeOperation cleanTapeCartridgeOperation;

    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;

    // ***** lookups *****

    @Transactional(readOnly = true)
    public TapeLibrary getByAssignedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        try {
            TapeCartridge local = gr.reattach(cartridge);
            TapeDevice device = local.getDevice() == null ? null : gr.reattach(local.getDevice());
            return device instanceof TapeLibrary ? (TapeLibrary) device : null;
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TapeLibrary> getByAssignedTransporter(TransporterHost transporterHost) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibrary.class, null, TapeDevice.ASSIGNED_TRANSPORTER_FIELD, transporterHost);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getDrivesByAssignedTransporter(TransporterHost transporterHost) throws TapeLibraryServiceException {
        List<TapeLibraryDrive> drives = new ArrayList<>();
        for (TapeLibrary library : getByAssignedTransporter(transporterHost)) {
            drives.addAll(getDrives(library, false));
        }
        return drives;
    }

    /**
     * The drives of the current (or the desired) configuration, by index.
     */
    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getDrives(TapeLibrary library, boolean useDesiredValues) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibraryDrive.class, null, "library", library, "desired", useDesiredValues).stream()
                    .sorted(Comparator.comparing(TapeLibraryDrive::getIndex))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getOccupiedDrives(TapeLibrary library) throws TapeLibraryServiceException {
        return getDrives(library, false).stream().filter(d -> d.getInsertedCartridge() != null).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getEmptyDrives(TapeLibrary library) throws TapeLibraryServiceException {
        return getDrives(library, false).stream().filter(d -> d.getInsertedCartridge() == null).collect(Collectors.toList());
    }

    /**
     * The slots of the current (or the desired) configuration, normal slots first, by index.
     */
    @Transactional(readOnly = true)
    public List<TapeLibrarySlot> getSlots(TapeLibrary library, boolean useDesiredValues) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibrarySlot.class, null, "library", library, "desired", useDesiredValues).stream()
                    .sorted(Comparator.comparing(TapeLibrarySlot::getType).thenComparing(TapeLibrarySlot::getIndex))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TapeLibraryDrive getDriveByIndex(TapeLibrary library, Integer index) throws TapeLibraryServiceException {
        return getDriveByIndex(library, index, false);
    }

    @Transactional(readOnly = true)
    public TapeLibraryDrive getDriveByIndex(TapeLibrary library, Integer index, boolean useDesiredValues) throws TapeLibraryServiceException {
        return getDrives(library, useDesiredValues).stream().filter(d -> Objects.equals(d.getIndex(), index)).findFirst().orElse(null);
    }

    @Transactional(readOnly = true)
    public TapeLibrarySlot getSlotByIndex(TapeLibrary library, Integer index, TapeLibrarySlot.TYPE type) throws TapeLibraryServiceException {
        return getSlotByIndex(library, index, type, false);
    }

    @Transactional(readOnly = true)
    public TapeLibrarySlot getSlotByIndex(TapeLibrary library, Integer index, TapeLibrarySlot.TYPE type, boolean useDesiredValues)
            throws TapeLibraryServiceException {
        return getSlots(library, useDesiredValues).stream()
                .filter(s -> s.getType() == type && Objects.equals(s.getIndex(), index))
                .findFirst().orElse(null);
    }

    @Transactional(readOnly = true)
    public TapeLibraryDrive getDriveByInsertedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibraryDrive.class, null, "insertedCartridge", cartridge);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TapeLibrarySlot getSlotByInsertedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibrarySlot.class, null, "insertedCartridge", cartridge);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * The drive or slot the cartridge is in now, or null.
     */
    @Transactional(readOnly = true)
    public TapeLibraryCartridgeContainer getContainerByInsertedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        TapeLibraryDrive drive = getDriveByInsertedCartridge(cartridge);
        return drive != null ? drive : getSlotByInsertedCartridge(cartridge);
    }

    /**
     * The library's changer, made on first use.
     */
    @Transactional(rollbackFor = Throwable.class)
    public TapeLibraryChanger getChanger(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            TapeLibraryChanger changer = gr.getSingleByAttribute(TapeLibraryChanger.class, null, "library", library);
            if (changer == null) {
                changer = gr.saveAndFlush(new TapeLibraryChanger().setLibrary(gr.reattach(library)));
            }
            return changer;
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * The paths of the library's drives (current configuration), by index, as the plugin needs
     * them to open the library.
     */
    @Transactional(readOnly = true)
    public List<String> getDrivePathsForPluginService(TapeLibrary library) throws TapeLibraryServiceException {
        return getDrives(library, false).stream().map(TapeLibraryDrive::getPath).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<String> getDesiredDrivePaths(TapeLibrary library) throws TapeLibraryServiceException {
        List<TapeLibraryDrive> desired = getDrives(library, true);
        return (desired.isEmpty() ? getDrives(library, false) : desired).stream().map(TapeLibraryDrive::getPath).collect(Collectors.toList());
    }

    /**
     * Whether the pending edit changes what the plugin opens: the device itself, or its drives.
     */
    @Transactional(readOnly = true)
    public boolean areCriticalChanges(TapeLibrary library) throws TapeLibraryServiceException {
        library = gr.reattach(library);
        return library.areCriticalChanges() || !getDrivePathsForPluginService(library).equals(getDesiredDrivePaths(library));
    }

    /**
     * Whether another library is the same device: the same uuid on the same transporter.
     */
    @Transactional(readOnly = true)
    public boolean isDuplicated(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            TapeLibrary local = gr.reattach(library);
            return gr.getMultipleByAttribute(TapeLibrary.class, null, TapeDevice.UUID_FIELD, local.getUuid()).stream()
                    .anyMatch(other -> !other.getId().equals(local.getId())
                            && Objects.equals(other.getAssignedTransporter(), local.getAssignedTransporter()));
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    // ***** state *****

    @Transactional(rollbackFor = Throwable.class)
    public TapeLibrary setState(TapeLibrary library, Stateful.STATE state) throws TapeLibraryServiceException {
        try {
            TapeLibrary local = gr.reattach(library);
            gr.saveAndFlush(local.getStateInfo().setState(state));
            return local;
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(TapeLibrary library, StateInfo.STATUS status) throws TapeLibraryServiceException {
        try {
            TapeLibrary local = gr.reattach(library);
            gr.saveAndFlush(local.getStateInfo().setStatus(status));
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setAttached(TapeLibrary library, boolean attached, @N StateInfo.DETACH_REASON detachReason) throws TapeLibraryServiceException {
        try {
            TapeLibrary local = gr.reattach(library);
            local.getStateInfo().setAttached(attached).setDetachReason(attached ? null : detachReason);
            local.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(local);
            gr.saveAndFlush(local.getStateInfo());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public TapeLibrary updateAfterAttachSuccessfully(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            return (TapeLibrary) updateAttachedTapeDevice(gr.reattach(library));
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Stores the slots the library reports, as current or desired slots.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void saveSlots(@N Collection<PluginTapeLibrarySlot> pluginSlots, TapeLibrary library, boolean desired) throws TapeLibraryServiceException {
        try {
            if (pluginSlots == null) {
                return;
            }
            TapeLibrary local = gr.reattach(library);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            for (PluginTapeLibrarySlot pluginSlot : pluginSlots) {
                TapeLibrarySlot slot = pluginSlot.getType() == TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT ? new TapeLibraryMailSlot() : new TapeLibraryNormalSlot();
                slot.setLibrary(local).setIndex(pluginSlot.getIndex()).setDesired(desired).setAdded(now).setUpdated(now);
                gr.save(slot);
            }
            getChanger(local);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Reads what the drive holds. A drive that asks for cleaning is reported as such.
     */
    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService,
                                             TapeLibrary library, TapeLibraryDrive drive, @N TapeLibrarySlot slot) throws Exception {
        GetDriveInfoRequest request = new GetDriveInfoRequest(tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive));
        alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.get.drive.info.request", drive.getIndex());
        try {
            return pluginService.getDriveInfo(request);
        } catch (TapeException e) {
            if (e.getReason() == TapeConstants.REASON.DEVICE_REQUIRES_CLEANING) {
                throw new TapeDriveRequireCleaningException(Lang.get("services.tape.alert.library.requires.cleaning", library.getName(),
                        Lang.get("common.type.tapelibrary"), drive.getIndex(), Lang.get("common.type.drive")), drive);
            }
            throw e;
        }
    }

    // ***** actions *****

    public void load(LoadTapeCartridgeRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.cartridge.load.task", factory -> loadTapeCartridgeOperation.run(request));
    }

    public void unload(UnloadTapeCartridgeRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.cartridge.unload.task", factory -> unloadTapeCartridgeOperation.run(request));
    }

    public void changeSlot(ChangeSlotTapeCartridgeRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.cartridge.change.slot.task", factory -> changeSlotTapeCartridgeOperation.run(request));
    }

    public void scan(ScanTapeCartridgeRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.cartridge.scan.task", factory -> scanTapeCartridgeOperation.run(request));
    }

    public void clean(CleanTapeCartridgeRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.cartridge.clean.task", factory -> cleanTapeCartridgeOperation.run(request));
    }

    public void erase(EraseTapeCartridgeRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.cartridge.erase.task", factory -> eraseTapeCartridgeOperation.run(request));
    }

    public void attach(AttachTapeLibraryRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.library.attach.task", factory -> attachTapeLibraryOperation.run(request));
    }

    public void detach(DetachTapeLibraryRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.library.detach.task", factory -> detachTapeLibraryOperation.run(request));
    }

    public void discover(DiscoverTapeLibraryRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.library.discover.task", factory -> discoverTapeLibraryOperation.run(request));
    }

    /**
     * Refreshes every library, one after the other; a failed library does not stop the others.
     */
    public void discoverAll(DiscoverAllTapeLibraryRequest request) throws TapeLibraryServiceException {
        run(request, "services.tape.library.discover.all.task", factory -> {
            for (TapeLibrary library : gr.getAll(TapeLibrary.class)) {
                DiscoverTapeLibraryRequest discoverRequest = new DiscoverTapeLibraryRequest()
                        .setTapeLibrary(library).setJob(request.getJob()).setType(request.getType()).setIgnoreDetached(true);
                request.copyTo(discoverRequest);
                try {
                    discoverTapeLibraryOperation.run(discoverRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });
    }

    /**
     * Detaches the library when attached, then removes it with its cartridges, drives, slots and
     * changer.
     */
    public void remove(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            library = gr.reattach(library);
            if (Boolean.TRUE.equals(library.getStateInfo().getAttached())) {
                DetachTapeLibraryRequest detachRequest = new DetachTapeLibraryRequest().setTapeLibrary(library);
                detachRequest.setAsync(false);
                detachTapeLibraryOperation.run(detachRequest);
            }
            removeCartridges(library);
            TapeLibrary local = gr.reattach(library);
            gr.write(() -> {
                gr.removeByAttribute(TapeLibraryDrive.class, null, "library", local);
                gr.removeByAttribute(TapeLibrarySlot.class, null, "library", local);
                gr.removeByAttribute(TapeLibraryChanger.class, null, "library", local);
                gr.remove(local);
            });
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.removed", library.getName());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    private void run(AsyncSupportedRequest request, String taskNameKey, TaskClosure action) throws TapeLibraryServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), factory -> {
                    try {
                        action.execute(factory);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                action.execute(null);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    // ***** tenant lifecycle *****

    /**
     * Drops what an interrupted edit or move left behind: desired drives and slots of libraries
     * without a pending change, and drive links to cartridges of another device.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void resolveDrivesOnTenantAfterEnable() throws TapeLibraryServiceException {
        try {
            for (TapeLibraryDrive drive : gr.getAll(TapeLibraryDrive.class)) {
                resolveContainer(drive);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void resolveSlotsOnTenantAfterEnable() throws TapeLibraryServiceException {
        try {
            for (TapeLibrarySlot slot : gr.getAll(TapeLibrarySlot.class)) {
                resolveContainer(slot);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    private void resolveContainer(TapeLibraryCartridgeContainer container) {
        TapeLibrary library = container.getLibrary();
        if (library == null || (Boolean.TRUE.equals(container.getDesired()) && !library.getStateInfo().getChangeStatus().hasChanges())) {
            alerter.l7info("services.tape.library.container.removed", container);
            container.setInsertedCartridge(null);
            gr.remove(container);
            return;
        }
        TapeCartridge cartridge = container.getInsertedCartridge();
        if (cartridge != null && (cartridge.getDevice() == null || !Objects.equals(cartridge.getDevice().getId(), library.getId()))) {
            alerter.l7info("services.tape.library.container.cartridge.released", container, cartridge);
            container.setInsertedCartridge(null);
            gr.save(container);
        }
    }

    /**
     * Attaches again the libraries that were detached for the reason that now ends.
     */
    public void reattachTapeLibraries(MultitenancyConstants.STATE_CHANGE_REASON reason) throws TapeLibraryServiceException {
        try {
            for (TapeLibrary library : gr.getAll(TapeLibrary.class)) {
                if (canReattach(library, reason)) {
                    AttachTapeLibraryRequest request = new AttachTapeLibraryRequest().setTapeLibrary(library);
                    request.setAsync(true).setSilent(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    attach(request);
                }
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * The tenant goes down: its attached libraries are detached, for the reason of the change, and no operation waits for them.
     */
    public void processOnTenantDisable(TenantLifecycleRequest request) throws TapeLibraryServiceException {
        detachAll(getDetachReason(request.getReason()));
        for (TapeLibrary library : gr.getAll(TapeLibrary.class)) {
            tapeLibraryOperationService.removeQueueOperation(library);
        }
    }

    /**
     * The tenant's database is closed by now: its libraries' queued operations were dropped while it was disabled.
     */
    public void processOnTenantAfterDisable(TenantLifecycleRequest request) throws TapeLibraryServiceException {
    }

    /**
     * The tenant is removed: its libraries are detached from their transporters, and no operation waits for them.
     */
    public void processOnTenantRemove(TenantRemoveLifecycleRequest request) throws TapeLibraryServiceException {
        detachAll(StateInfo.DETACH_REASON.AUTO);
        for (TapeLibrary library : gr.getAll(TapeLibrary.class)) {
            tapeLibraryOperationService.removeQueueOperation(library);
        }
    }

    /**
     * The tenant's database is gone by now: its libraries' queued operations were dropped while it was removed.
     */
    public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request) throws TapeLibraryServiceException {
    }

    private void detachAll(StateInfo.DETACH_REASON reason) throws TapeLibraryServiceException {
        for (TapeLibrary library : gr.getAll(TapeLibrary.class)) {
            if (!Boolean.TRUE.equals(library.getStateInfo().getAttached())) {
                continue;
            }
            DetachTapeLibraryRequest request = new DetachTapeLibraryRequest().setTapeLibrary(library).setDetachReason(reason);
            request.setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            try {
                detachTapeLibraryOperation.run(request);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
