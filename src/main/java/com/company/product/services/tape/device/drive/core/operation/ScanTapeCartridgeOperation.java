/*
 * Runs a scan of a tape cartridge in the drive it is assigned to, as one tracked, locked operation
 * that reports progress and publishes events. run registers a unique operation for the cartridge,
 * sends a started event and marks the cartridge SCANNING. It then takes an exclusive lock on the
 * drive and then on the cartridge, checking for a stop request between steps. With both locks held
 * it asks the drive plugin for drive info, lets the discover service check and update the
 * cartridge and, if the cartridge then has a UUID, has the plugin scan it and stores the result. A
 * failure in these steps is logged, reported as a stopped or failed event and rethrown as
 * TapeDriveServiceException, and the finally block unregisters the operation and releases whatever
 * locks were gathered.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under this name, which differs from the class name, so lookups by
 * name must use this string.
 */
@Component("DriveScanTapeCartridgeOperation")
public class ScanTapeCartridgeOperation extends AbstractTapeDriveOperation {

    /**
     * The request's cartridge must already be assigned to a drive, because the drive is found from
     * that assignment. Failures inside the try block leave this method as
     * TapeDriveServiceException carrying the reason built in the catch block.
     */
    public void run(ScanTapeCartridgeRequest operationRequest)
            throws TapeDriveServiceException, TapeCartridgeServiceException {
        // Taken first so the finished log can report the elapsed seconds of the whole run.
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Starts null and is widened as each lock is granted, so finally releases exactly the
        // locks held when the run ended.
        LockContainer finalLocks = null;
        TapeCartridge cartridge = gr.reattach(operationRequest.getTapeCartridge());
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        // One UUID per run ties the registered operation and every event of this run together.
        final String operationUuid = UUID.randomUUID().toString();
        // Stays null until constructed below; finally passes it to unregister in every case.
        TapeActivityOperation operation = null;

        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                    "services.tape.cartridge.scan.starts",
                    operationRequest.getInitiator(),
                    StringUtils.toString(cartridge));

