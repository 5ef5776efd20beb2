/*
 * Turns a failure raised during a tape library action into an ErrorInfoResponse that holds an
 * event to raise, a localized alert text and a reason text. getErrorInfo sends a plugin
 * TapeException to a switch on its reason code and sends any other throwable to a chain of type
 * checks. Within each case, the request's action and whether a cartridge is present pick the event
 * class. Whatever neither path recognises goes to the common handlers of the base class. The small
 * helpers resolve a drive or a container index from the request's from and to containers, and
 * assertResponseOk separately rejects a library info reply that reports nothing at all.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeBusyException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.AbstractTapeExceptionProcessingService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError182;
import com.company.product.services.tape.core.event.EventError183;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError218;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.library.core.event.EventError181;
import com.company.product.services.tape.device.library.core.event.EventError211;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryChangerBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveEmptyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDrivesBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean and declares no fields of its own, so each result depends
 * only on the request and on the helpers and alerter inherited from the base class.
 */
@Service
public class TapeLibraryExceptionProcessingService extends AbstractTapeExceptionProcessingService {

    /**
     * Chooses the path by the throwable's type alone: a TapeException carries a reason code and is
     * mapped by reason, while any other throwable, including null, fails the instanceof test and
     * is mapped by class in handleException.
     */
    @Override
    public ErrorInfoResponse getErrorInfo(ErrorInfoRequest request) {
        if (request.getThrowable() instanceof TapeException) {
            return handlePluginException(request);
        } else {
            return handleException(request);
        }
    }

