/*
 * Manages standalone tape drives: reads them, records their state, takes their locks and runs
 * actions on them and their cartridges. Scan, erase, discover and discover-all go through run,
 * which either queues the work as a task and reports success or failure to the request, or runs it
 * in the calling thread and throws. Attach and detach take the drive's exclusive lock, call the
 * plugin, then update the stored state and raise an event; remove detaches first when needed.
 * Tenant disable and remove detach every attached drive without locks, and reattachTapeDrives
 * attaches again the ones whose detach reason allows it.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.TapeDriveAttachedEvent;
import com.company.product.services.tape.device.drive.core.event.TapeDriveDetachedEvent;
import com.company.product.services.tape.device.drive.core.exception.TapeDriveDuplicateException;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.drive.core.operation.DiscoverTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.ScanTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The standalone tape drives: their state, their locks, and the entry points of the actions on
 * them and on their cartridges.
 */
@Service
public class TapeDriveService extends AbstractTapeDeviceService {

    /**
     * Supplies the plugin-side drive service used to attach and detach.
     */
    @Autowired
    private TapeDrivePluginService tapeDrivePluginService;
    /**
     * The operations that the scan, erase and discover entry points delegate to.
     */
    @Autowired
    private DiscoverTapeDriveOperation discoverTapeDriveOperation;
    @Autowired
    private ScanTapeCartridgeOperation scanTapeCartridgeOperation;
    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;

    public LockOwner toLockOwner(String actionName) {
        // The owner label is the translated base text with the action's name filled in.
        return LockOwner.create(Lang.get("services.tape.drive.lock.owner.base", actionName));
    }