            ProgressListener progressListener = getProgressListener();
            operation = new TapeActivityOperation(
                    operationUuid,
                    Lang.get("services.tape.cartridge.scan.operation", cartridge.getId()),
                    cartridge,
                    TapeActivityOperation.TYPE.SCAN,
                    progressListener);
            // Registration happens before the started event and the SCANNING status, so if it
            // throws, the cartridge status is not changed by this run.
            operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);

            alerter.eventInfo(
                    EventConstants.SOURCE.TAPE,
                    new TapeDriveScanCartridgeStartedEvent(cartridge, operationUuid,
                            operationRequest.getInitiator(),
                            operationRequest.getInitiatorUser()));
            // From here the cartridge shows SCANNING until a later step changes it: the success
            // path through updateOnScanFinished, a stop back to ONLINE, other failures through
            // updateOnFailedAction.
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            // The same owner and reason are used for the drive lock and the cartridge lock.
            LockOwner lockOwner = tapeDriveService.toLockOwner(Lang.get("services.tape.cartridge.scan.lock.owner"));
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE;
            LockContainer lockDrive = tapeDriveService.lockExclusive(drive,
                    lockOwner, lockReason);
            // The drive lock is recorded before the cartridge lock is requested, so it is still
            // released if that request fails.
            finalLocks = lockDrive;
            LockUtils.assertLocked(finalLocks);
            // A stop request raises an exception here, which the catch block treats as a stop
            // outcome rather than a failure.
            checkStoppedActivity(operation);

            // Throws if the cartridge lock is not granted; the request decides whether the lock is
            // bound to the current thread.
            LockContainer lockCartridge = tapeCartridgeService.lockExclusiveAndExceptionIfNotGranted(cartridge, lockOwner, lockReason, operationRequest.isBindToThread());
            finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockCartridge);
            checkStoppedActivity(operation);

            LockUtils.assertLocked(finalLocks);

            // Once both locks are held, the working cartridge is replaced by reattaching the
            // request's cartridge again, so later steps do not use the value returned by the
            // SCANNING update.
            cartridge = gr.reattach(operationRequest.getTapeCartridge());

            // The plugin service is chosen per drive id, so drive info and the scan go to that
            // drive's plugin.
            TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(drive.getId());

            GetDriveInfoRequest getDriveInfoRequest = new GetDriveInfoRequest();
            alerter.l7info(Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                    "services.tape.drive.get.drive.info.requests",
                    StringUtils.toString(getDriveInfoRequest));

            GetDriveInfoResponse getDriveInfoResponse = pluginService.getDriveInfo(getDriveInfoRequest);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                    "services.tape.drive.get.drive.info.response",
                    StringUtils.toString(getDriveInfoResponse));

            checkStoppedActivity(operation);

            // The cartridge reported in the drive info is compared with the stored one; the
            // returned cartridge replaces the working copy and its UUID decides below whether a
            // scan is run.
            cartridge = tapeCartridgeDiscoverService.checkAndUpdateBeforeScanning(drive, drive, cartridge, getDriveInfoResponse.getCartridge());
            if (cartridge.getUuid() != null) {
                ScanCartridgeRequest scanCartridgeRequest = new ScanCartridgeRequest(cartridge.getUuid());
                // The plugin reports through a listener derived with span 0 to 100 and polls the
                // operation listener's isStopped, so a stop request can reach the plugin while the
                // scan is running.
                ProgressListener pluginPl = progressListener.withSpan(0, 100);
                scanCartridgeRequest.setProgressListener(pluginPl::report);

                scanCartridgeRequest.setStopCheckCallback(progressListener::isStopped);

                alerter.l7info(Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                        "services.tape.cartridge.scan.requests",
                        StringUtils.toString(scanCartridgeRequest));

                ScanCartridgeResponse scanCartridgeResponse = pluginService.scanCartridge(scanCartridgeRequest);

                alerter.l7info(Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                        "services.tape.cartridge.scan.response",
                        String.valueOf(scanCartridgeResponse));

                checkStoppedActivity(operation);

                // The scanned cartridge data and backup objects are stored with the flag true; the
                // skip branch passes null data and false.
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, scanCartridgeResponse.getCartridge(), scanCartridgeResponse.getBackupObjects(), true);
            } else { // no cartridge UUID, so the scan is skipped
                alerter.l7info(Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                        "services.tape.cartridge.scan.cancel",
                        StringUtils.toString(cartridge));
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, null, null, false);
            }
            // Sent on both paths, so a skipped scan is also reported as succeeded.
            alerter.eventInfo(
                    EventConstants.SOURCE.TAPE,
                    new TapeDriveScanCartridgeSucceededEvent(cartridge, operationUuid,
                            operationRequest.getInitiator(),
                            operationRequest.getInitiatorUser()));
            // Elapsed time is counted in whole seconds; a start at 10:00:00.000 and an end at
            // 10:02:05.900 log 125.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                    "services.tape.cartridge.scan.finished",
                    CommonUtils.getNoneOnEmptyName(cartridge),
                    Seconds.secondsBetween(
                            startDate,
                            DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                    "services.tape.cartridge.scan.failed",
                    CommonUtils.getNoneOnEmptyName(cartridge),
                    Utils.getDescription(t));
            alerter.error(t);

            // Becomes the message of the exception thrown at the end of this block.
            String failedReason = "";
            // Stop outcomes return the cartridge to ONLINE. A duplicate leaves the status of the
            // running scan as is. Other failures set their state through updateOnFailedAction below.
            if (t instanceof StoppedTapeOperationException
                    || t instanceof StoppedActionException) {
                cartridge = tapeCartridgeService.updateStatus(
                        cartridge,
                        TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            }
            if (t instanceof StoppedTapeOperationException
                    || t instanceof StoppedActionException) {
                // Built from the registered operation's cartridge and UUID rather than the local
                // variables.
                TapeDriveScanCartridgeStoppedEvent scanStopped = new TapeDriveScanCartridgeStoppedEvent(operation.getTapeCartridge(),
                        operation.getUuid(),
                        operationRequest.getInitiator(),
                        operationRequest.getInitiatorUser());
                // The stopped event's title is used as the reason in the rethrown exception.
                failedReason = scanStopped.getTitle();
                alerter.eventInfo(EventConstants.SOURCE.TAPE,
                        scanStopped);
            } else {
                // A duplicate is reported with the exception's description; no alarm is created
                // and no cartridge state is written.
                if (t instanceof DuplicateOperationException) {
                    failedReason = Utils.getDescription(t);
                    alerter.eventInfo(
                            EventConstants.SOURCE.TAPE,
                            new TapeDriveScanCartridgeFailedEvent(
                                    cartridge,
                                    operationUuid,
                                    failedReason,
                                    operationRequest.getInitiator(),
                                    operationRequest.getInitiatorUser()));
                } else {
                    // The error info supplies both the alert text used as the reason and the alarm
                    // used for the cartridge state and the alarm below.
                    ErrorInfoResponse errorInfoResponse = getErrorInfo(t, null, drive, cartridge, ErrorInfoRequest.ACTION.SCAN);
                    failedReason = errorInfoResponse.getAlert();

                    TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, errorInfoResponse.getAlarm());

                    // For an identifier mismatch the cartridge state is left unchanged, but the
                    // alarm and the failed event are still produced.
                    if (!(t instanceof TapeCartridgeDiffIdentifierException)) {
                        cartridge = tapeCartridgeService.updateOnFailedAction(
                                cartridge,
                                stateInfo
                        );
                    }
                    // The alarm source is taken from the request's job.
                    createCartridgeAlarm(stateInfo, errorInfoResponse.getAlarm(), getAlarmSource(operationRequest.getJob()));

                    alerter.eventInfo(
                            EventConstants.SOURCE.TAPE,
                            new TapeDriveScanCartridgeFailedEvent(
                                    cartridge,
                                    operationUuid,
                                    failedReason,
                                    operationRequest.getInitiator(),
                                    operationRequest.getInitiatorUser()));
                }
            }
            // Thrown only after the matching event has been sent, so callers see the reason that
            // was reported.
            throw new TapeDriveServiceException(failedReason);
        } finally {
            // Runs on success and on failure: the operation is unregistered first, then the locks
            // collected in finalLocks are released.
            operationService.unregister(operation);
            lockService.unlock(finalLocks);
        }
    }
}
