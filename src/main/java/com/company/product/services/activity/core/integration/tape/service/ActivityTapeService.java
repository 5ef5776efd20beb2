/*
 * Turns tape drive and tape library cartridge events into tape activities, and lets an activity be
 * started, stopped, described, removed or cleaned up later. A started event builds an ActivityTape
 * record holding the run type, cartridge id and operation uuid, composes a localized activity name
 * from the cartridge and its devices, and hands both to ActivityService.createNew with status
 * RUNNING. A later succeeded, stopped or failed event is matched to that record only through its
 * operation uuid, and the linked activity is moved to COMPLETED, STOPPED or FAILED. The event
 * handlers are registered with the tape alerter once, after injection. Almost every method wraps
 * any Throwable into one checked service exception.
 */
package com.company.product.services.activity.core.integration.tape.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.tape.model.ActivityTape;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeRemovedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityTapeService {

    /**
     * Alerter selected by the qualifier name AlerterTape. It receives this instance in init, and
     * updateStatus uses it to log an l7error when a status event matches no tape record.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Owns the generic activity rows: createNewActivity creates them through it, and updateStatus
     * and cleanCrashedRunningActivity change their status.
     */
    @Autowired
    private ActivityService activityService;

    /**
     * Both device services are asked which device holds a cartridge. Callers here allow either
     * answer to be null, because a cartridge may be assigned to a drive, a library, both or
     * neither.
     */
    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Autowired
    private TapeDriveService tapeDriveService;

    /**
     * Used only by stop, which asks it to stop a cartridge scan.
     */
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /* module service internal methods */
    @PostConstruct
    private void init() {
        // Gives this instance to the alerter so its annotated handlers can be registered.
        // @PostConstruct runs this after field injection, so the alerter is already set when it is
        // called.
        alerter.addListenersForInstance(this);
    }

    /* internal events access */

    @EventListener
    private void onTapeDriveScanCartridgeStartedEvent(TapeDriveScanCartridgeStartedEvent event) throws ActivityTapeServiceException {
        // Every handler follows the same shape: one call to createActivity or doUpdateStatus, with
        // any Throwable, including runtime errors, rethrown as ActivityTapeServiceException so
        // callers see one checked type.
        try {
            // A drive scan start creates a RUNNING activity named with the localized key
            // activity.tape.scanning and run type SCAN. The library scan handler below uses the
            // same key and run type, so both sources give activities of the same shape.
            createActivity(event, Lang.get("activity.tape.scanning"), ActivityTape.RUN_TYPE.SCAN);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveScanCartridgeSucceededEvent(TapeDriveScanCartridgeSucceededEvent event) throws ActivityTapeServiceException {
        try {
            // Success sets COMPLETED with a null reason. The event's operation uuid must equal the
            // one stored by the matching started event, or updateStatus only logs and changes
            // nothing.
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveScanCartridgeStoppedEvent(TapeDriveScanCartridgeStoppedEvent event) throws ActivityTapeServiceException {
        try {
            // A stop also passes a null reason, so a stopped activity carries no explanation from
            // this path.
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveScanCartridgeFailedEvent(TapeDriveScanCartridgeFailedEvent event) throws ActivityTapeServiceException {
        try {
            // Failure is the only outcome that carries text: the event's description becomes the
            // activity's reason.
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveEraseCartridgeStartedEvent(TapeDriveEraseCartridgeStartedEvent event) throws ActivityTapeServiceException {
        try {
            // Erase starts use run type ERASE. start and stop accept only SCAN, so an erase
            // activity cannot be restarted or stopped through them.
            createActivity(event, Lang.get("activity.tape.erasing"), ActivityTape.RUN_TYPE.ERASE);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveEraseCartridgeSucceededEvent(TapeDriveEraseCartridgeSucceededEvent event) throws ActivityTapeServiceException {
        try {
            // Erase success is matched by operation uuid just like scan success.
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveEraseCartridgeFailedEvent(TapeDriveEraseCartridgeFailedEvent event) throws ActivityTapeServiceException {
        try {
            // The erase failure description is passed on as the reason, which may itself be null.
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveReadCartridgeStartedEvent(TapeDriveReadCartridgeStartedEvent event) throws ActivityTapeServiceException {
        try {
            // Read starts create a RUNNING activity with run type READ and the localized key
            // activity.tape.reading.
            createActivity(event, Lang.get("activity.tape.reading"), ActivityTape.RUN_TYPE.READ);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveReadCartridgeSucceededEvent(TapeDriveReadCartridgeSucceededEvent event) throws ActivityTapeServiceException {
        try {
            // Read success sets COMPLETED with no reason.
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveReadCartridgeStoppedEvent(TapeDriveReadCartridgeStoppedEvent event) throws ActivityTapeServiceException {
        try {
            // A read stop sets STOPPED with no reason.
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveReadCartridgeFailedEvent(TapeDriveReadCartridgeFailedEvent event) throws ActivityTapeServiceException {
        try {
            // A read failure copies the event description into the activity reason.
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveWriteCartridgeStartedEvent(TapeDriveWriteCartridgeStartedEvent event) throws ActivityTapeServiceException {
        try {
            // Write starts use run type WRITE and the key activity.tape.writing.
            createActivity(event, Lang.get("activity.tape.writing"), ActivityTape.RUN_TYPE.WRITE);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveWriteCartridgeSucceededEvent(TapeDriveWriteCartridgeSucceededEvent event) throws ActivityTapeServiceException {
        try {
            // Write success sets COMPLETED with no reason.
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveWriteCartridgeStoppedEvent(TapeDriveWriteCartridgeStoppedEvent event) throws ActivityTapeServiceException {
        try {
            // A write stop sets STOPPED with no reason.
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveWriteCartridgeFailedEvent(TapeDriveWriteCartridgeFailedEvent event) throws ActivityTapeServiceException {
        try {
            // A write failure copies the event description into the activity reason.
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Takes the library's scan started event. It builds the record and name exactly as the drive
     * handler does, because createActivity works on the shared AbstractTapeEvent type.
     */
    @EventListener
    private void onTapeLibraryDriveScanCartridgeStartedEvent(TapeLibraryScanCartridgeStartedEvent event) throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.scanning"), ActivityTape.RUN_TYPE.SCAN);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library scan success. As with drives, the activity is found only through the operation uuid
     * carried by the event.
     */
    @EventListener
    private void onTapeLibraryDriveScanCartridgeActionSucceededEvent(TapeLibraryScanCartridgeSucceededEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library scan stop sets STOPPED with a null reason.
     */
    @EventListener
    private void onTapeLibraryDriveScanCartridgeStoppedEvent(TapeLibraryScanCartridgeStoppedEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library erase start, with run type ERASE.
     */
    @EventListener
    private void onTapeLibraryDriveEraseCartridgeStartedEvent(TapeLibraryEraseCartridgeStartedEvent event) throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.erasing"), ActivityTape.RUN_TYPE.ERASE);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Takes the library scan failed event even though it sits among the erase handlers. The
     * parameter type, not the position, ties it to scan failures.
     */
    @EventListener
    private void onTapeLibraryDriveScanCartridgeFailedEvent(TapeLibraryScanCartridgeFailedEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library erase success sets COMPLETED.
     */
    @EventListener
    private void onTapeLibraryDriveEraseCartridgeActionSucceededEvent(TapeLibraryEraseCartridgeSucceededEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library erase failure passes the event description as the reason.
     */
    @EventListener
    private void onTapeLibraryDriveEraseCartridgeFailedEvent(TapeLibraryEraseCartridgeFailedEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library read start, with run type READ.
     */
    @EventListener
    private void onTapeLibraryDriveReadCartridgeStartedEvent(TapeLibraryReadCartridgeStartedEvent event) throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.reading"), ActivityTape.RUN_TYPE.READ);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library read success sets COMPLETED.
     */
    @EventListener
    private void onTapeLibraryDriveReadCartridgeActionSucceededEvent(TapeLibraryReadCartridgeSucceededEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library read stop sets STOPPED with a null reason.
     */
    @EventListener
    private void onTapeLibraryDriveReadCartridgeStoppedEvent(TapeLibraryReadCartridgeStoppedEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library read failure passes the event description as the reason.
     */
    @EventListener
    private void onTapeLibraryDriveReadCartridgeFailedEvent(TapeLibraryReadCartridgeFailedEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library write start, with run type WRITE.
     */
    @EventListener
    private void onTapeLibraryDriveWriteCartridgeStartedEvent(TapeLibraryWriteCartridgeStartedEvent event) throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.writing"), ActivityTape.RUN_TYPE.WRITE);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library write success sets COMPLETED.
     */
    @EventListener
    private void onTapeLibraryDriveWriteCartridgeActionSucceededEvent(TapeLibraryWriteCartridgeSucceededEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library write failure passes the event description as the reason.
     */
    @EventListener
    private void onTapeLibraryDriveWriteCartridgeFailedEvent(TapeLibraryWriteCartridgeFailedEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library write stop sets STOPPED with a null reason.
     */
    @EventListener
    private void onTapeLibraryDriveWriteCartridgeStoppedEvent(TapeLibraryWriteCartridgeStoppedEvent event) throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Public, unlike the other handlers, and it wraps failures in TapeLibraryServiceException
     * rather than ActivityTapeServiceException. It deletes the ActivityTape records whose
     * tapeCartridgeId attribute equals the event's getLParam value. After that, later status
     * events for those operations hit the skip branch in updateStatus.
     */
    @EventListener
    public void onTapeCartridgeRemovedEvent(TapeCartridgeRemovedEvent event) throws TapeLibraryServiceException {
        try {
            gr.removeByAttribute(ActivityTape.class, null, "tapeCartridgeId", event.getLParam());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /* internal service module methods */

    private void createNewActivity(ActivityTape activityTape, String tapeActivityName, Activity.INITIATOR initiator, Long userId)
            throws ActivityServiceException, AuthenticationServiceException {
        // Every tape activity starts as type TAPE and status RUNNING, stamped with the current
        // datetime. activityTape travels as the type-specific payload, and userId stays null when
        // the event had no initiator user.
        activityService.createNew(tapeActivityName, Activity.TYPE.TAPE, Activity.STATUS.RUNNING, DatetimeUtils.getCurrentDatetime(), activityTape, initiator, userId);
    }

    /**
     * Returns an empty string, never null, when the cartridge has no library drive, so the drive
     * segment of the activity name is simply blank. getDeviceName, by contrast, can return null
     * for the device segment.
     */
    private String getTapeDriveName(TapeCartridge tapeCartridge) {
        TapeLibraryDrive tapeLibraryDrive = tapeCartridge.getLibraryDrive();
        return tapeLibraryDrive == null ? "" : Lang.get("activity.tape.name.drive", tapeLibraryDrive.getName());
    }

    private void doUpdateStatus(AbstractTapeEvent event, Activity.STATUS status, @N String description) throws ActivityTapeServiceException {
        updateStatus(event.getOperationUuid(), status, description);
    }

    /* internal service API implementation (protected domain name): managing of tape activities */

    public void start(Long activityId) throws ActivityTapeServiceException {
        // Restarts an existing activity by its id, and only SCAN is supported; any other run type
        // throws FeatureNotSupportedException, which is then wrapped. If the cartridge is assigned
        // to both a drive and a library, two scans are requested; if to neither, the method
        // returns without doing anything.
        try {
            // A missing tape record makes the next line throw on a null reference, which the catch
            // turns into ActivityTapeServiceException.
            ActivityTape activityTape = getByActivityId(activityId);
            TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, activityTape.getTapeCartridgeId());
            TapeDevice tapeDrive = tapeDriveService.getByAssignedCartridge(tapeCartridge);
            TapeDevice tapeLibrary = tapeLibraryService.getByAssignedCartridge(tapeCartridge);

            switch (activityTape.getRunType()) {
                case SCAN:
                    if (tapeDrive != null) {
                        ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest();
                        request.setTapeCartridge(tapeCartridge);
                        // Requests an asynchronous scan marked as user-initiated. setAsync returns
                        // the request, so setInitiator is chained onto it.
                        request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
                        tapeDriveService.scan(request);
                    }

                    if (tapeLibrary != null) {
                        // Written as a fully qualified name because the library scan request has
                        // the same simple name as the imported drive request.
                        com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest request = new com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest();
                        request.setTapeCartridge(tapeCartridge);
                        request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
                        tapeLibraryService.scan(request);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("not supported run type: " + activityTape.getRunType());
            }
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Only SCAN activities can be stopped. The cartridge's VID from InventoryTypeService.toVid and
     * reasonDescription go to tapeCartridgeService. The activity status is not changed here, so it
     * stays as it is until a stopped or failed event updates it.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityTapeServiceException {
        try {
            ActivityTape activityTape = getByActivityId(activityId);
            TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, activityTape.getTapeCartridgeId());

            switch (activityTape.getRunType()) {
                case SCAN:
                    tapeCartridgeService.stopScanCartridge(InventoryTypeService.toVid(tapeCartridge), reasonDescription);
                    break;
                default:
                    throw new FeatureNotSupportedException("not supported run type: " + activityTape.getRunType());
            }
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Deletes the tape record linked to the activity id, passing a null restriction, unlike
     * getByActivityId. The activity row itself is not touched here.
     */
    public void remove(Long activityId) throws ActivityTapeServiceException {
        try {
            gr.removeByAttribute(ActivityTape.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /* internal service API implementation (protected domain name): system call */

    private void updateStatus(String operationUuid, Activity.STATUS status, String reason) throws ActivityTapeServiceException {
        try {
            // A status event whose uuid matches no record, for example because the record was
            // removed with its cartridge, is logged and skipped rather than thrown. So a late
            // event for a removed cartridge does not fail its handler.
            ActivityTape activityTapeRun = gr.getSingleByAttribute(ActivityTape.class, null, "operationUuid", operationUuid);
            if (activityTapeRun == null) {
                // Null reasons are logged as an empty string. A COMPLETED event for an unknown
                // uuid therefore logs the uuid, COMPLETED and an empty reason.
                alerter.l7error("services.tape.update.status.skipped", operationUuid, status.name(), reason == null ? "" : reason);
            } else {
                // Passes the linked activity's id, the status, the reason (null for completed and
                // stopped) and the current datetime to ActivityService.update.
                activityService.update(activityTapeRun.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /* external service API implementation (external domain name): implementation of delegate interface method */

    public Long createNew(Activity activity, ActivityTape activityTape) throws ActivityTapeServiceException {
        // Links the tape record to its parent activity before saving, then returns the id of the
        // saved record.
        try {
            activityTape.setActivity(activity);
            return gr.save(activityTape).getId();
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    public int getProgress(Activity activity) throws ActivityTapeServiceException {
        return 0; // TODO Implementation of getProgress()
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityTapeServiceException {
        try {
            // An activity whose tape record was removed with its cartridge has no uuid or run type.
            ActivityTape activityTape = getByActivityId(activity.getId());
            // Always reports the type as TAPE. The uuid and run type are null when the tape record
            // is gone, and progress comes from getProgress.
            return new ActivitySpecificInfoDto().setSpecificType(Activity.TYPE.TAPE.name())
                    .setSpecificUuid(activityTape == null ? null : activityTape.getOperationUuid())
                    .setSpecificActivityRunType(activityTape == null ? null : activityTape.getRunType())
                    .setProgress(getProgress(activity));
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    public ActivityTape getByActivityId(Long activityId) throws ActivityTapeServiceException {
        try {
            // Looks for a single tape record by the path activity.id, with a restriction naming
            // the alias activity that the path uses.
            return gr.getSingleByAttribute(ActivityTape.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Cleans up one activity: with no tape record, the activity itself is removed. With a record,
     * an activity still RUNNING is set to FAILED with a localized message. A COMPLETED or STOPPED
     * activity that has a record is left unchanged.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityTapeServiceException {
        try {
            ActivityTape activityTape = getByActivityId(activity.getId());
            if (activityTape == null) {
                gr.remove(activity);
            } else {
                if (activity.getStatus() == Activity.STATUS.RUNNING) {
                    activityService.update(activity.getId(), Activity.STATUS.FAILED, Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
                }
            }
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /* external service API implementation (external domain name): system call */

    private void createActivity(AbstractTapeEvent event, String actionName, ActivityTape.RUN_TYPE runType)
            throws TapeDriveServiceException, TapeLibraryServiceException, ActivityServiceException, AuthenticationServiceException {

        // Builds the record from the event before anything else, so it keeps the event cartridge's
        // id and the event's operation uuid.
        ActivityTape activityTape = getActivityTapeInstance(event, runType);
        // The device and name lookups that follow use the cartridge returned by gr.reattach, not
        // the event's own instance.
        TapeCartridge tapeCartridge = gr.reattach(event.getTapeCartridge());
        Activity.INITIATOR initiator = activityService.convertFrom(event.getInitiator());
        // Only the user id is kept from the initiator user; it is null when the event carries no
        // initiator user.
        Long userId = event.getInitiatorUser() == null ? null : event.getInitiatorUser().getUserId();
        String deviceName = getDeviceName(tapeCartridge);
        String tapeDriveName = getTapeDriveName(tapeCartridge);
        // Fills the activity.tape.name template from four values: the action name, the cartridge
        // name, the device name and the drive segment. For a cartridge in a library drive, the
        // device is the library's name and the last segment is activity.tape.name.drive filled
        // with that drive's name.
        String tapeActivityName = Lang.get("activity.tape.name", actionName, CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, tapeDriveName);
        createNewActivity(activityTape, tapeActivityName, initiator, userId);
    }

    /**
     * The record is built without its activity. createNew(Activity, ActivityTape) is the method in
     * this class that sets that link before saving.
     */
    private ActivityTape getActivityTapeInstance(AbstractTapeEvent event, ActivityTape.RUN_TYPE runType) {
        return new ActivityTape()
                .setRunType(runType)
                .setTapeCartridgeId(event.getTapeCartridge().getId())
                .setOperationUuid(event.getOperationUuid());
    }

    /**
     * A drive assignment takes precedence: the library is asked only when no drive holds the
     * cartridge. When neither holds it, the result is null, and that null is what goes into the
     * activity name.
     */
    private String getDeviceName(TapeCartridge tapeCartridge) throws TapeDriveServiceException, TapeLibraryServiceException {
        TapeDrive tapeDrive = tapeDriveService.getByAssignedCartridge(tapeCartridge);
        if (tapeDrive == null) {
            TapeLibrary tapLibrary = tapeLibraryService.getByAssignedCartridge(tapeCartridge);
            return (tapLibrary != null) ? tapLibrary.getName() : null;
        }
        return tapeDrive.getName();
    }
}