    /**
     * The drive exclusively and its transporter shared.
     */
    public LockContainer lockExclusive(TapeDrive drive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws TapeDriveServiceException {
        try {
            // The drive is reattached first so the lock is taken on the stored entity; any
            // failure, a lock failure included, is wrapped in TapeDriveServiceException.
            return lockExclusiveDevice(gr.reattach(drive), lockOwner, lockReason);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TapeDrive getByAssignedCartridge(TapeCartridge cartridge) throws TapeDriveServiceException {
        try {
            TapeCartridge local = gr.reattach(cartridge);
            // Null when the cartridge has no device or its device is not a standalone drive.
            TapeDevice device = local.getDevice() == null ? null : gr.reattach(local.getDevice());
            return device instanceof TapeDrive ? (TapeDrive) device : null;
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TapeDrive> getByAssignedTransporter(TransporterHost transporterHost) throws TapeDriveServiceException {
        try {
            return gr.getMultipleByAttribute(TapeDrive.class, null, TapeDevice.ASSIGNED_TRANSPORTER_FIELD, transporterHost);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Whether another standalone drive is the same device: the same uuid on the same transporter.
     */
    @Transactional(readOnly = true)
    public boolean isDuplicated(TapeDrive drive) throws TapeDriveServiceException {
        try {
            TapeDrive local = gr.reattach(drive);
            // Every drive sharing the uuid is fetched and the drive itself is left out by id.
            // Example: drives 1 and 2 with the same uuid on one transporter are duplicates of each
            // other; on two different transporters they are not, and two with no transporter count
            // as the same.
            return gr.getMultipleByAttribute(TapeDrive.class, null, TapeDevice.UUID_FIELD, local.getUuid()).stream()
                    .anyMatch(other -> !other.getId().equals(local.getId())
                            && Objects.equals(other.getAssignedTransporter(), local.getAssignedTransporter()));
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Reads what the drive holds. A drive that asks for cleaning is reported as such.
     */
    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService, TapeDrive drive)
            throws Exception {
        // The request is logged before the plugin call, so it appears even when the call fails.
        alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.get.drive.info.request", drive.toShortString());
        try {
            return pluginService.getDriveInfo(new GetDriveInfoRequest());
        } catch (TapeException e) {
            // Only the cleaning reason becomes a drive exception carrying the drive; any other
            // TapeException, and any other exception, leaves unchanged.
            if (e.getReason() == TapeConstants.REASON.DEVICE_REQUIRES_CLEANING) {
                throw new TapeDriveRequireCleaningException(Lang.get("services.tape.alert.sdrive.requires.cleaning", drive.getName(),
                        Lang.get("common.type.tapestandalonedrive")), drive);
            }
            throw e;
        }
    }

    /**
     * rollbackFor Throwable makes checked exceptions roll back too, which Spring does not do by
     * default.
     */
    @Transactional(rollbackFor = Throwable.class)
    public TapeDrive setState(TapeDrive drive, Stateful.STATE state) throws TapeDriveServiceException {
        try {
            TapeDrive local = gr.reattach(drive);
            // The flush writes the change at once rather than at commit; the method returns the
            // reattached drive, not the one passed in.
            gr.saveAndFlush(local.getStateInfo().setState(state));
            return local;
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(TapeDrive drive, StateInfo.STATUS status) throws TapeDriveServiceException {
        try {
            // Same pattern as setState, but nothing is returned.
            gr.saveAndFlush(gr.reattach(drive).getStateInfo().setStatus(status));
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    // ***** actions *****

    public void scan(ScanTapeCartridgeRequest request) throws TapeDriveServiceException {
        // The factory a queued task hands in is not used by these actions; the request alone
        // carries what the operation needs.
        run(request, "services.tape.cartridge.scan.task", factory -> scanTapeCartridgeOperation.run(request));
    }

    public void erase(EraseTapeCartridgeRequest request) throws TapeDriveServiceException {
        run(request, "services.tape.cartridge.erase.task", factory -> eraseTapeCartridgeOperation.run(request));
    }

    public void discover(DiscoverTapeDriveRequest request) throws TapeDriveServiceException {
        run(request, "services.tape.drive.discover.task", factory -> discoverTapeDriveOperation.run(request));
    }

    /**
     * Refreshes every standalone drive; a failed drive does not stop the others.
     */
    public void discoverAll(DiscoverAllTapeDriveRequest request) throws TapeDriveServiceException {
        // When async, the whole loop is one task, and since each drive's failure is only logged,
        // the outer request is reported as a success even if some drives failed.
        run(request, "services.tape.drive.discover.all.task", factory -> {
            for (TapeDrive drive : gr.getAll(TapeDrive.class)) {
                // Each drive gets its own request with the outer job and ignore-detached flag,
                // then the outer request's copyTo is applied to it.
                DiscoverTapeDriveRequest discoverRequest = new DiscoverTapeDriveRequest()
                        .setTapeDrive(drive).setJob(request.getJob()).setIgnoreDetached(request.isIgnoreDetached());
                request.copyTo(discoverRequest);
                try {
                    discoverTapeDriveOperation.run(discoverRequest);
                } catch (Throwable t) {
                    // Logged and swallowed so the next drive is still discovered.
                    alerter.error(t);
                }
            }
        });
    }

    /**
     * Attaches the drive to its transporter. A drive with pending edits is attached with the
     * edited values, which then become its current ones.
     */
    public void attach(TapeDrive drive) throws TapeDriveServiceException {
        LockContainer locks = null;
        // Taken before locking, so the duration in the attached event includes any wait for the
        // lock.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        try {
            locks = lockExclusive(drive, toLockOwner(Lang.get("services.tape.drive.attach.lock.owner")), LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE);
            LockUtils.assertLocked(locks);
            // Reattached after the lock is held, so the pending-edit flag and the duplicate check
            // read the current stored state.
            drive = gr.reattach(drive);
            boolean useDesiredValues = drive.getStateInfo().getChangeStatus().hasChanges();
            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.attach.starts", useDesiredValues, drive.toShortString());
            // The duplicate check comes before the plugin call, so a second drive with the same
            // uuid on the same transporter never reaches the plugin.
            if (isDuplicated(drive)) {
                throw new TapeDriveDuplicateException(Lang.get("services.tape.drive.attach.duplication"));
            }
            // With pending edits the plugin service is built from the desired values, so the
            // device is attached as edited.
            tapeDrivePluginService.getPluginTapeDriveService(drive.getId(), useDesiredValues, true).attach(new AttachDriveRequest());
            if (useDesiredValues) {
                // Edits become current only after the plugin attach succeeded; if it throws, they
                // stay pending for the next try.
                drive.applyEditChanges();
            }
            // The drive returned by the update is the one used for the event and for any error
            // log.
            drive = (TapeDrive) updateAttachedTapeDevice(drive);
            // The duration is whole seconds between start and now, as Joda's Seconds truncates.
            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeDriveAttachedEvent(drive, Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds()));
        } catch (Throwable t) {
            // Any failure, a duplicate or lock failure included, is logged against the drive and
            // rethrown wrapped.
            alerter.l7error(Options.prefixedBy(drive), "services.tape.drive.attach.failed", Utils.getDescription(t));
            throw new TapeDriveServiceException(t);
        } finally {
            // Runs whether or not the attach succeeded; locks is still null when lockExclusive
            // itself threw.
            lockService.unlock(locks);
        }
    }

    /**
     * Detaches the drive from its transporter; a failing transporter does not keep the drive
     * attached.
     */
    public void detach(TapeDrive drive, StateInfo.DETACH_REASON reason) throws TapeDriveServiceException {
        LockContainer locks = null;
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        try {
            locks = lockExclusive(drive, toLockOwner(Lang.get("services.tape.drive.detach.lock.owner")), LockingConstants.LOCK_REASON.DETACH_TAPE_DEVICE);
            LockUtils.assertLocked(locks);
            drive = gr.reattach(drive);
            try {
                // A plugin failure is logged as a warning and as an error and the detach goes on,
                // so the stored state still becomes detached.
                tapeDrivePluginService.getPluginTapeDriveService(drive.getId()).detach(new DetachDriveRequest());
            } catch (Throwable t) {
                alerter.l7warn(Options.prefixedBy(drive), "services.tape.drive.detach.plugin.failed", Utils.getDescription(t));
                alerter.error(t);
            }
            // Status is reset to NONE along with the attached flag and reason; the drive and its
            // state info are saved separately, the latter flushed.
            drive.getStateInfo().setAttached(false).setDetachReason(reason).setStatus(StateInfo.STATUS.NONE);
            drive.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(drive);
            gr.saveAndFlush(drive.getStateInfo());
            // Cartridges are updated only after the drive is stored as detached.
            tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(drive);
            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeDriveDetachedEvent(drive, Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds()));
        } catch (Throwable t) {
            // Unlike attach, nothing is logged here before the wrap.
            throw new TapeDriveServiceException(t);
        } finally {
            lockService.unlock(locks);
        }
    }

    /**
     * Detaches the drive, then removes it with its cartridges.
     */
    public void remove(TapeDrive drive) throws TapeDriveServiceException {
        try {
            drive = gr.reattach(drive);
            // Only a drive flagged attached is detached first, with reason USER, and a null flag
            // counts as not attached; detach takes and releases its own locks, and remove holds
            // none itself.
            if (Boolean.TRUE.equals(drive.getStateInfo().getAttached())) {
                detach(drive, StateInfo.DETACH_REASON.USER);
            }
            removeCartridges(drive);
            // Reattached again so the stored entity is what gets removed, after detach and
            // removeCartridges have run.
            gr.remove(gr.reattach(drive));
            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.removed", drive.getName());
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    private void run(AsyncSupportedRequest request, String taskNameKey, TaskClosure action) throws TapeDriveServiceException {
        try {
            // Async: the action runs later as a queued task under the translated task name, and
            // its outcome goes to request.success or request.failure instead of to the caller.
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
                // Sync: the action runs in the calling thread with a null factory, and its failure
                // reaches the caller.
                action.execute(null);
            }
        } catch (Throwable t) {
            // Also wraps a failure to queue the task.
            throw new TapeDriveServiceException(t);
        }
    }

    // ***** tenant lifecycle *****

    /**
     * Attaches again the drives that were detached for the reason that now ends.
     */
    public void reattachTapeDrives(MultitenancyConstants.STATE_CHANGE_REASON reason) throws TapeDriveServiceException {
        for (TapeDrive drive : gr.getAll(TapeDrive.class)) {
            // canReattach decides from the drive and the ending reason; other drives are skipped.
            if (!canReattach(drive, reason)) {
                continue;
            }
            try {
                // Attached with current, not desired, values and without taking the drive lock; no
                // attached event is raised, only a log line.
                tapeDrivePluginService.getPluginTapeDriveService(drive.getId(), false, true).attach(new AttachDriveRequest());
                updateAttachedTapeDevice(drive);
                alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.reattached", reason);
            } catch (Throwable t) {
                // One drive's failure is logged and the loop goes on to the next.
                alerter.l7warn(Options.prefixedBy(drive), "services.tape.drive.reattach.failed", t.getMessage());
                alerter.error(t);
            }
        }
    }

    public void processOnTenantDisable(TenantLifecycleRequest request) throws TapeDriveServiceException {
        // The tenant's state-change reason is converted into the detach reason stored on each
        // drive.
        detachAll(getDetachReason(request.getReason()));
    }

    public void processOnTenantAfterDisable(TenantLifecycleRequest request) {
        alerter.l7info("services.tape.drive.tenant.disabled", request.getTid());
    }

    public void processOnTenantRemove(TenantRemoveLifecycleRequest request) throws TapeDriveServiceException {
        // A removed tenant's drives are detached with reason AUTO.
        detachAll(StateInfo.DETACH_REASON.AUTO);
    }

    public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request) {
        alerter.l7info("services.tape.drive.tenant.removed", request.getTid());
    }

    /**
     * Detaches every attached drive from its transporter and records why.
     */
    private void detachAll(@N StateInfo.DETACH_REASON reason) {
        // No locks are taken, unlike detach, and only drives flagged attached are touched.
        for (TapeDrive drive : gr.getAll(TapeDrive.class)) {
            if (!Boolean.TRUE.equals(drive.getStateInfo().getAttached())) {
                continue;
            }
            try {
                // A plugin failure is only logged; the drive is still stored as detached.
                tapeDrivePluginService.getPluginTapeDriveService(drive.getId()).detach(new DetachDriveRequest());
            } catch (Throwable t) {
                alerter.error(t);
            }
            // Unlike detach, the status is left as it was and only the state info is saved; the
            // reason may be null.
            drive.getStateInfo().setAttached(false).setDetachReason(reason);
            drive.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.saveAndFlush(drive.getStateInfo());
            try {
                // A cartridge update failure is logged so the remaining drives are still detached.
                tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(drive);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
