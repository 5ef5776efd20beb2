/*
 * Refreshes one tape drive. The run takes an exclusive lock, registers a unique operation, marks
 * the drive UPDATING, runs discoverTapeDrive, sets it OK and publishes an updated event. A run
 * without a job skips if a job run holds the drive. A background run whose locks are not all
 * granted also skips if tape scanning holds it. Any other failure marks the drive INACCESSIBLE,
 * raises an alarm and is rethrown. Duplicate-registration and lock failures are only logged. The
 * finally block runs on every exit, skips included.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.event.TapeDriveUpdateFailedAlarm;
import com.company.product.services.tape.device.drive.core.event.TapeDriveUpdateStartedEvent;
import com.company.product.services.tape.device.drive.core.event.TapeDriveUpdatedEvent;
import com.company.product.services.tape.device.drive.core.exception.TapeDriveDetachedException;
import com.company.product.services.tape.device.drive.core.exception.TapeDriveDuplicateException;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("DiscoverTapeDriveOperation")
public class DiscoverTapeDriveOperation extends AbstractTapeDriveOperation
{
    @SuppressWarnings({ "OverlyComplexMethod" })
    public void run(final DiscoverTapeDriveRequest request) throws TapeDriveServiceException
    {
        // startDate is taken before locking, so the finish log's seconds include the locking
        // steps, unlike the event's operation duration.
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();

        TapeDrive drive = gr.reattach(request.getTapeDrive());

        LockContainer finalLocks = null;
        Operation operation = null;

        try {
            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.discovery.starts",
                    request.getInitiator(), request.isSilent(), request.isIgnoreDetached(), request.isSkipOnLockFail(),
                    request.isSkipLocking(), StringUtils.toString(drive));

            // This check comes before lockExclusive, so a job-less run on a drive held by a job
            // run takes no locks and reaches finally with both locals null.
            if (request.getJob() == null && LockUtils.isLockedByJobRun(lockService.getLockedStatus(drive))) {
                alerter.l7info("services.tape.drive.discovery.skipped",
                        Lang.get("services.tape.reason.job.running"));
                return;
            }

            // A job supplies its own lock reason through tapeService; otherwise the lock is tagged
            // DISCOVER_TAPE_DEVICE.
            final LockingConstants.LOCK_REASON reason = request.getJob() != null ?
                    tapeService.getLockReason(request.getJob()) : LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE;

            finalLocks =
                    tapeDriveService
                            .lockExclusive(drive, tapeDriveService
                                            .toLockOwner(Lang.get("services.tape.drive.discovery.lock.owner")),
                                    reason);

            // Only background runs skip on partial locks, and a skip returns normally with unlock
            // still called on finalLocks in finally. User-initiated and job runs go on to
            // assertLocked with whatever was granted.
            if (request.getJob() == null && !request.isUserInitiator() && !finalLocks.areAllGranted()) {
                String lockReason;

                if (LockUtils.isLockedByJobRun(lockService.getLockedStatus(drive))) {
                    lockReason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(drive)) ?
                            Lang.get("services.tape.reason.job.running") : Lang.get("services.tape.reason.cartridge.scanning");

                    alerter.info(Lang.get("services.tape.drive.discovery.skipped", lockReason));
                    return;
                }

                if (TapeCartridgeService.isLockedByTapeScanning(lockService.getLockedStatus(drive))) {
                    lockReason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(drive)) ?
                            Lang.get("services.tape.reason.job.running") : Lang.get("services.tape.reason.cartridge.scanning");

                    alerter.info(Lang.get("services.tape.drive.discovery.skipped", lockReason));
                    return;
                }
            }

            // A background run also reaches this point when its missing locks are held for neither
            // reason above.
            LockUtils.assertLocked(finalLocks);

            drive = gr.reattach(request.getTapeDrive());

            // Unless ignoreDetached is set, a detached drive ends the run here and goes through
            // the catch block as a failure.
            if (!request.isIgnoreDetached() && !drive.getStateInfo().getAttached()) {
                throw new TapeDriveDetachedException(Lang.get("services.tape.drive.is.detached"));
            }

            // A silent run passes no started event, and the updated event and failure alarm below
            // are marked transient.
            final ProgressListener pl = getProgressListener(request.isSilent() ? null
                    : new TapeDriveUpdateStartedEvent(drive), drive, PlatformEventConstants.TYPE.EVENT);

            pl.report(0);

            operation = new Operation(Lang.get("services.tape.drive.discovery.operation", drive.getName()), pl);
            // Registration is keyed by the drive's inventory id. A DuplicateOperationException
            // raised here is handled in the catch block as a skip: it is logged but not rethrown,
            // and the drive state is left unchanged.
            operationService.registerUnique(InventoryTypeService.toVid(drive), operation);

            // The duplicate check runs before the status becomes UPDATING, so a duplicated drive
            // goes straight to the failure path.
            if (tapeDriveService.isDuplicated(drive))
                throw new TapeDriveDuplicateException(Lang.get("services.tape.drive.attach.duplication"));

            tapeDriveService.setStatus(drive, StateInfo.STATUS.UPDATING);

            drive = gr.reattach(request.getTapeDrive());

            pl.report(10);

            // Discovery's own 30, 90 and 100 reports are made on pl.withSpan(10, 80), not on pl
            // directly.
            discoverTapeDrive(drive, pl.withSpan(10, 80));

            drive = tapeDriveService.setState(drive, Stateful.STATE.OK);

            pl.report(100);
            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeDriveUpdatedEvent(drive, operation.getDurationSeconds())
                            .setTransient(request.isSilent()));

            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.discovery.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(drive));

            tapeCartridgeService.checkUnscannedCartridges();

            // Alarms tied to this drive id under the standalone drive type are cleared only on
            // this success path.
            alerter.clearAlarmsByLRParam(drive.getId(), ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid());
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(drive), "services.tape.drive.discovery.failed",
                    Utils.getDescription(t));
            alerter.error(t);

            boolean cannotRegister = t instanceof DuplicateOperationException;
            // A LockServiceException counts as a lock failure only when finalLocks is null or
            // notGranted() holds. Otherwise it is handled as a drive failure.
            final boolean cannotLock = ((finalLocks == null) || finalLocks.notGranted()) && t instanceof LockServiceException;

            // Only real failures mark the drive INACCESSIBLE and rethrow. In the other two cases
            // run returns normally after finally.
            if (!cannotRegister && !cannotLock) {
                tapeDriveService.setState(drive, Stateful.STATE.INACCESSIBLE);

                final ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, null,
                                ErrorInfoRequest.ACTION.REFRESH);

                // Alarms of these error classes are raised as returned. Any other result is
                // wrapped, with the response's alert, in a TapeDriveUpdateFailedAlarm.
                if (response.getAlarm() instanceof EventError179 ||
                        response.getAlarm() instanceof EventError184 ||
                        response.getAlarm() instanceof EventError178 ||
                        response.getAlarm() instanceof EventError216 ||
                        response.getAlarm() instanceof EventError217 ||
                        response.getAlarm() instanceof EventError228 ||
                        response.getAlarm() instanceof EventError257)
                    alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());
                else
                    alerter.alarmError(EventConstants.SOURCE.TAPE,
                            new TapeDriveUpdateFailedAlarm(drive, response.getAlert()).setTransient(request.isSilent()));

                throw new TapeDriveServiceException(t);
            }
        } finally {
            // operation and finalLocks can still be null after an early return. Each cleanup step
            // catches its own failure so the others still run.
            try {
                // resolveNonDeviceRef runs even when the run skipped or failed before discovery
                // started.
                tapeCartridgeService.resolveNonDeviceRef();
            } catch (final Throwable t) {
                alerter.error(t);
            }

            try {
                operationService.unregister(operation);
            } catch (final Throwable t) {
                alerter.error(t);
            }

            try {
                lockService.unlock(finalLocks);
            } catch (final Throwable t) {
                alerter.error(t);
            }
        }
    }
}
