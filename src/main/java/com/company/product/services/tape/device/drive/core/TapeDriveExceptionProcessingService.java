/*
 * Maps a failed tape drive action to an ErrorInfoResponse holding an alarm, an alert text and a
 * reason text. Plugin TapeExceptions are sorted by their reason and then by the requested action.
 * Other throwables are sorted by class. Anything unrecognized, including a plugin exception with
 * no reason, goes to the common handlers of the parent type. Any of the three parts may be null in
 * the response.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.AbstractTapeExceptionProcessingService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError182;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.drive.core.exception.TapeDriveBusyException;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.event.EventError211;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.operation.exception.DuplicateOperationException;

import org.springframework.stereotype.Service;

@Service
public class TapeDriveExceptionProcessingService extends AbstractTapeExceptionProcessingService {

    @Override
    public ErrorInfoResponse getErrorInfo(ErrorInfoRequest request) {

        // TapeException goes to reason-based handling. All other throwables go to class-based
        // handling.
        if (request.getThrowable() instanceof TapeException) {
            return handlePluginException(request);
        }

        return handleException(request);
    }

    /**
     * The request's throwable must be a TapeException and its device a TapeDrive, since both are
     * cast without checks.
     */
    public ErrorInfoResponse handlePluginException(ErrorInfoRequest request) {
        TapeException t = (TapeException) request.getThrowable();

        Job job = request.getJob();
        // For the busy, empty and cleaning reasons the drive must be non-null, because its name
        // goes into the alert text.
        TapeDrive drive = (TapeDrive) request.getTapeDevice();
        TapeCartridge cartridge = request.getTapeCartridge();

        BasicEvent alarm = null;
        String alert = null;
        String reasonText = null;

        // A missing reason goes to common handling before anything is logged.
        if (t.getReason() == null) {
            return handleCommonPluginException(request);
        }

        alerter.l7error("services.tape.handle.plugin.exception", t.getReason());

        switch (t.getReason()) {
            case TAPE_DRIVE_BUSY:
                reasonText = getReasonText(AbstractTapeExceptionProcessingService.REASON_ERROR.DRIVE_BUSY);
                // REFRESH gets a drive-component alarm. Other actions get alarm 228 when a
                // cartridge is known, else alarm 257 with the drive only.
                switch (request.getAction()) {
                    case REFRESH:
                        alarm = new EventError216(job, drive, getActionName(request.getAction()),
                                getComponentName(AbstractTapeExceptionProcessingService.COMPONENT.DRIVE));
                        break;
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
                        } else {
                            alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
                        }
                        break;
                }

                alert = Lang.get("services.tape.alert.sdrive.is.busy", drive.getName(), getDeviceType(drive));
                break;
            case TAPE_DRIVE_EMPTY:
                reasonText = getReasonText(AbstractTapeExceptionProcessingService.REASON_ERROR.DRIVE_EMPTY);
                switch (request.getAction()) {
                    case REFRESH:
                        alarm = new EventError217(job, drive, getActionName(request.getAction()),
                                getComponentName(AbstractTapeExceptionProcessingService.COMPONENT.DRIVE), null,
                                getReasonType(AbstractTapeExceptionProcessingService.REASON_TYPE.EMPTY));
                        break;
                    // SCAN and ERASE share one alarm that carries the cartridge, which may be null
                    // here.
                    case SCAN:
                    case ERASE:
                        alarm = new EventError182(job, drive, getActionName(request.getAction()), cartridge);
                        break;
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
                        } else {
                            alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
                        }
                        break;
                }

                alert = Lang.get("services.tape.alert.sdrive.is.empty", drive.getName(), getDeviceType(drive));
                break;
            case DEVICE_REQUIRES_CLEANING:
                reasonText = getReasonText(AbstractTapeExceptionProcessingService.REASON_ERROR.DEVICE_REQUIRE_CLEAN);
                // Only REFRESH creates a cleaning alarm. For other actions alarm stays null and
                // the response carries just the alert and reason.
                switch (request.getAction()) {
                    case REFRESH:
                        alarm = new EventError211(job, drive, null);
                        break;
                    default:
                        break;
                }

                alert = Lang.get("services.tape.alert.sdrive.requires.cleaning", drive.getName(), getDeviceType(drive));
                break;
            // The rewind case sets no alert, so the response's alert is null. The alarm is chosen
            // by cartridge presence as in the default branches above.
            case UNABLE_TO_REWIND:
                reasonText = getUnableToRewindReasonText(drive, cartridge, null);
                if (cartridge != null) {
                    alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
                }
                break;
            default:
                // Unlisted reasons fall back to the parent's plugin handling.
                return handleCommonPluginException(request);
        }

        // For example, TAPE_DRIVE_BUSY on a non-REFRESH action with no cartridge yields alarm 257,
        // the busy alert and the drive-busy reason text.
        return new ErrorInfoResponse(alarm, alert, reasonText);
    }

    public ErrorInfoResponse handleException(ErrorInfoRequest request) {
        Throwable t = request.getThrowable();

        BasicEvent alarm = null;
        String alert = null;
        String reasonText = null;

        // Busy drives, lock failures and duplicate operations are all reported as a busy drive.
        // This branch uses a generic alert without the drive name and passes the request's device
        // uncast.
        if (t instanceof TapeDriveBusyException || t instanceof LockServiceException
                || t instanceof DuplicateOperationException) {
            reasonText = getReasonText(AbstractTapeExceptionProcessingService.REASON_ERROR.DRIVE_BUSY);
            alarm = new EventError257(request.getTapeDevice(), getActionName(request.getAction()), reasonText);
            alert = Lang.get("services.tape.alert.drive.busy");
            return new ErrorInfoResponse(alarm, alert, reasonText);
        } else if (t instanceof TapeDriveRequireCleaningException) {
            TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;

            Job job = request.getJob();
            // The drive comes from the exception, not the request. It must be non-null because its
            // name goes into the alert.
            TapeDrive drive = (TapeDrive) exception.getDrive();

            reasonText = getReasonText(AbstractTapeExceptionProcessingService.REASON_ERROR.DEVICE_REQUIRE_CLEAN);
            // As in the plugin path, only REFRESH gets a cleaning alarm; other actions leave it
            // null.
            switch (request.getAction()) {
                case REFRESH:
                    alarm = new EventError211(job, drive, null);
                    break;
                default:
                    break;
            }

            alert = Lang.get("services.tape.alert.sdrive.requires.cleaning", drive.getName(), getDeviceType(drive));
            return new ErrorInfoResponse(alarm, alert, reasonText);
        } else {
            // All other throwables go to the parent's common handling.
            return handleCommonException(request);
        }
    }

}