    /**
     * Builds the response from three outputs that start as null and are filled by the chosen case;
     * the action and cartridge decide the alarm, while the alert and reason depend mostly on the
     * reason code. Cases that set no alarm, such as create and edit for a busy component, still
     * return an alert and reason with a null alarm.
     */
    private ErrorInfoResponse handlePluginException(ErrorInfoRequest request) {
        TapeException t = (TapeException)request.getThrowable();
        Job job = request.getJob();
        // The cast assumes the request's device is a library; any other device type fails here
        // with ClassCastException before any mapping takes place.
        TapeLibrary library = (TapeLibrary)request.getTapeDevice();
        TapeCartridge cartridge = request.getTapeCartridge();

        BasicEvent alarm = null;
        String alert = null;
        String reasonText = null;

        // A reason-less TapeException has nothing to switch on, and a switch on a null enum would
        // throw NullPointerException, so it goes to the shared handler instead.
        if (t.getReason() == null) {
            return handleCommonPluginException(request);
        }

        // The reason is reported through the inherited alerter before the switch, so reasons that
        // end in the default case are reported too.
        alerter.l7error("services.tape.handle.plugin.exception", t.getReason());
        switch (t.getReason()) {
            case TAPE_BAD_MEDIA_CHANGER:
                reasonText = getReasonText(REASON_ERROR.CHANGER_BAD_STATE);
                switch (request.getAction()) {
                    case CREATE:
                    case EDIT:
                    case REFRESH:
                        // Refresh, create and edit pick the event by whether a cartridge is
                        // involved, and the alert names the cartridge only when there is one.
                        if (cartridge != null) {
                            alarm = new EventError218(job, library, cartridge, getActionName(request.getAction()));
                            alert = getHardwareFailureByCartridge(library, cartridge);
                        } else {
                            alarm = new EventError178(job, library, getActionName(request.getAction()));
                            alert = getHardwareFailure(library);
                        }
                        break;
                    // MOVE builds EventError228 without checking the cartridge, so it passes
                    // whatever the request carries, and it uses a fixed alert rather than the
                    // per-cartridge hardware failure text.
                    case MOVE:
                        alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                        alert = Lang.get("services.tape.alert.media.changer.bad.state");
                        break;
                    // Other actions follow the usual split: EventError228 when a cartridge is
                    // known, otherwise EventError257, which takes no job.
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                            alert = getHardwareFailureByCartridge(library, cartridge);
                        } else {
                            alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                            alert = Lang.get("services.tape.alert.media.changer.bad.state");
                        }
                        break;
                }
                break;
            case TAPE_DRIVE_BUSY:
                reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
                switch (request.getAction()) {
                    // Create and edit raise no alarm for a busy drive; only the alert and reason
                    // reach the caller.
                    case CREATE:
                    case EDIT:
                        break;
                    case REFRESH:
                        alarm = new EventError216(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE));
                        break;
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                        } else {
                            alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                        }
                        break;
                }
                // The alert is set after the inner switch, so it is the same for every action,
                // including those that raised no alarm.
                alert = Lang.get("services.tape.alert.library.component.is.busy", library.getName(), getDeviceType(library), getComponentName(COMPONENT.DRIVE));
                break;
            case TAPE_MEDIA_DEVICE_BUSY:
                reasonText = getReasonText(REASON_ERROR.CHANGER_BUSY);
                switch (request.getAction()) {
                    case CREATE:
                    case EDIT:
                        break;
                    case REFRESH:
                        alarm = new EventError216(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.CHANGER));
                        break;
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                        } else {
                            alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                        }
                        break;
                }
                alert = Lang.get("services.tape.alert.library.component.is.busy", library.getName(), getDeviceType(library), getComponentName(COMPONENT.CHANGER));
                break;
            case MEDIA_SLOT_FULL:
                reasonText = getReasonText(REASON_ERROR.SLOT_FULL);
                switch (request.getAction()) {
                    case REFRESH:
                        // A full slot is the destination of the move, so its index comes from the
                        // to container; for a move into slot 5 the event receives the text "5"
                        // while the alert receives the int 5.
                        alarm = new EventError217(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.SLOT), String.valueOf(getContainerIndex(request.getToContainer())), getReasonType(REASON_TYPE.FULL));
                        break;
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                        } else {
                            alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                        }
                        break;
                }
                // getContainerIndex throws FeatureNotSupportedException unless the to container is
                // a drive or a slot, and null counts as neither, so every action that reaches this
                // line needs a destination container.
                alert = Lang.get("services.tape.alert.library.container.is.empty.or.full", library.getName(), getDeviceType(library), getComponentName(COMPONENT.SLOT), getContainerIndex(request.getToContainer()), getReasonType(REASON_TYPE.FULL));
                break;
            case TAPE_DRIVE_FULL:
                reasonText = getReasonText(REASON_ERROR.DRIVE_FULL);
                switch (request.getAction()) {
                    case REFRESH:
                        alarm = new EventError217(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE), String.valueOf(getContainerIndex(request.getToContainer())), getReasonType(REASON_TYPE.FULL));
                        break;
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                        } else {
                            alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                        }
                        break;
                }
                alert = Lang.get("services.tape.alert.library.container.is.empty.or.full", library.getName(), getDeviceType(library), getComponentName(COMPONENT.DRIVE), getContainerIndex(request.getToContainer()), getReasonType(REASON_TYPE.FULL));
                break;
            // The empty cases read the from container instead, since the source is the container
            // expected to hold a cartridge.
            case MEDIA_SLOT_EMPTY:
                reasonText = getReasonText(REASON_ERROR.SLOT_EMPTY);
                switch (request.getAction()) {
                    case CREATE:
                    case EDIT:
                        break;
                    case REFRESH:
                        alarm = new EventError217(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.SLOT), String.valueOf(getContainerIndex(request.getFromContainer())), getReasonType(REASON_TYPE.EMPTY));
                        break;
                    // MOVE, SCAN and ERASE get events of their own here; EventError181 is also
                    // told which kind of component was empty.
                    case MOVE:
                        alarm = new EventError181(job, library, cartridge, getComponentName(COMPONENT.SLOT));
                        break;
                    case SCAN:
                    case ERASE:
                        alarm = new EventError182(job, library, getActionName(request.getAction()), cartridge);
                        break;
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                        } else {
                            alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                        }
                        break;
                }
                alert = Lang.get("services.tape.alert.library.container.is.empty.or.full", library.getName(), getDeviceType(library), getComponentName(COMPONENT.SLOT), getContainerIndex(request.getFromContainer()), getReasonType(REASON_TYPE.EMPTY));
                break;
            case TAPE_DRIVE_EMPTY:
                reasonText = getReasonText(REASON_ERROR.DRIVE_EMPTY);
                switch (request.getAction()) {
                    case CREATE:
                    case EDIT:
                        break;
                    case REFRESH:
                        alarm = new EventError217(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE), String.valueOf(getContainerIndex(request.getFromContainer())), getReasonType(REASON_TYPE.EMPTY));
                        break;
                    case MOVE:
                        alarm = new EventError181(job, library, cartridge, getComponentName(COMPONENT.DRIVE));
                        break;
                    case SCAN:
                    case ERASE:
                        alarm = new EventError182(job, library, getActionName(request.getAction()), cartridge);
                        break;
                    default:
                        if (cartridge != null) {
                            alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                        } else {
                            alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                        }
                        break;
                }
                alert = Lang.get("services.tape.alert.library.container.is.empty.or.full", library.getName(), getDeviceType(library), getComponentName(COMPONENT.DRIVE), getContainerIndex(request.getFromContainer()), getReasonType(REASON_TYPE.EMPTY));
                break;
            case DEVICE_REQUIRES_CLEANING:
                reasonText = getReasonText(REASON_ERROR.DEVICE_REQUIRE_CLEAN);
                switch (request.getAction()) {
                    case CREATE:
                    case EDIT:
                        break;
                    default:
                        // The drive is taken from the from container, or from the to container
                        // when from is null, and is cast to TapeLibraryDrive, so whichever one is
                        // chosen must be a drive.
                        alarm = new EventError211(job, library, getTapeLibraryDrive(request.getFromContainer(), request.getToContainer()));
                        break;
                }
                // This line runs for create and edit as well, so a drive container is needed even
                // when no alarm is built; with both containers null, getIndex throws
                // NullPointerException.
                alert = Lang.get("services.tape.alert.library.requires.cleaning", library.getName(), getDeviceType(library), getTapeLibraryDrive(request.getFromContainer(), request.getToContainer()).getIndex(), Lang.get("common.type.drive"));
                break;
            case TAPE_MOVE_CHECK:
                // A failed pre-move check has no per-action variants and always builds
                // EventError228 with the request's cartridge.
                reasonText = getReasonText(REASON_ERROR.DRIVE_OR_SLOT_BUSY);
                alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                alert = Lang.get("services.tape.alert.drive.or.slot.is.busy");
                break;
            case UNABLE_TO_REWIND:
                // The base class builds the rewind reason from the library, the cartridge and the
                // drive, so the reason is computed before the event that embeds it.
                reasonText = getUnableToRewindReasonText(library, cartridge, getTapeLibraryDrive(request.getFromContainer(), request.getToContainer()));
                if (cartridge != null) {
                    alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                }
                alert = Lang.get("services.tape.alert.unable.to.rewind");
                break;
            // Reasons with no library-specific mapping are handled by the base class, and its
            // response is returned unchanged, so nothing below runs for them.
            default:
                return handleCommonPluginException(request);
        }
        // Reached only by cases that break out of the switch; both calls to the common handler
        // return early.
        return new ErrorInfoResponse(alarm, alert, reasonText);
    }

    /**
     * Maps non-plugin failures by class through an if/else chain in which the first matching type
     * wins, so if one of these exception classes extends another, the subclass branch must stay
     * above its parent. Throwables that match nothing, null included, go to handleCommonException.
     */
    private ErrorInfoResponse handleException(ErrorInfoRequest request) {
        Throwable t = request.getThrowable();
        Job job = request.getJob();
        TapeLibrary library = (TapeLibrary)request.getTapeDevice();
        TapeCartridge cartridge = request.getTapeCartridge();

        BasicEvent alarm = null;
        String alert = null;
        String reasonText = null;

        // Failing to get a lock and a duplicate operation are reported the same way as a busy
        // library: the library could not be granted to this action.
        if (t instanceof TapeLibraryBusyException || t instanceof LockServiceException || t instanceof DuplicateOperationException) {
            reasonText = getReasonText(REASON_ERROR.LIBRARY_NOT_GRANTED);
            if (cartridge != null) {
                alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
            } else {
                alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
            }
            alert = Lang.get("services.tape.alert.library.is.busy");
        } else if (t instanceof TapeLibraryChangerBusyException) {
            reasonText = getReasonText(REASON_ERROR.CHANGER_BUSY);
            if (cartridge != null) {
                alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
            } else {
                alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
            }
            alert = Lang.get("services.tape.alert.changer.is.busy");
        } else if (t instanceof TapeLibraryDriveBusyException) {
            reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
            if (cartridge != null) {
                alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
            } else {
                alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
            }
            alert = Lang.get("services.tape.alert.library.component.is.busy", library.getName(), getDeviceType(library), getComponentName(COMPONENT.DRIVE));
        } else if (t instanceof TapeLibraryDriveEmptyException) {
            // A drive-empty failure leaves the reason text null and reuses the event's own
            // description as the alert, so the two texts always match.
            alarm = new EventError178(job, library, getActionName(request.getAction()));
            alert = ((EventError178)alarm).getDescription();
        } else if (t instanceof TapeLibrarySlotBusyException) {
            reasonText = getReasonText(REASON_ERROR.SLOT_BUSY);
            if (cartridge != null) {
                alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
            } else {
                alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
            }
            // The busy slot's index comes from the from container, and the alert reuses the full
            // reason type, so a busy slot is reported with the same wording as a full one.
            alert = Lang.get("services.tape.alert.library.container.is.empty.or.full", library.getName(),  getDeviceType(library), getComponentName(COMPONENT.SLOT), getContainerIndex(request.getFromContainer()), getReasonType(REASON_TYPE.FULL));
        } else if (t instanceof TapeCartridgeBusyException) {
            // During a move, a busy cartridge is reported as a busy changer and always as
            // EventError228; for other actions the cartridge could not be granted and the usual
            // cartridge-present split applies.
            if (isMoving(request.getAction())) {
                reasonText = getReasonText(REASON_ERROR.CHANGER_BUSY);
                alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
            } else {
                reasonText = getReasonText(REASON_ERROR.CARTRIDGE_NOT_GRANTED);
                if (cartridge != null) {
                    alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
                } else {
                    alarm = new EventError257(library, getActionName(request.getAction()), reasonText);
                }
            }
            alert = Lang.get("services.tape.alert.changer.is.busy");
        } else if (t instanceof TapeLibraryDrivesBusyException) {
            // "All drives busy" and "all slots busy" share EventError183 and differ only in their
            // alert and reason texts.
            alarm = new EventError183(job, library, cartridge, getActionName(request.getAction()));
            alert = Lang.get("services.tape.alert.drives.are.busy");
            reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
        } else if (t instanceof TapeLibrarySlotsBusyException) {
            alarm = new EventError183(job, library, cartridge, getActionName(request.getAction()));
            alert = Lang.get("services.tape.alert.slots.are.busy");
            reasonText = getReasonText(REASON_ERROR.SLOT_BUSY);
        } else if (t instanceof TapeLibraryMoveCartridgeException) {
            reasonText = getReasonText(REASON_ERROR.MOVE_FAILED);
            TapeLibraryMoveCartridgeException tlme = (TapeLibraryMoveCartridgeException)t;
            alarm = new EventError228(job, library, cartridge, getActionName(request.getAction()), reasonText);
            // The alert is the exception's own message, so its wording comes from the code that
            // raised the exception.
            alert = tlme.getMessage();
        } else if (t instanceof TapeDriveRequireCleaningException) {
            TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;
            // The drive comes from the exception, not the request, and null is passed as the
            // fallback container, so the exception must carry a drive or the index lookup below
            // throws NullPointerException.
            TapeLibraryDrive drive = getTapeLibraryDrive(exception.getDrive(), null);
            reasonText = getReasonText(REASON_ERROR.DEVICE_REQUIRE_CLEAN);
            switch (request.getAction()) {
                case CREATE:
                case EDIT:
                    break;
                default:
                    alarm = new EventError211(job, library, drive);
                    break;
            }
            // As in the plugin path, the cleaning alert is built for every action, create and edit
            // included, even though those raise no alarm.
            alert = Lang.get("services.tape.alert.library.requires.cleaning", library.getName(), getDeviceType(library), drive.getIndex(), Lang.get("common.type.drive"));
        } else {
            return handleCommonException(request);
        }
        // Reached by every matched branch; only unmatched throwables return early through the
        // common handler.
        return new ErrorInfoResponse(alarm, alert, reasonText);
    }

    /**
     * Only MOVE counts as moving; any other action, or null, yields false.
     */
    private boolean isMoving(ErrorInfoRequest.ACTION action) {
        return ErrorInfoRequest.ACTION.MOVE ==  action;
    }

    /**
     * Prefers the source container and falls back to the destination. The cast succeeds only for a
     * drive or for null, so a slot here raises ClassCastException, and two null containers yield
     * null.
     */
    private TapeLibraryDrive getTapeLibraryDrive(TapeCartridgeContainer from, TapeCartridgeContainer to) {
        return (TapeLibraryDrive)(from != null ? from : to);
    }

    /**
     * Drives and slots each expose their own index, so the type is tested to pick the getter; for
     * a slot at index 3 this returns 3. Null fails both instanceof tests and throws
     * FeatureNotSupportedException like any other container type.
     */
    private int getContainerIndex(TapeCartridgeContainer container) {
        if (container instanceof TapeLibraryDrive) {
            return ((TapeLibraryDrive)container).getIndex();
        } else if (container instanceof TapeLibrarySlot) {
            return ((TapeLibrarySlot)container).getIndex();
        } else {
            throw new FeatureNotSupportedException("Target container unsupported");
        }
    }

    /**
     * Rejects a library info reply that lists no slots and no occupied drives, normal slots or
     * mail slots, raising a TapeException with INTERNAL_ERROR; a reply with no slots but one
     * occupied drive passes. The slot list may be null, but the three occupied lists are
     * dereferenced directly, so a null one throws NullPointerException once the checks before it
     * pass.
     */
    public void assertResponseOk(GetLibraryInfoResponse libraryInfoResponse) throws TapeException {
        if (CollectionUtils.isNullOrEmpty(libraryInfoResponse.getSlots()) && libraryInfoResponse.getOccupiedDrives().isEmpty()
                && libraryInfoResponse.getOccupiedNormalSlots().isEmpty() && libraryInfoResponse.getOccupiedMailSlots().isEmpty()) {
            throw new TapeException().setReason(TapeConstants.REASON.INTERNAL_ERROR);
        }
    }
}
